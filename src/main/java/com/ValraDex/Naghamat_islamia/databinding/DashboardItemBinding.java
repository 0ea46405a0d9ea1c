/*
 * Inflates dashboard_item and finds the image and title views once, so callers reach them as
 * fields. The layout's root must be a ConstraintLayout, or the cast in inflate throws. Instances
 * come only from the static inflate; a field is null if the layout lacks its id.
 */
package com.ValraDex.Naghamat_islamia.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ValraDex.Naghamat_islamia.R;
import com.ValraDex.Naghamat_islamia.TintableImageView;

/** The binding of layout dashboard_item, written by hand as no data-binding compiler runs here. */
public class DashboardItemBinding extends ViewDataBinding {
    public final ConstraintLayout itemRoot;
    public final TintableImageView itemImage;
    public final TextView itemTitle;

    private DashboardItemBinding(ConstraintLayout root) {
        super(root);
        itemRoot = root;
        itemImage = root.findViewById(R.id.item_image);
        itemTitle = root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new DashboardItemBinding((ConstraintLayout) inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
    }
}
