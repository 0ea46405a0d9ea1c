package com.ValraDex.Naghamat_islamia;

import android.content.Context;
import android.view.View;

/** What a DashboardAdapter asks of its screen: the items' classes, how to bind them, and clicks. */
public interface DashboardListener {
    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();

    void onItemClick(View v, ItemViewHolder holder);
}
