package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the unserved AChartEngine library: a titled series of (x, y) points, kept in the
 * order they were added.
 */
public class XYSeries {

    final String title;
    final List<double[]> points = new ArrayList<double[]>();

    public XYSeries(String title) {
        this.title = title;
    }

    public void add(double x, double y) {
        points.add(new double[] { x, y });
    }

    public String getTitle() {
        return title;
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
