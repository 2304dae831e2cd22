/*
 * A floating action button that switches among a few modes, each pairing an icon with a background
 * tint, and reports the current mode to a listener when clicked. setMode hides the button and,
 * once the hide animation ends, applies the new mode's icon and tint and shows it again. Mode -1
 * only hides it. The button registers itself as its own platform click listener and forwards each
 * click through its own callback interface with the mode that is current at that moment.
 */
package com.lorrator.miomix.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ActionButton extends FloatingActionButton implements View.OnClickListener{
    /**
     * Receives the clicked button and the mode current at the click, which is -1 while the button
     * is hidden.
     */
    public interface OnClickListener {
        void onActionButtonClicked(final ActionButton v, final int mode);
    }

    ActionButton.OnClickListener mOnClickListener;

    // drawable resource ids, indexed by mode
    public static final int[] mImageResource = {
        0x7f08008b,
        0x7f08008c,
        0x7f08008a,
    };
    /**
     * ARGB tints indexed by mode; setMode checks a mode against this array's length before
     * indexing both arrays, so the two arrays need the same length.
     */
    public static final int[] mBackgroundTint = {
        0xFF8F8F8F,
        0xFF5D8AC1,
        0xFFF6F6F6,
    };

    // mode -1 for hide.
    private int mMode = -1;

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers this view as the platform listener so onClick can forward to mOnClickListener;
        // the argument's type picks View's setter, not the overload taking the custom interface.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mOnClickListener != null) {
            mOnClickListener.onActionButtonClicked(this, mMode);
        }
    }

    public void setMode(int mode) {
        // Setting the current mode again does nothing, so no hide-and-show animation runs.
        if (mMode == mode)
            return;
        mMode = mode;
        // Counts a show animation still in progress as shown, so a mode change during it also goes
        // through the hide-then-swap path.
        boolean isShown = this.isOrWillBeShown();

        // Mode -1 on a hidden button falls to the last branch, where the range check returns and
        // leaves it hidden.
        if (mode == -1 && isShown)
            this.hide();
        else if (isShown) {
            // The icon and tint change only after the hide finishes, so the swap is never visible
            // on screen.
            this.hide(new OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    super.onHidden(fab);
                    // A mode set again while hiding replaces this one.
                    if (mode != mMode || mode < 0 || mode >= mBackgroundTint.length)
                        return;
                    ActionButton.this.setImageResource(mImageResource[mode]);
                    ActionButton.this.setBackgroundTintList(ColorStateList.valueOf(mBackgroundTint[mode]));
                    ActionButton.this.show();
                }

                @Override
                public void onShown(FloatingActionButton fab) {
                    super.onShown(fab);
                }
            });
        }
        else {
            // Already hidden, so apply the new look at once and show it; mMode is already updated
            // even when an out-of-range mode returns here.
            if (mode < 0 || mode >= mBackgroundTint.length)
                return;
            this.setImageResource(mImageResource[mode]);
            this.setBackgroundTintList(ColorStateList.valueOf(mBackgroundTint[mode]));
            this.show();
        }
    }

    /**
     * Replaces any earlier listener; passing null stops click forwarding.
     */
    public void setOnClickListener(ActionButton.OnClickListener l) {
        mOnClickListener = l;
    }

}
