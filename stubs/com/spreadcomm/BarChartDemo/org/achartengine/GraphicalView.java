// Stand-in for the chart library: the view that shows a chart.
package com.spreadcomm.BarChartDemo.org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.spreadcomm.BarChartDemo.org.achartengine.chart.BarChart;

public class GraphicalView extends View {
	private final BarChart mChart;

	public GraphicalView(Context context, BarChart chart) {
		super(context);
		mChart = chart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mChart.draw(canvas, getWidth(), getHeight());
	}
}
