package org.achartengine.renderer;

/**
 * Stand-in for the unserved AChartEngine library: the line style of a series; only the solid
 * line is used.
 */
public enum BasicStroke {
    SOLID
}
