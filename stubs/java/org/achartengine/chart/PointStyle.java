package org.achartengine.chart;

/**
 * Stand-in for the unserved AChartEngine library: how a series marks its data points.
 */
public enum PointStyle {
    CIRCLE
}
