package com.quavidor.barchart;

import android.content.Context;

import com.spreadcomm.BarChartDemo.org.achartengine.chart.BarChart;
import com.spreadcomm.BarChartDemo.org.achartengine.model.XYMultipleSeriesDataset;
import com.spreadcomm.BarChartDemo.org.achartengine.model.XYSeries;
import com.spreadcomm.BarChartDemo.org.achartengine.renderer.SimpleSeriesRenderer;
import com.spreadcomm.BarChartDemo.org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.List;

/**
 * The base of the charts: what a chart is called, how it is made, and the helpers that build its
 * renderer and data.
 */
public abstract class AbstractDemoChart {

	public abstract String getName();

	public abstract String getDesc();

	public abstract BarChart execute(Context context);

	public abstract BarChart execute(Context context, String[] labelSet, double[] valueArray, int color,
			double minX, double maxX, double minY, double maxY, String[] scaleValues);

	/** A renderer with one series renderer per color. */
	protected XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
			String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	}

	/** One series per title, named by it; the k-th value of values[i] is the point (k + 1, value). */
	protected XYMultipleSeriesDataset buildBarDataset(String[] titles, List<double[]> values) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < titles.length; i++) {
			XYSeries series = new XYSeries(titles[i]);
			double[] v = values.get(i);
			for (int k = 0; k < v.length; k++) {
				series.add(k + 1, v[k]);
			}
			dataset.addSeries(series);
		}
		return dataset;
	}
}
