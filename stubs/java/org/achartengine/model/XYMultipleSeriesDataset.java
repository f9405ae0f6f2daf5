package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the unserved AChartEngine library: the series drawn together in one chart.
 */
public class XYMultipleSeriesDataset {

    final List<XYSeries> series = new ArrayList<XYSeries>();

    public void addSeries(XYSeries xySeries) {
        series.add(xySeries);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
