/*
 * Adds nothing to AppCompatImageView beyond two constructors; inflation from a layout calls the
 * one that takes the AttributeSet.
 */
package com.ValraDex.Naghamat_islamia;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/** An ImageView that takes app:tint from its layout. */
public class TintableImageView extends AppCompatImageView {
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
