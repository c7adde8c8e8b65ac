/*
 * Item animator for the draggable thing list that switches off change animations during setup and,
 * when a change keeps the same holder at the same position, reports that change as finished at
 * once instead of animating it.
 */
package com.dranozo.android.phone.thinglist;

import android.support.v7.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;

public class DraggableItemAnimator extends RefactoredDefaultItemAnimator {

    @Override
    protected void onSetup() {
        super.onSetup();

        super.setSupportsChangeAnimations(false);
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
        final boolean ret;

        if ((oldHolder == newHolder) && (fromLeft == toLeft) && (fromTop == toTop)) {
            // same holder at the same position: finish the change at once without animating
            dispatchChangeFinished(oldHolder, true);
            // false tells RecyclerView that no animation was queued, so runPendingAnimations is
            // not needed for this change.
            ret = false;
        } else {
            ret = super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop);
        }

        return ret;
    }
}
