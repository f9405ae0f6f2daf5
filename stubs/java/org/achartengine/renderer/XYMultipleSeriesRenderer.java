package org.achartengine.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the unserved AChartEngine library: the settings of a line chart (colours, labels,
 * grid, margins, legend and one XYSeriesRenderer per series) and the drawing of a dataset with
 * them. The stand-in chart can't be zoomed, panned or clicked and draws at scale 1; those
 * settings are only kept.
 */
public class XYMultipleSeriesRenderer {

    final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
    final Map<Double, String> xTextLabels = new TreeMap<Double, String>();

    int backgroundColor = Color.BLACK;
    boolean applyBackgroundColor;
    int marginsColor = Color.TRANSPARENT;
    int[] margins = { 20, 30, 10, 20 }; // top, left, bottom, right
    int gridColor = Color.GRAY;
    int axesColor = Color.LTGRAY;
    int xLabelsColor = Color.LTGRAY;
    int yLabelsColor = Color.LTGRAY;
    boolean showGridX;
    boolean showGridY;
    int xLabels = 5;
    int yLabels = 5;
    Paint.Align xLabelsAlign = Paint.Align.CENTER;
    Paint.Align yLabelsAlign = Paint.Align.RIGHT;
    float labelsTextSize = 10;
    float legendTextSize = 12;
    boolean fitLegend;
    Typeface typeface = Typeface.DEFAULT;
    boolean antialiasing = true;
    float pointSize = 3;
    float scale = 1;
    boolean zoomButtonsVisible;
    boolean zoomEnabled;
    boolean externalZoomEnabled;
    boolean panEnabled;
    boolean clickEnabled;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    /** A text label written under the x axis at the given x value. */
    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /** Only when set are the background and margins colours painted. */
    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    /** Margins around the plot in pixels: top, left, bottom, right. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    /** This chart has one y scale, so the scale index is not used. */
    public void setYLabelsColor(int scaleIndex, int color) {
        yLabelsColor = color;
    }

    public void setShowGrid(boolean show) {
        showGridX = show;
        showGridY = show;
    }

    public void setShowGridX(boolean show) {
        showGridX = show;
    }

    public void setShowGridY(boolean show) {
        showGridY = show;
    }

    /** How many numeric x labels are written; 0 leaves only the text labels. */
    public void setXLabels(int count) {
        xLabels = count;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void setLabelsTextSize(float textSize) {
        labelsTextSize = textSize;
    }

    public void setLegendTextSize(float textSize) {
        legendTextSize = textSize;
    }

    /** The legend is written in the bottom margin; when fitted, the plot is shortened to make room. */
    public void setFitLegend(boolean fit) {
        fitLegend = fit;
    }

    public void setTextTypeface(String familyName, int style) {
        typeface = Typeface.create(familyName, style);
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
        zoomEnabled = xEnabled || yEnabled;
    }

    public void setExternalZoomEnabled(boolean enabled) {
        externalZoomEnabled = enabled;
    }

    public void setPanEnabled(boolean xEnabled, boolean yEnabled) {
        panEnabled = xEnabled || yEnabled;
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    /**
     * Draws the dataset as lines over a width x height area: series i uses series renderer
     * i % count, values are scaled between the smallest and largest x and y of all series.
     */
    public void draw(Canvas canvas, int width, int height, XYMultipleSeriesDataset dataset) {
        Paint paint = new Paint();
        paint.setAntiAlias(antialiasing);
        paint.setTypeface(typeface);

        int left = margins[1];
        int top = margins[0];
        int right = width - margins[3];
        int bottom = height - margins[2] - (fitLegend ? (int) legendTextSize : 0);
        if (applyBackgroundColor) {
            canvas.drawColor(marginsColor);
            paint.setColor(backgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minX = Math.min(minX, series.getX(i));
                maxX = Math.max(maxX, series.getX(i));
                minY = Math.min(minY, series.getY(i));
                maxY = Math.max(maxY, series.getY(i));
            }
        }
        if (minX > maxX) {
            // No points at all: an empty unit range.
            minX = 0; maxX = 1; minY = 0; maxY = 1;
        }
        if (minX == maxX) { minX -= 1; maxX += 1; }
        if (minY == maxY) { minY -= 1; maxY += 1; }
        double xScale = (right - left) / (maxX - minX);
        double yScale = (bottom - top) / (maxY - minY);

        // Grid, y labels and axes.
        paint.setTextSize(labelsTextSize);
        paint.setStrokeWidth(1);
        for (int i = 0; i <= yLabels && yLabels > 0; i++) {
            double value = minY + (maxY - minY) * i / yLabels;
            float y = (float) (bottom - (value - minY) * yScale);
            if (showGridY) {
                paint.setColor(gridColor);
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(yLabelsColor);
            paint.setTextAlign(yLabelsAlign);
            float x = yLabelsAlign == Paint.Align.LEFT ? 0 : yLabelsAlign == Paint.Align.CENTER ? left / 2f : left - 4;
            canvas.drawText(formatValue(value), x, y + labelsTextSize / 3, paint);
        }
        Map<Double, String> xLabelTexts = new TreeMap<Double, String>(xTextLabels);
        for (int i = 0; i <= xLabels && xLabels > 0; i++) {
            double value = minX + (maxX - minX) * i / xLabels;
            if (!xLabelTexts.containsKey(value)) {
                xLabelTexts.put(value, formatValue(value));
            }
        }
        paint.setTextAlign(xLabelsAlign);
        for (Map.Entry<Double, String> label : xLabelTexts.entrySet()) {
            float x = (float) (left + (label.getKey() - minX) * xScale);
            if (showGridX) {
                paint.setColor(gridColor);
                canvas.drawLine(x, top, x, bottom, paint);
            }
            paint.setColor(xLabelsColor);
            canvas.drawText(label.getValue(), x, bottom + labelsTextSize + 4, paint);
        }
        paint.setColor(axesColor);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        // Series lines, points and values, and the legend.
        float legendX = left;
        for (int s = 0; s < dataset.getSeriesCount() && !seriesRenderers.isEmpty(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer renderer = seriesRenderers.get(s % seriesRenderers.size());
            paint.setColor(renderer.color);
            paint.setStrokeWidth(renderer.lineWidth);
            paint.setStyle(Paint.Style.STROKE);
            Path line = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (left + (series.getX(i) - minX) * xScale);
                float y = (float) (bottom - (series.getY(i) - minY) * yScale);
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            canvas.drawPath(line, paint);

            paint.setTextSize(renderer.chartValuesTextSize);
            paint.setTextAlign(Paint.Align.CENTER);
            float lastValueX = -Float.MAX_VALUE;
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (left + (series.getX(i) - minX) * xScale);
                float y = (float) (bottom - (series.getY(i) - minY) * yScale);
                if (renderer.pointStyle == PointStyle.CIRCLE) {
                    paint.setStyle(renderer.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawCircle(x, y, pointSize, paint);
                }
                if (renderer.displayChartValues && x - lastValueX >= renderer.displayChartValuesDistance) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawText(formatValue(series.getY(i)), x, y - renderer.chartValuesSpacing, paint);
                    lastValueX = x;
                }
            }

            if (legendTextSize > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(legendTextSize);
                paint.setTextAlign(Paint.Align.LEFT);
                float baseline = height - legendTextSize / 4;
                canvas.drawRect(legendX, baseline - legendTextSize / 2, legendX + legendTextSize / 2, baseline, paint);
                legendX += legendTextSize;
                canvas.drawText(series.getTitle(), legendX, baseline, paint);
                legendX += paint.measureText(series.getTitle()) + legendTextSize;
            }
        }
    }

    static String formatValue(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.2f", value);
    }
}
