package com.quavidor.barchart;

import android.content.Context;
import android.graphics.Color;

import com.spreadcomm.BarChartDemo.org.achartengine.ChartFactory;
import com.spreadcomm.BarChartDemo.org.achartengine.chart.BarChart;
import com.spreadcomm.BarChartDemo.org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class SalesBarChart.
 */
public class SalesBarChart extends AbstractDemoChart {
	
	/** The Constant TEXT_SIZE. */
	private  static final float TEXT_SIZE = 14;

	/* (non-Javadoc)
	 * @see com.quavidor.barchart.AbstractDemoChart#getName()
	 */
	@Override
	public String getName() {
		return "Sales horizontal bar chart";
	}

	/* (non-Javadoc)
	 * @see com.quavidor.barchart.AbstractDemoChart#getDesc()
	 */
	@Override
	public String getDesc() {
		return "The monthly sales for the last 2 years (horizontal bar chart)";
	}

	/* (non-Javadoc)
	 * @see com.quavidor.barchart.AbstractDemoChart#execute(android.content.Context)
	 */
	@Override
	public BarChart execute(Context context) {
		// Always returns null; callers must use the overload that takes the data and ranges.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.quavidor.barchart.AbstractDemoChart#execute(android.content.Context, java.lang.String[], double[], int, double, double, double, double, java.lang.String[])
	 */
	@Override
	public BarChart execute(Context context, String[] labelSet, double[] valueArray, int color, double minX, double maxX, double minY, double maxY, String[] scaleValues) {
		// The label set becomes the series titles while the values form a single series, so every
		// bar shares the one given color.
		String[] titles = labelSet;
		List<double[]> values = new ArrayList<double[]>();
		values.add(valueArray);
		int[] colors = new int[] { color};
		XYMultipleSeriesRenderer renderer = buildBarRenderer(colors);
		// Vertical orientation is what lays the bars out horizontally in this chart, matching the
		// name returned by getName.
		renderer.setOrientation(XYMultipleSeriesRenderer.Orientation.VERTICAL);
		setChartSettings(renderer, "", "", "", minX, maxX, minY, maxY,
				Color.BLACK, Color.BLACK);
		// A count of 1 keeps numeric x labels from crowding the text labels added below.
		renderer.setXLabels(1);
		renderer.setYLabels(3);
		// Text labels start at x = 1, so scaleValues[0] names the first bar; with three entries
		// the labels land at x = 1, 2 and 3.
		for(int i = 0; i<scaleValues.length; i++)
		{
			renderer.addTextLabel(i+1, scaleValues[i]);
		}
		renderer.setDisplayChartValues(true);
		renderer.setLabelsTextSize(TEXT_SIZE);
		renderer.setLegendTextSize(TEXT_SIZE);
		renderer.setChartValuesTextSize(TEXT_SIZE);
		return ChartFactory.getBarChart(buildBarDataset(titles, values), renderer, BarChart.Type.DEFAULT);
	}
}
