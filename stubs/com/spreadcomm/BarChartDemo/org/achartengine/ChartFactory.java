// Stand-in for the chart library: makes the charts.
package com.spreadcomm.BarChartDemo.org.achartengine;

import com.spreadcomm.BarChartDemo.org.achartengine.chart.BarChart;
import com.spreadcomm.BarChartDemo.org.achartengine.model.XYMultipleSeriesDataset;
import com.spreadcomm.BarChartDemo.org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	/** DEFAULT, the only type, draws the bars of the series side by side. */
	public static BarChart getBarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
			BarChart.Type type) {
		return new BarChart(dataset, renderer);
	}
}
