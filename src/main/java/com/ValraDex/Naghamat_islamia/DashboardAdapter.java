/*
 * Turns a listener's class-name array into grid cells. The item count is that array's length, each
 * cell's title is picked by position, and cell binding and clicks go back to the listener. Both
 * arrays are read once in the constructor, so later resource or listener changes are not seen by
 * this adapter.
 */
package com.ValraDex.Naghamat_islamia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ValraDex.Naghamat_islamia.databinding.DashboardItemBinding;

/** One item per class of the listener, titled from R.array.activity_000_titles. */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final DashboardListener listener;
    private final String[] classNames;
    private final String[] titles;
    private final String aspectRatio;

    public DashboardAdapter(Context context, DashboardListener listener, String aspectRatio) {
        this.listener = listener;
        this.classNames = listener.getClassNamesArray(context);
        this.titles = context.getResources().getStringArray(R.array.activity_000_titles);
        this.aspectRatio = aspectRatio;
        // Item ids are the positions, which is sound only because the arrays never change after
        // construction.
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        // The holder is captured once per created view, so a click reports the holder as it is
        // bound at click time, not the one from creation.
        final ItemViewHolder holder = new ItemViewHolder(binding);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // When there are fewer titles than class names, the extra cells get an empty title instead
        // of throwing ArrayIndexOutOfBoundsException.
        String title = position < titles.length ? titles[position] : "";
        listener.getItemBindingUtils().bind((DashboardItemBinding) holder.binding, title, aspectRatio);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }
}
