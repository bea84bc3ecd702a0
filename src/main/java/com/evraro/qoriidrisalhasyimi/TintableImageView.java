/*
 * An ImageView that tints its image with a color filter taken from a ColorStateList. The list
 * comes from the tint attribute at construction or from setTint later. The color is picked for the
 * view's current drawable state and is re-applied when that state changes, so different states can
 * show different colors.
 */
package com.evraro.qoriidrisalhasyimi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView
        extends ImageView
{
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha shape and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint()
    {
        if(tintList != null)
        {
            // A state with no matching entry in the list falls back to 0, which is fully
            // transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // A Resources.NotFoundException anywhere in this block is swallowed, so the view is left
        // without a tint instead of failing to inflate.
        try
        {
            if(context != null)
            {
                final TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                int id = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources so color state list
                // resources load on older platforms; a literal color has no id and takes the other
                // branch.
                if(id != 0)
                {
                    tintList = AppCompatResources.getColorStateList(context, id);
                }
                else
                {
                    tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                }

                typedArray.recycle();

                if(tintList != null)
                {
                    applyTint();
                }
            }
        }
        catch(Resources.NotFoundException ex)
        {
            //Ignore
        }
    }

    public final void setTint(ColorStateList colorStateList, PorterDuff.Mode mode)
    {
        tintList = colorStateList;
        tintMode = mode;

        // A null list clears any filter instead of tinting; invalidate forces a redraw with the
        // new filter.
        if(tintList != null)
        {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        }
        else
        {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // Only stateful lists need re-applying, because a single color does not change with
        // drawable state.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
