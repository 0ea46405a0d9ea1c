/*
 * Binds one dashboard cell in place: the title, a new ColorDrawable in R.color.dashboard_item, and
 * the image's constraint ratio.
 */
package com.ValraDex.Naghamat_islamia;

import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;

import com.ValraDex.Naghamat_islamia.databinding.DashboardItemBinding;

/** Shows the title over a flat colour image kept at the given "width:height" ratio. */
public class ItemBindingUtilsImpl implements ItemBindingUtils {
    @Override
    public void bind(DashboardItemBinding binding, String title, String aspectRatio) {
        binding.itemTitle.setText(title);
        binding.itemImage.setImageDrawable(new ColorDrawable(
                ContextCompat.getColor(binding.getRoot().getContext(), R.color.dashboard_item)));
        // The cast requires itemImage's parent to be a ConstraintLayout. The params are set back
        // so that the changed ratio requests a new layout; changing the object alone would not.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.itemImage.getLayoutParams();
        params.dimensionRatio = aspectRatio;
        binding.itemImage.setLayoutParams(params);
    }
}
