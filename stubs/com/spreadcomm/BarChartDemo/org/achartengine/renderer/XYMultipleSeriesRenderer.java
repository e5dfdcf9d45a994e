// Stand-in for the chart library: the settings a chart is drawn with.
package com.spreadcomm.BarChartDemo.org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {

	/** HORIZONTAL: x runs along the bottom, bars go up; VERTICAL: x runs down the left, bars go right. */
	public enum Orientation { HORIZONTAL, VERTICAL }

	private final List<SimpleSeriesRenderer> mSeries = new ArrayList<SimpleSeriesRenderer>();
	private final Map<Double, String> mTextLabels = new TreeMap<Double, String>();
	private Orientation mOrientation = Orientation.HORIZONTAL;
	private String mChartTitle = "", mXTitle = "", mYTitle = "";
	/**
	 * Axis limits start at 0 here; in AChartEngine they start unset and the chart fits them to the
	 * data.
	 */
	private double mXMin, mXMax, mYMin, mYMax;
	private int mAxesColor = Color.GRAY, mLabelsColor = Color.GRAY;
	private int mXLabels = 5, mYLabels = 5;
	private boolean mDisplayChartValues;
	private float mLabelsTextSize = 10, mLegendTextSize = 12, mChartValuesTextSize = 10;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) { mSeries.add(renderer); }
	public SimpleSeriesRenderer getSeriesRendererAt(int index) { return mSeries.get(index); }

	public void setOrientation(Orientation orientation) { mOrientation = orientation; }
	public Orientation getOrientation() { return mOrientation; }

	public void setChartTitle(String title) { mChartTitle = title; }
	public String getChartTitle() { return mChartTitle; }
	public void setXTitle(String title) { mXTitle = title; }
	public String getXTitle() { return mXTitle; }
	public void setYTitle(String title) { mYTitle = title; }
	public String getYTitle() { return mYTitle; }

	public void setXAxisMin(double min) { mXMin = min; }
	public double getXAxisMin() { return mXMin; }
	public void setXAxisMax(double max) { mXMax = max; }
	public double getXAxisMax() { return mXMax; }
	public void setYAxisMin(double min) { mYMin = min; }
	public double getYAxisMin() { return mYMin; }
	public void setYAxisMax(double max) { mYMax = max; }
	public double getYAxisMax() { return mYMax; }

	public void setAxesColor(int color) { mAxesColor = color; }
	public int getAxesColor() { return mAxesColor; }
	public void setLabelsColor(int color) { mLabelsColor = color; }
	public int getLabelsColor() { return mLabelsColor; }

	/** How many numeric labels the x axis shows, evenly from its min to its max (just the min for 1). */
	public void setXLabels(int count) { mXLabels = count; }
	public int getXLabels() { return mXLabels; }
	public void setYLabels(int count) { mYLabels = count; }
	public int getYLabels() { return mYLabels; }

	/** A text label at the given x; it replaces a numeric label at the same x. */
	public void addTextLabel(double x, String text) { mTextLabels.put(x, text); }
	public Map<Double, String> getTextLabels() { return mTextLabels; }

	public void setDisplayChartValues(boolean display) { mDisplayChartValues = display; }
	public boolean isDisplayChartValues() { return mDisplayChartValues; }

	public void setLabelsTextSize(float size) { mLabelsTextSize = size; }
	public float getLabelsTextSize() { return mLabelsTextSize; }
	public void setLegendTextSize(float size) { mLegendTextSize = size; }
	public float getLegendTextSize() { return mLegendTextSize; }
	public void setChartValuesTextSize(float size) { mChartValuesTextSize = size; }
	public float getChartValuesTextSize() { return mChartValuesTextSize; }
}
