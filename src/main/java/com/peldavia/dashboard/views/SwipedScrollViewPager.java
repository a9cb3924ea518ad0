package com.peldavia.dashboard.views;

import androidx.viewpager.widget.ViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

public class SwipedScrollViewPager extends ViewPager {
    private boolean swiped = true;

    private int measureHeight(int heightMeasureSpec, View view) {
        int result=0;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // An exact height wins; AT_MOST caps the child's height; otherwise the child's height is
        // used, or 0 when there is no child.
        if(heightMode==MeasureSpec.EXACTLY){
            result=heightSize;
        }else{
            int height=0;
            if(view!=null){
                height=view.getMeasuredHeight();
            }
            switch (heightMode){
                case MeasureSpec.AT_MOST:
                    result=Math.min(height,heightSize);
                    break;
                default:
                    result=height;
                    break;
            }
        }
        return result;
    }

    public SwipedScrollViewPager(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When swiping is off, touches are never intercepted, so child views still receive them.
        if(swiped){
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height wraps the current page: that child is measured with the pager's specs, then the
        // height is replaced. Pages are not added in page order, so the current page is the child
        // whose position, which ViewPager keeps in its LayoutParams, is the current item.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View view=null;
        for(int i=0;i<getChildCount();i++){
            LayoutParams lp=(LayoutParams)getChildAt(i).getLayoutParams();
            if(!lp.isDecor&&pagePosition(lp)==getCurrentItem()){
                view=getChildAt(i);
            }
        }
        if(view!=null){
            view.measure(widthMeasureSpec, heightMeasureSpec);
        }
        int height=measureHeight(heightMeasureSpec,view);
        setMeasuredDimension(getMeasuredWidth(),height);
    }

    // ViewPager's record of each page's position, which it does not expose; looked up once.
    private static final Field PAGE_POSITION;

    static {
        try {
            PAGE_POSITION=LayoutParams.class.getDeclaredField("position");
            PAGE_POSITION.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    private int pagePosition(LayoutParams lp) {
        try {
            return PAGE_POSITION.getInt(lp);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(swiped){
            return super.onTouchEvent(event);
        }
        // When swiping is off, the event is consumed without paging.
        return true;
    }

    public void setSwiped(boolean swiped) {
        this.swiped=swiped;
    }
}
