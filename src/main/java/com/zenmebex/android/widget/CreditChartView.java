/*
 * A line chart of credits per day and their running total. setTitle sums every value in the map
 * and shows that total with the gathering name. setSeriesData turns the same map into two series
 * plotted against day positions 0, 1, 2 and so on, and labels each position with its map key. The
 * x order is the map's iteration order, so the map's ordering decides the order of days on the
 * axis.
 */
package com.zenmebex.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;

import java.util.Iterator;
import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class CreditChartView extends ChartView {

    public CreditChartView(Context context) {
        super(context);
    }

    public CreditChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CreditChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CreditChartView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Overloads the parent's setTitle. The text is the sum of all values, formatted with two
     * decimals in the default locale. For example, {a: 1.5, b: 2.25} gives "3.75 <gatheringName>
     * <label_earned>". An empty map gives "0.00 ...".
     */
    public void setTitle(ColorMap colorMap, Map<String, Double> dataHash, String gatheringName) {

        // calculate the total
        Double total = 0.0;

        Iterator<?> it = dataHash.entrySet().iterator();
        @SuppressWarnings("rawtypes")
        Map.Entry pairs;

        while (it.hasNext()) {
            pairs = (Map.Entry) it.next();
            total += (Double) pairs.getValue();
        }

        // set title that display total
        String title = String.format("%.2f %s %s", total, gatheringName, getResources().getString(R.string.label_earned));
        super.setTitle(colorMap, title);

    }

    /**
     * For values 2 and 3, the per-day series is (0,2),(1,3) and the total series is (0,2),(1,5).
     * Total is added first, so it takes the primary_text color and per-day the secondary_text
     * color.
     */
    @Override
    public XYMultipleSeriesDataset setSeriesData(Map<String, Double> dataHash, XYMultipleSeriesRenderer multipleSeriesRenderer) {
        // total credit earned renderer
        XYSeries totalSeries = new XYSeries("Total    ");
        // total credits per day renderer
        XYSeries perDaySeries = new XYSeries("Per Day    ");

        int dayCounter = 0;
        Double total = 0.0;

        Iterator<?> it = dataHash.entrySet().iterator();
        @SuppressWarnings("rawtypes")
        Map.Entry pairs;

        while (it.hasNext()) {
            pairs = (Map.Entry) it.next();
            Double per_day = (Double) pairs.getValue();
            perDaySeries.add(dayCounter, per_day);
            // sum up the total
            total += (Double) pairs.getValue();
            totalSeries.add(dayCounter, total);
            multipleSeriesRenderer.addXTextLabel(dayCounter, (String) pairs.getKey());
            dayCounter++;
        }

        XYMultipleSeriesDataset seriesDataSet = new XYMultipleSeriesDataset();
        seriesDataSet.addSeries(totalSeries);
        seriesDataSet.addSeries(perDaySeries);
        return seriesDataSet;
    }

}
