// Stand-in for the chart library: a bar chart drawn with plain Canvas calls.
package com.spreadcomm.BarChartDemo.org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.spreadcomm.BarChartDemo.org.achartengine.model.XYMultipleSeriesDataset;
import com.spreadcomm.BarChartDemo.org.achartengine.model.XYSeries;
import com.spreadcomm.BarChartDemo.org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.TreeMap;

public class BarChart {

	public enum Type { DEFAULT }

	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final DecimalFormat mFormat = new DecimalFormat("0.##");

	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		mDataset = dataset;
		mRenderer = renderer;
	}

	/**
	 * Top to bottom: the chart title (and at the left the title of the left axis), the plot with the
	 * labels of the left axis beside it, the labels and title of the bottom axis, the legend.
	 * Each x owns a slot one unit wide; the bars of the series share its middle half.
	 */
	public void draw(Canvas canvas, int width, int height) {
		XYMultipleSeriesRenderer r = mRenderer;
		boolean vertical = r.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL;
		double xMin = r.getXAxisMin(), xMax = r.getXAxisMax(), yMin = r.getYAxisMin(), yMax = r.getYAxisMax();
		Map<Double, String> xLabels = numericLabels(r.getXLabels(), xMin, xMax);
		xLabels.putAll(r.getTextLabels());
		Map<Double, String> yLabels = numericLabels(r.getYLabels(), yMin, yMax);
		Map<Double, String> sideLabels = vertical ? xLabels : yLabels;
		Map<Double, String> lowLabels = vertical ? yLabels : xLabels;
		String sideTitle = vertical ? r.getXTitle() : r.getYTitle();
		String lowTitle = vertical ? r.getYTitle() : r.getXTitle();

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float size = r.getLabelsTextSize(), gap = size / 2, legend = r.getLegendTextSize();
		float valueSize = r.getChartValuesTextSize();
		paint.setTextSize(size);
		float sideWidth = 0;
		for (String label : sideLabels.values()) {
			sideWidth = Math.max(sideWidth, paint.measureText(label));
		}
		// the plot area
		float left = gap + Math.min(sideWidth, width / 3f) + gap, right = width - gap - size;
		float top = gap + (r.getChartTitle().length() + sideTitle.length() > 0 ? size + gap : 0);
		float bottom = height - gap - legend - gap - size - gap - (lowTitle.length() > 0 ? size + gap : 0);
		float w = right - left, h = bottom - top;

		paint.setColor(r.getLabelsColor());
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(sideTitle, gap, gap + size, paint);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(r.getChartTitle(), width / 2f, gap + size, paint);
		canvas.drawText(lowTitle, left + w / 2, bottom + gap + size + gap + size, paint);
		for (Map.Entry<Double, String> label : lowLabels.entrySet()) {
			float f = vertical ? fraction(label.getKey(), yMin, yMax) : fraction(label.getKey(), xMin, xMax);
			canvas.drawText(label.getValue(), left + f * w, bottom + gap + size, paint);
		}
		paint.setTextAlign(Paint.Align.RIGHT);
		for (Map.Entry<Double, String> label : sideLabels.entrySet()) {
			// x runs down from the top, y up from the bottom
			float f = vertical ? fraction(label.getKey(), xMin, xMax) : 1 - fraction(label.getKey(), yMin, yMax);
			canvas.drawText(label.getValue(), left - gap, top + f * h + size / 3, paint);
		}
		paint.setColor(r.getAxesColor());
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		int count = mDataset.getSeriesCount();
		float legendX = left;
		for (int s = 0; s < count; s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			int color = r.getSeriesRendererAt(s).getColor();
			for (int i = 0; i < series.getItemCount(); i++) {
				double from = series.getX(i) - 0.25 + 0.5 * s / count;
				float a = fraction(from, xMin, xMax), b = fraction(from + 0.5 / count, xMin, xMax);
				float v = fraction(series.getY(i), yMin, yMax);
				// left, top, right, bottom of the bar
				float[] bar = vertical ? new float[] { left, top + a * h, left + v * w, top + b * h }
						: new float[] { left + a * w, bottom - v * h, left + b * w, bottom };
				paint.setColor(color);
				canvas.drawRect(bar[0], bar[1], bar[2], bar[3], paint);
				if (r.isDisplayChartValues()) {
					paint.setColor(r.getLabelsColor());
					paint.setTextSize(valueSize);
					paint.setTextAlign(vertical ? Paint.Align.LEFT : Paint.Align.CENTER);
					canvas.drawText(mFormat.format(series.getY(i)),
							vertical ? bar[2] + gap / 2 : (bar[0] + bar[2]) / 2,
							vertical ? (bar[1] + bar[3]) / 2 + valueSize / 3 : bar[1] - gap / 2, paint);
				}
			}
			paint.setColor(color);
			canvas.drawRect(legendX, height - gap - legend * 0.8f, legendX + legend * 0.8f, height - gap, paint);
			paint.setColor(r.getLabelsColor());
			paint.setTextSize(legend);
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(series.getTitle(), legendX + legend, height - gap, paint);
			legendX += legend + paint.measureText(series.getTitle()) + legend;
		}
	}

	/** count numbers evenly from min to max (just min when count is 1), as labels keyed by their value */
	private Map<Double, String> numericLabels(int count, double min, double max) {
		Map<Double, String> labels = new TreeMap<Double, String>();
		for (int i = 0; i < count; i++) {
			// Labels here are exact, evenly spaced values from min to max, and a count of 0 gives
			// none. Achartengine rounds its axis labels to a nice step instead.
			double value = count == 1 ? min : min + i * (max - min) / (count - 1);
			labels.put(value, mFormat.format(value));
		}
		return labels;
	}

	private static float fraction(double value, double min, double max) {
		return max == min ? 0 : (float) ((value - min) / (max - min));
	}
}
