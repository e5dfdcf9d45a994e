// Stand-in for the chart library: how one series is drawn (its colour).
package com.spreadcomm.BarChartDemo.org.achartengine.renderer;

public class SimpleSeriesRenderer {
	private int mColor;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}
}
