/*
 * Draws one or more integer series as filled areas inside a margined rectangle, with text labels
 * along the x and y axes. setData stores the data and clears a flag. The next onDraw then
 * recomputes the draw area, derives per-unit scales from the longest series and the largest value,
 * and builds one Path per series. The paths are cached until setData or a measure pass clears the
 * flag again. Series are drawn in order with paints cycled from a two-entry list, then labels are
 * placed using the same scales.
 */
package com.lorrator.miomix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LineChartView extends View {
    public static class ChartData {
        public static class Series {
            public List<Integer> values = new LinkedList<>();
        }

        /**
         * labelX keys are point indices and labelY keys are data values; both go through the same
         * scales as the series.
         */
        public Map<Integer, String> labelX;
        public Map<Integer, String> labelY;
        public List<Series> seriesList;
    }

    /**
     * Two paints differing only in alpha: 96 (160*3/5) and 254. The first entry is a copy, because
     * tmp is changed afterwards and then added itself.
     */
    private static List<Paint> newDefaultPaintList() {
        List<Paint> ret = new ArrayList<Paint>();
        Paint tmp = new Paint();
        tmp.setAntiAlias(true);
        tmp.setStrokeWidth(3);
        tmp.setStyle(Paint.Style.FILL_AND_STROKE);
        tmp.setARGB(160*3/5, 255, 255, 255);
        ret.add(new Paint(tmp));
        tmp.setARGB(254, 255, 255, 255);
        ret.add(tmp);
        return ret;
    }

    private Paint newDefaultLabelPaint() {
        // 10 density-independent pixels in pixels, e.g. 20 px at density 2.
        final float DEFAULT_TEXT_SIZE = 10 * getResources().getDisplayMetrics().density;
        Paint tmp = new Paint();
        tmp.setAntiAlias(true);
        tmp.setStrokeWidth(1);
        tmp.setStyle(Paint.Style.FILL);
        tmp.setTextSize(DEFAULT_TEXT_SIZE);
        tmp.setARGB(255, 255, 255, 255);
        return tmp;
    }

    private List<Paint> mPaintList = newDefaultPaintList();
    private Paint mLabelPaint = newDefaultLabelPaint();

    ChartData mData = null;
    private final RectF mDrawAreaRect = new RectF();
    private List<Path> mLines = new ArrayList<>();
    /**
     * True while mDrawAreaRect, the scales and mLines match the current size and data.
     */
    private boolean mIsFigured = false;
    private float mScaleX;
    private float mScaleY;


    /**
     * Builds a closed outline: from bottom-left, one vertex per value, then down to the bottom at
     * the last x and back. Example: left 32, bottom 232, scaleX 10, scaleY 2, values [5, 20] give
     * (32,222), (42,192), (42,232), (32,232).
     */
    private Path makePath(ChartData.Series serie, final RectF area, final float scaleX, final float scaleY) {
        Path tmp = new Path();
        tmp.reset();

        {
            tmp.moveTo(area.left, area.bottom);

            // x of the last point; the right edge when the series is empty
            float lastX = area.right;
            for (int i = 0; i < serie.values.size(); ++i) {
                // With n values the last point sits at left + (n-1)*width/n, one step short of the
                // right edge.
                lastX = area.left + i * scaleX;
                tmp.lineTo(lastX, area.bottom - serie.values.get(i) * scaleY);
            }
            tmp.lineTo(lastX, area.bottom);
            tmp.lineTo(area.left, area.bottom);
        }
        return tmp;
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size may have changed, so the next onDraw rebuilds the area, scales and paths.
        mIsFigured = false;
    }

    /**
     * Example: a 200x100 area, a longest series of 4 values and a maximum of 50 give scaleX 50 and
     * scaleY 2. dataMaxY starts at 0, so negative values never lower it.
     */
    private void calcScales(RectF area, ChartData data) {
        int dataMaxX = 0;
        int dataMaxY = 0;
        for (ChartData.Series serie : data.seriesList) {
            if (dataMaxX < serie.values.size())
                dataMaxX = serie.values.size();
            for (Integer value : serie.values) {
                if (dataMaxY < value)
                    dataMaxY = value;
            }
        }
        mScaleY = area.height() / (float)dataMaxY;
        mScaleX = area.width() / (float)(dataMaxX);
    }

    private void drawLabels(Canvas canvas, Paint paint, RectF area, float scaleX, float scaleY, Map<Integer, String> labelsX, Map<Integer, String> labelsY) {
        for (Map.Entry<Integer, String> label : labelsX.entrySet()) {
            // X labels sit at their index position, one text height below the bottom edge.
            canvas.drawText(label.getValue(), area.left + label.getKey() * scaleX, area.bottom + paint.getTextSize(), paint);
        }
        for (Map.Entry<Integer, String> label : labelsY.entrySet()) {
            // Y labels sit at the left edge, with the baseline at the height of their value.
            canvas.drawText(label.getValue(), area.left, area.bottom - label.getKey() * scaleY, paint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!mIsFigured) {
            // A margin in raw pixels, not scaled by density.
            final float PERIPHERAL_MARGIN = 32;
            mDrawAreaRect.set(PERIPHERAL_MARGIN, PERIPHERAL_MARGIN,
                    getWidth() - PERIPHERAL_MARGIN,
                    getHeight() - PERIPHERAL_MARGIN);
            calcScales(mDrawAreaRect, mData);

            mLines.clear();
            for (ChartData.Series serie : mData.seriesList) {
                mLines.add(makePath(serie, mDrawAreaRect, mScaleX, mScaleY));
            }
            mIsFigured = true;
        }

        // over drawing!
        for (int i = 0; i < mData.seriesList.size(); ++i) {
            // mLines was built from this same seriesList, so the indices match as long as the list
            // is not resized without calling setData.
            Path p = mLines.get(i);
            // Paints alternate: series 0, 2, 4 are translucent and series 1, 3 are nearly opaque.
            canvas.drawPath(p, mPaintList.get(i % mPaintList.size()));
        }

        drawLabels(canvas, mLabelPaint, mDrawAreaRect, mScaleX, mScaleY, mData.labelX, mData.labelY);
    }

    public void setData(ChartData data) {
        mData = data;
        mIsFigured = false;
        // Schedules onDraw, which rebuilds everything because the flag is now false.
        invalidate();
    }
}
