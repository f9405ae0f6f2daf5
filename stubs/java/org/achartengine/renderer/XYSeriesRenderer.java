package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/**
 * Stand-in for the unserved AChartEngine library: how one series is drawn (colour, line width,
 * point marks and the values written beside the points).
 */
public class XYSeriesRenderer {

    int color = Color.BLUE;
    float lineWidth = 1;
    boolean fillPoints;
    PointStyle pointStyle;
    BasicStroke stroke = BasicStroke.SOLID;
    boolean displayChartValues;
    float chartValuesTextSize = 10;
    float chartValuesSpacing = 5;
    int displayChartValuesDistance = 100;

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    /** Points are marked only when a style is set. */
    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

    public void setDisplayChartValues(boolean display) {
        displayChartValues = display;
    }

    public void setChartValuesTextSize(float textSize) {
        chartValuesTextSize = textSize;
    }

    /** Gap in pixels between a point and the value written above it. */
    public void setChartValuesSpacing(float spacing) {
        chartValuesSpacing = spacing;
    }

    /** Smallest horizontal distance in pixels between two values written on the chart. */
    public void setDisplayChartValuesDistance(int distance) {
        displayChartValuesDistance = distance;
    }
}
