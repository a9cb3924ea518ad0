/*
 * Draws a circular gauge of tick marks and numeric labels, centred in the view. onMeasure fixes
 * the size and centre, onDraw derives the radius from that size, and drawTicks turns the canvas
 * step by step around the centre, calling drawLabel at each labelled tick. Until setData runs,
 * valueRange and sliceAngle are 0, so only one tick, labelled minValue, is drawn at startAngle.
 */
package com.peldavia.dashboard.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DashBoardView extends View {
    protected Paint paint;
    protected int tickColor;
    protected float maxValue, minValue, startAngle, strokeWidth, textSize;
    protected int tickLength;
    protected float valueRange;// 范围
    protected int radius, centerX, centerY;
    protected float sliceAngle;
    protected int tickCount, viewWidth, viewHeight;
    protected Paint.FontMetrics fontMetrics;

    public DashBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize=20;
        tickColor = Color.parseColor("#EBEBEB");
        maxValue = 150;
        minValue = -50;

        tickLength =30;
        strokeWidth=3;
        startAngle = 140;
        tickCount=10;
        initPaint();
    }

    protected void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        fontMetrics = paint.getFontMetrics();
    }
    public void setData(String format,float max, float min, int tickCount, float angle, int textSize,int startAngle) {
        this.tickCount=tickCount;
        this.startAngle=startAngle;
        maxValue = max;
        minValue = min;
        valueRange = max - min;
        // sliceAngle is the turn per value unit, so labelled ticks, tickCount units apart, sit
        // angle degrees apart; tickCount must be non-zero, since drawTicks takes i % tickCount.
        sliceAngle = angle /tickCount ;
        this.textSize=textSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        radius=Math.min(viewWidth, viewHeight) / 2;
        drawTicks(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Once both sizes are non-zero, later measure passes leave size and centre unchanged.
        if (viewWidth == 0 || viewHeight == 0) {
            int measureWidth = getSuggestedMinimumWidth();
            int measureHeight = getSuggestedMinimumHeight();
            viewWidth = measureSize(widthMeasureSpec, measureWidth);
            viewHeight = measureSize(heightMeasureSpec, measureHeight);
            // The canvas is in the view's own coordinates, so the centre is half its size.
            centerX = viewWidth / 2;
            centerY = viewHeight / 2;
        }
    }

    /**
     * 绘制刻度
     *
     * @param canvas
     */
    private void drawTicks(Canvas canvas) {
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate(startAngle);
        int mod = 1;
        // One step per value unit: min -50, max 150, tickCount 10 and angle 24 give valueRange 200
        // and sliceAngle 2.4, so 201 steps and 21 labels from -50 to 150, 24 degrees apart.
        for (int i = 0; i <= valueRange; i+=mod) {
            paint.setColor(tickColor);
            if (i % tickCount == 0) {
                paint.setTextSize(textSize);
                // The metrics were first read before any text size was set, so they are reloaded
                // here for drawLabel's centring.
                paint.getFontMetrics(fontMetrics);
                paint.setStrokeWidth(strokeWidth);
                canvas.drawLine(radius, 0, radius - tickLength, 0, paint);
                drawLabel(canvas, String.format("%.0f", minValue + i), i);
            }
            canvas.rotate(sliceAngle);
        }
        canvas.restore();
    }

    /**
     * 绘制刻度上的数字
     *
     * @param canvas
     * @param value  要绘制的文字值
     * @param index  绘制的位置
     */
    private void drawLabel(Canvas canvas, String value, int index) {
        canvas.save();
        // Moves inward past the tick's inner end by the stroke width plus half the text width, so
        // the centred text ends just inside the tick.
        canvas.translate((int) (radius - tickLength - strokeWidth - paint.measureText(value)/2), 0);
        // The canvas is already turned by startAngle plus index times sliceAngle, so this
        // completes a full 360 and the label stays upright.
        canvas.rotate(360-startAngle-index * sliceAngle);
        float textHeight=fontMetrics.bottom-fontMetrics.top;
        // Baseline offset that puts the text's vertical middle on the tick line.
        int offset = (int)(textHeight / 2 - fontMetrics.bottom);
        // Labels move a further 20 pixels down when maxValue is below 100.
        if(maxValue<100) offset=offset+20;
        canvas.drawText(value, 0, offset, paint);
        canvas.restore();
    }

    /**
     * AT_MOST takes the larger of the limit and the suggested minimum; UNSPECIFIED keeps the
     * minimum.
     */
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
}
