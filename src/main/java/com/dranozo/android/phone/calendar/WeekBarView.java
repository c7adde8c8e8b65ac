/*
 * Custom view that draws one row of weekday labels. Each label is centred in an equal seventh of
 * the width, and the row is rotated to start on the configured first day of the week. Text colour
 * and size come from XML attributes read once in the constructor, and the size is scaled by
 * display density when the paint is built.
 */
package com.dranozo.android.phone.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.dranozo.android.phone.R;
import com.dranozo.utils.DateTime;

/**
 * 星期的控件。
 */
public class WeekBarView extends View {

    private int textColor;
    private int textSize;
    /**
     * 星期的文字。
     */
    private String[] weekDays;
    private Paint paint;
    private DisplayMetrics dm;

    public WeekBarView(Context context) {
        this(context, null);
    }

    public WeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //读取属性
        readAttributes(context, attrs);
        //初始化
        initPaint();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Indices 0 and 1 follow the attribute order in R.styleable.WeekBarView.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.WeekBarView);
        // Falls back to a fixed colour, and to size 12, when an attribute is absent. Indices 0 and
        // 1 follow the attribute order in R.styleable.WeekBarView.
        textColor = attributes.getColor(0, Color.parseColor("#7c7c7c"));
        textSize = attributes.getInteger(1, 12);
        // The TypedArray is recycled right after reading, as the platform requires.
        attributes.recycle();
        weekDays = context.getResources().getStringArray(R.array.calendar_week);
    }

    private void initPaint() {
        dm = getResources().getDisplayMetrics();
        paint = new Paint();
        paint.setColor(textColor);
        paint.setAntiAlias(true);
        // The size is scaled by density plus a 0.5 offset. At density 2, size 12 gives 12 × 2 +
        // 0.5 = 24.5 px.
        paint.setTextSize(textSize * dm.density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width;
        int height;

        // Under AT_MOST (wrap_content) the width is capped at 300 dp and the height at 30 dp;
        // other modes take the given size as is. At density 3 the width cap is (int) 900.5 = 900
        // px.
        if (widthMode != MeasureSpec.AT_MOST) {
            width = widthSize;
        } else {
            width = Math.min(widthSize, (int) (dm.density * 300 + 0.5f));
        }

        if (heightMode != MeasureSpec.AT_MOST) {
            height = heightSize;
        } else {
            height = Math.min(heightSize, (int) (dm.density * 30 + 0.5f));
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int weekContentWidth = width / 7;

        for (int i = 0; i < weekDays.length; i++) {
            // The offset rotates the label array. With 7 labels and a first-day value of 1, column
            // 0 shows label 1 and column 6 shows label 0.
            String weekDay = weekDays[(i + DateTime.getFirstDayOfWeek().value()) % weekDays.length];
            // Centres each label horizontally within its column.
            int x = weekContentWidth * i + (weekContentWidth - (int) paint.measureText(weekDay)) / 2;
            // Because ascent is negative and descent positive, this baseline puts the text's
            // vertical centre at half the height.
            int y = (int) (height / 2 - (paint.ascent() + paint.descent()) / 2f);

            canvas.drawText(weekDay, x, y, paint);
        }
    }
}
