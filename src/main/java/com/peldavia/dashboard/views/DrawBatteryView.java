/*
 * Draws a battery icon whose fill bar grows with a 0 to 100 charge level: red for 1 to 19,
 * electricColor from 20 up, and two short red bars instead of a fill at 0. onMeasure sets the
 * drawing bounds from the measured size, leaving room for a terminal nub on the right. The setters
 * clamp or check input and call invalidate so onDraw repaints. On API 21 and above the nub is
 * drawn only at 100 and the outer body not at all; below API 21 both are always drawn.
 */
package com.peldavia.dashboard.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.peldavia.dashboard.data.DensityUtil;

public class DrawBatteryView extends View {

    private Paint borderPaint = new Paint();
    private Paint alertPaint = new Paint();
    private Paint fillPaint = new Paint();
    private int strokeWidth = 4;//边框宽度
    private int electricQuantity = 0;//电量
    private String electricColor = "#ffeeeeee";//电量指示器颜色
    /**
     * left and top stay 0; right and bottom are replaced in onMeasure, and every coordinate in
     * onDraw derives from these four.
     */
    private int left = 0;
    private int top = 0;
    private int right = 100;
    private int bottom = 50;

    @SuppressLint({"ResourceAsColor", "DrawAllocation"})
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The colour string is parsed on every draw; Color.parseColor throws
        // IllegalArgumentException for a string it cannot read.
        borderPaint.setColor(Color.parseColor(electricColor));
        borderPaint.setStrokeWidth(strokeWidth);

        alertPaint.setColor(Color.RED);
        alertPaint.setStrokeWidth(strokeWidth);

        fillPaint.setColor(Color.parseColor(electricColor));
        fillPaint.setStrokeWidth(strokeWidth);

        // Terminal nub from 1dp inside right to 3dp past it, over the middle half of the height:
        // bottom 40 gives t 10 and b 30.
        int l = right - DensityUtil.dp2px(getContext(), 1.0f);
        int t = top + (bottom - top) / 4;
        int r = right + DensityUtil.dp2px(getContext(), 3.0f);

        int b = top + (bottom - top) / 4 * 3;
        int bl = left + 5;
        int bt = top + 5;
        // Fill width scales with the level, less a 5px margin: width 200 and level 50 give br =
        // 100 - 5 = 95, with bl = 5.
        int br = (int) ((right - left) * 1.0f / 100 * electricQuantity) - 5;
        int bb = bottom - 5;

        //与电量为 0 相关的
        int vpl = (int) ((right - left) * 1.0f / 100 * 10);
        int vpt = top + (bottom - top) / 4;
        int vpr = (int) ((right - left) * 1.0f / 100 * 20);
        int vpb = top + (bottom - top) / 4 * 3;

        int vfl = (int) ((right - left) * 1.0f / 100 * 30);
        int vft = top + (bottom - top) / 4;
        int vfr = (int) ((right - left) * 1.0f / 100 * 85);
        int vfb = top + (bottom - top) / 4 * 3;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //API 21 及以上直接用坐标绘制
            if (electricQuantity==100)
            canvas.drawRoundRect(l, t, r, b, 0, 0, borderPaint);
            if (electricQuantity>0 && electricQuantity<20)
            canvas.drawRoundRect(bl, bt, br, bb, 0, 0, alertPaint);
            else if (electricQuantity >= 20)
            canvas.drawRoundRect(bl, bt, br, bb, 0, 0, fillPaint);
            else if (electricQuantity ==0) {
            canvas.drawRoundRect(vpl, vpt, vpr, vpb, 0, 0, alertPaint);
            canvas.drawRoundRect(vfl, vft, vfr, vfb, 0, 0, alertPaint);
        }
        }else{
            // The float-coordinate drawRoundRect overload only exists from API 21, so each
            // rectangle here is wrapped in a RectF.
            canvas.drawRoundRect(new RectF(left, top, right, bottom) , 0, 0, borderPaint);
            canvas.drawRoundRect(new RectF(l, t, r, b) , 0, 0, borderPaint);
            if (electricQuantity>0 && electricQuantity<20)
                canvas.drawRoundRect(new RectF(bl, bt, br, bb), 0, 0, alertPaint);
            else if (electricQuantity >= 20)
                canvas.drawRoundRect(new RectF(bl, bt, br, bb), 0, 0, fillPaint);
            else if (electricQuantity ==0) {
                canvas.drawRoundRect(new RectF(vpl, vpt, vpr, vpb), 0, 0, alertPaint);
                canvas.drawRoundRect(new RectF(vfl, vft, vfr, vfb), 0, 0, alertPaint);
            }
        }



    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureWidth = getSuggestedMinimumWidth();
        int measureHeight = getSuggestedMinimumHeight();
        right = measureSize(widthMeasureSpec, measureWidth);
        // The nub reaches 3dp beyond right, so right is pulled in by 3dp to keep it inside the
        // measured width.
        right=right-DensityUtil.dp2px(getContext(), 3.0f);
        bottom = measureSize(heightMeasureSpec, measureHeight);
    }

    private int measureSize(int measureSpec, int defaultSize) {/*计算宽度或高度*/
        int result = defaultSize;
        int specSize = MeasureSpec.getSize(measureSpec);
        int specMode = MeasureSpec.getMode(measureSpec);
        switch (specMode) {
            case MeasureSpec.AT_MOST://最大大小
                result = Math.max(specSize, defaultSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    public void setElectricColor(String color) {
        // Null or empty colours are ignored and no redraw is requested.
        if (!TextUtils.isEmpty(color)) {
            electricColor=color;
            invalidate();
        }
    }
    public void setElectricQuantity(int electricQuantity) {
        // Out-of-range levels are clamped, so -5 becomes 0 and 130 becomes 100.
        if(electricQuantity<0 || electricQuantity>100){
            if(electricQuantity<0) electricQuantity=0;
            else if (electricQuantity>100)electricQuantity=100;
        }
        this.electricQuantity = electricQuantity;
        invalidate();
    }

    public DrawBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
