package com.ValraDex.Naghamat_islamia;

import com.ValraDex.Naghamat_islamia.databinding.DashboardItemBinding;

/** Fills a dashboard item's views. */
public interface ItemBindingUtils {
    void bind(DashboardItemBinding binding, String title, String aspectRatio);
}
