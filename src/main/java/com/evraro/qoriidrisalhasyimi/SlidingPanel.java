/*
 * A LinearLayout that reads an optional duration attribute and loads a fade animation in its
 * constructor. It holds a listener that hides the view when an animation it is attached to ends.
 * SavedState carries one int through a Parcel alongside the superclass state.
 */
package com.evraro.qoriidrisalhasyimi;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel
        extends LinearLayout
{
    /**
     * Fallback value; the constructor overwrites it from the styled attribute and keeps 300 when
     * the attribute is absent.
     */
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        duration = typedArray.getInt(R.styleable.SlidingPanel_duration, 300);

        // Recycle only after every read, because the array must not be used once recycled.
        typedArray.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener fadeEndListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation)
        {
            // GONE rather than INVISIBLE, so the faded panel also stops taking layout space.
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public final void onAnimationStart(Animation animation)
        {
        }
    };

    static class SavedState extends BaseSavedState
    {
        int savedValue;

        private SavedState(Parcel source)
        {
            super(source);

            // Read after the superclass state, in the same order writeToParcel writes it;
            // reversing either side would misread the Parcel.
            savedValue = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(savedValue);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
