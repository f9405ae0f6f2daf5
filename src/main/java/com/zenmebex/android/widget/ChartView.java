/*
 * A vertical view holding an optional title, an optional subtitle and an achartengine line chart,
 * with the series data supplied by subclasses. Each constructor builds the two text views.
 * setLineChart asks the subclass for the dataset through setSeriesData, adds one line renderer per
 * series, styles the shared renderer, and replaces any earlier chart with a new one. Line colors
 * alternate between the primary and secondary text colors by series index.
 */
package com.zenmebex.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.util.UI;

import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/*
 * Chart View abstracted from the data displayed; subclasses supply the series data.
 * Both the titleView and subTitleView are optional.
 */
public abstract class ChartView extends LinearLayout {

    /**
     * Added second, below the title; hidden by setSubTitle(null).
     */
    TextView subTitleView;
    TextView titleView;
    /**
     * Null until the first setLineChart call; later calls replace this view.
     */
    GraphicalView chartView;

    /**
     * Must return the dataset to plot and may add X text labels to the given renderer, which
     * becomes the chart's renderer. setLineChart adds one line renderer for each series returned.
     */
    public abstract XYMultipleSeriesDataset setSeriesData(Map<String, Double> dataHash, XYMultipleSeriesRenderer multipleSeriesRenderer);

    public ChartView(Context context) {
        super(context);
        initViews();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChartView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initViews();
    }

    /**
     * Called from every constructor, so both text views exist before any setter runs.
     */
    void initViews() {
        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Resources res = this.getContext().getResources();
        // One params object is shared by title and subtitle, giving each the same medium bottom
        // margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, res.getDimensionPixelSize(R.dimen.medium_padding));
        int padding = res.getDimensionPixelSize(R.dimen.large_padding);

        titleView = new TextView(this.getContext());
        titleView.setLayoutParams(layoutParams);
        titleView.setPadding(padding, padding, padding, 0);
        titleView.setGravity(Gravity.CENTER);
        // The size is read as a pixel dimension, so the unit must be PX and not SP.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.primary_text));
        addView(titleView);

        subTitleView = new TextView(this.getContext());
        subTitleView.setLayoutParams(layoutParams);
        subTitleView.setPadding(padding, 0, padding, 0);
        subTitleView.setGravity(Gravity.CENTER);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.tertiary_text));
        addView(subTitleView);
    }

    public void setTitle(ColorMap colorMap, String title) {
        if (title == null) {
            // Hidden until a later non-null title is set.
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
            UI.setTextColor(colorMap, this.titleView, ColorMap.TextColor.SECONDARY);
        }

    }

    /**
     * Same show and hide rule as setTitle.
     */
    public void setSubTitle(ColorMap colorMap, String subTitle) {
        if (subTitle == null) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(subTitle);
            UI.setTextColor(colorMap, subTitleView, ColorMap.TextColor.SECONDARY);
        }
    }

    /**
     * The color depends on how many renderers already exist. The first line (count 0) uses
     * primary_text, the second (count 1) secondary_text, the third primary_text again.
     */
    public void addXYLineSeriesRenderer(ColorMap colorMap, XYMultipleSeriesRenderer multipleSeriesRenderer) {
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setFillPoints(true);
        renderer.setLineWidth(8);
        renderer.setChartValuesTextSize(30);
        renderer.setChartValuesSpacing(16);
        renderer.setDisplayChartValues(true);
        renderer.setDisplayChartValuesDistance(10);
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setStroke(BasicStroke.SOLID);
        if (multipleSeriesRenderer.getSeriesRendererCount() % 2 > 0) {
            renderer.setColor(colorMap.getColor("secondary_text"));
        } else {
            renderer.setColor(colorMap.getColor("primary_text"));
        }
        multipleSeriesRenderer.addSeriesRenderer(renderer);
    }

    /**
     * Each call rebuilds the renderer and dataset from scratch, so calling it again with new data
     * replaces the chart.
     */
    public void setLineChart(ColorMap colorMap, Map<String, Double> dataHash) {
        XYMultipleSeriesRenderer multipleSeriesRenderer = new XYMultipleSeriesRenderer();
        XYMultipleSeriesDataset seriesDataSet = setSeriesData(dataHash, multipleSeriesRenderer);

        // render graph lines
        for (int i = 0; i < seriesDataSet.getSeriesCount(); i++) {
            addXYLineSeriesRenderer(colorMap, multipleSeriesRenderer);
        }

        // multipleSeriesRenderer styling
        multipleSeriesRenderer.setGridColor(colorMap.getColor("tertiary_text"));
        multipleSeriesRenderer.setAxesColor(colorMap.getColor("tertiary_text"));
        multipleSeriesRenderer.setXLabelsColor(colorMap.getColor("tertiary_text"));
        multipleSeriesRenderer.setYLabelsColor(0, colorMap.getColor("tertiary_text"));
        // Numeric X labels are turned off; only the text labels that setSeriesData adds are shown.
        multipleSeriesRenderer.setXLabels(0); // we are using the addXTextLabel
        multipleSeriesRenderer.setLabelsTextSize(30);
        multipleSeriesRenderer.setZoomButtonsVisible(false);
        multipleSeriesRenderer.setPanEnabled(false, false);
        multipleSeriesRenderer.setClickEnabled(false);
        multipleSeriesRenderer.setZoomEnabled(false, false);
        multipleSeriesRenderer.setShowGridY(true);
        multipleSeriesRenderer.setShowGridX(true);
        multipleSeriesRenderer.setFitLegend(true);
        multipleSeriesRenderer.setShowGrid(true);
        multipleSeriesRenderer.setZoomEnabled(false);
        multipleSeriesRenderer.setExternalZoomEnabled(false);
        multipleSeriesRenderer.setAntialiasing(true);
        multipleSeriesRenderer.setLegendTextSize(40);
        multipleSeriesRenderer.setXLabelsAlign(Paint.Align.CENTER);
        multipleSeriesRenderer.setYLabelsAlign(Paint.Align.LEFT);
        multipleSeriesRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);
        multipleSeriesRenderer.setYLabels(10);
        multipleSeriesRenderer.setBackgroundColor(Color.TRANSPARENT);
        // Alpha 0 makes the margin area fully transparent.
        multipleSeriesRenderer.setMarginsColor(Color.argb(0, 1, 1, 1));
        multipleSeriesRenderer.setApplyBackgroundColor(true);
        multipleSeriesRenderer.setScale(2f);
        multipleSeriesRenderer.setPointSize(4f);
        // achartengine reads these as top, left, bottom, right.
        int[] margins = {55, 85, 85, 85};
        multipleSeriesRenderer.setMargins(margins);

        // Removes the previous chart so repeated calls do not stack charts.
        if (chartView != null) {
            removeView(chartView);
        }

        // The chart height is fixed by UI.px(..., 240) and its width fills the parent.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UI.px(
                getContext(), 240));
        chartView = ChartFactory.getLineChartView(this.getContext(), seriesDataSet, multipleSeriesRenderer);
        chartView.setLayoutParams(layoutParams);
        addView(chartView);
    }

}
