/*
 * A FrameLayout that shows one arrow icon and turns it to show whether a row is open or closed.
 * Each constructor picks a delegate once, based on the running API level. That delegate adds the
 * arrow as a child view and handles every later setExpandedState call. Save and restore cover only
 * this view's own state, so the arrow child never writes or reads saved state of its own.
 */
package com.dranozo.android.phone.thinglist;

import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.dranozo.android.phone.R;
import com.github.johnkil.print.PrintView;

public class ExpandableItemIndicator extends FrameLayout {
    private IndicatorDelegate delegate;

    public ExpandableItemIndicator(Context context) {
        super(context);

        init(context, null, 0);
    }

    public ExpandableItemIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    public ExpandableItemIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    /**
     * True on API 16 and up; the context, attributes and style are not read here, so a subclass
     * can override this with its own test.
     */
    protected boolean supportsNativeIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Every constructor calls this, and delegate is null until it runs, so setExpandedState only
     * works after construction. The legacy delegate inherits the Api16 init, so both paths add the
     * same full-size arrow.
     */
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        if (supportsNativeIndicator(context, attrs, defStyle)) {
            delegate = new IndicatorDelegateApi16();
        } else {
            delegate = new IndicatorDelegateLegacy();
        }
        delegate.init(context, attrs, defStyle, this);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Freezes only this view and skips its children. The matching thaw below does the same.
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }

    public void setExpandedState(boolean isExpanded, boolean animate) {
        delegate.setExpanded(isExpanded, animate);
    }

    abstract static class IndicatorDelegate {
        public abstract void setExpanded(boolean isExpanded, boolean animate);
        public abstract void init(Context context, AttributeSet attrs, int defStyle,
                                  ExpandableItemIndicator view);
    }

    /**
     * A down arrow that turns over when the row opens, animated on request.
     */
    static class IndicatorDelegateApi16 extends IndicatorDelegate {
        protected PrintView arrowView;

        @Override
        public void init(Context context, AttributeSet attrs, int defStyle, ExpandableItemIndicator view) {
            arrowView = new PrintView(context);
            arrowView.setIconTextRes(R.string.ico_arrow_down);
            arrowView.setIconColorRes(R.color.colorToolIco);
            view.addView(arrowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        @Override
        public void setExpanded(boolean isExpanded, boolean animate) {
            // Turns the arrow to 180 degrees when expanded and back to 0 when collapsed. When
            // animate is false the duration is 0, so the turn shows no visible animation.
            arrowView.animate().rotation(isExpanded ? 180 : 0).setDuration(animate ? 200 : 0);
        }
    }

    /**
     * The same arrow, turned without animation.
     */
    static class IndicatorDelegateLegacy extends IndicatorDelegateApi16 {
        @Override
        public void setExpanded(boolean isExpanded, boolean animate) {
            // Sets the rotation directly and ignores the animate flag.
            arrowView.setRotation(isExpanded ? 180 : 0);
        }
    }
}
