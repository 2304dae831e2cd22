/*
 * Draws integer values as pie wedges inside the largest centred square of the view, starting at
 * the top and going clockwise. The static drawPieChart does all the work. onDraw calls it with the
 * data and paints given to setData, and getBitmap calls it to render into a new bitmap with a
 * fresh default paint list. Negative values count as zero. The first wedge always uses paint 0,
 * and each later wedge gets a paint chosen by its angular position.
 */
package com.lorrator.miomix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PieChartView extends View {

    /**
     * Eight paints: fully transparent, then white at alpha 64, 96, 128, 160, 192, 224 and 254.
     */
    public static final List<Paint> PAINT_LIST_DEFAULT = newDefaultPieChartPaintList();
    /**
     * A two-paint list: transparent and white at alpha 96.
     */
    public static final List<Paint> PAINT_LIST_SIMPLE = Arrays.asList(PAINT_LIST_DEFAULT.get(0), PAINT_LIST_DEFAULT.get(2));

    private List<Paint> mPaintList = null;
    private List<Integer> mDataList = null;
    private final RectF mArcRect = new RectF();

    private static void drawPieChart(Canvas canvas, int viewWidth, int viewHeight, RectF arcRect, List<Integer> dataList, List<Paint> paintList )
    {
        int dataSum = 0;
        for (Integer data : dataList) {
            dataSum += Math.max(0, data);
        }

        // Example: a 300x200 view gives margin 50 and a rect of (50,0,250,200).
        if (viewHeight < viewWidth) {
            float margin = (viewWidth - viewHeight) / 2.0f;
            arcRect.set(margin, 0, margin + viewHeight, viewHeight);
        }
        else {
            float margin = (viewHeight - viewWidth) / 2.0f;
            arcRect.set(0, margin, viewWidth, margin + viewWidth);
        }

        int numberOfPaint = paintList.size();
        int numberOfData = dataList.size();
        // Maps positions from 0 to 360 degrees onto paint indices 1 to numberOfPaint-1 once the +1
        // below is added; with 8 paints that is 6/360 per degree.
        float colorsPerDegree = (float)(numberOfPaint-2) / (360.0f);

        float angleBegin = -90;
        for (int i = 0; i < numberOfData; ++i) {
            float angle = 360 * Math.max(0, dataList.get(i)) / (float)dataSum;
            // Wedges that start within the first 60 degrees take their colour from their start,
            // and the others from their end. Example with 8 paints: start 0 plus angle 90 puts the
            // end at 180 degrees, and round(180*6/360)+1 = 4. With PAINT_LIST_SIMPLE the factor is
            // 0, so every later wedge uses paint 1.
            canvas.drawArc(arcRect, angleBegin, angle,
                    true, i == 0 ? paintList.get(0) : (angleBegin < -30 ?
                            paintList.get(Math.round((angleBegin + 90) * colorsPerDegree) + 1) :
                            paintList.get(Math.round((angleBegin + angle + 90) * colorsPerDegree) + 1)));
            angleBegin += angle;
        }
    }

    public static Bitmap getBitmap(int viewWidth, int viewHeight, List<Integer> dataList) {
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        final RectF arcRect = new RectF();
        // Uses its own paint list, so the shared static lists are not touched.
        drawPieChart(canvas, viewWidth, viewHeight, arcRect, dataList, newDefaultPieChartPaintList());
        return bitmap;
    }

    private static List<Paint> newDefaultPieChartPaintList() {
        List<Paint> ret = new ArrayList<Paint>();
        Paint transparent = new Paint();
        transparent.setAntiAlias(true);
        transparent.setARGB(0, 0, 0, 0);
        ret.add(new Paint(transparent));
        transparent.setARGB(64, 255, 255, 255);
        ret.add(new Paint(transparent));
        transparent.setARGB(96, 255, 255, 255);
        ret.add(new Paint(transparent));
        transparent.setARGB(128, 255, 255, 255);
        ret.add(new Paint(transparent));
        transparent.setARGB(160, 255, 255, 255);
        ret.add(new Paint(transparent));
        transparent.setARGB(192, 255, 255, 255);
        ret.add(new Paint(transparent));
        transparent.setARGB(224, 255, 255, 255);
        ret.add(new Paint(transparent));
        transparent.setARGB(254, 255, 255, 255);
        ret.add(transparent);

        return ret;
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setData has been called.
        if (mDataList == null)
            return;
        drawPieChart(canvas, getWidth(), getHeight(), mArcRect, mDataList, mPaintList);
    }

    public void setData(List<Integer> dataList) {
        setData(dataList, PAINT_LIST_DEFAULT);
    }

    /**
     * Keeps both lists by reference and requests no redraw here, so the change appears on the next
     * draw.
     */
    public void setData(List<Integer> dataList, List<Paint> paintList) {
        mDataList = dataList;
        mPaintList = paintList;
    }
}
