/*
 * Builds the dashboard grid in onCreate, after the superclass has run. It sets the window
 * background when enabled, picks a column count from the screen width and orientation, and gives
 * every cell the same gap on each side. The grid's adapter comes from createAdapter(). The content
 * view must already contain R.id.recycler_view, since this class never sets one and a missing view
 * would make recyclerView null.
 */
package com.ValraDex.Naghamat_islamia;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen that shows the items of a DashboardListener in a grid: as many columns of at least
 * getLayoutMinSpanSize() dp as fit, between one and the orientation's maximum.
 */
public abstract class DashboardActivity extends AndromoActivity implements DashboardListener {

    protected abstract DashboardAdapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getBackgroundImageEnabled()) {
            getWindow().setBackgroundDrawableResource(getBackgroundImageDrawableId());
        }
        Configuration config = getResources().getConfiguration();
        // Only the current orientation's maximum applies, so rotating the device can change the
        // column count.
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // Columns are the whole number of minimum-size cells that fit, capped by maxSpans and
        // never below one. For example, 411 dp / 120 gives 3 (with a cap of 4), while 100 dp / 120
        // gives 0, which is raised to 1. A minimum size of 0 divides to Infinity, which casts to
        // Integer.MAX_VALUE and is then capped.
        int columns = Math.max(1, Math.min(maxSpans, (int) (config.screenWidthDp / getLayoutMinSpanSize())));
        // Converts the gap from dp to pixels and truncates it: 4 dp at density 2.75 gives 11 px.
        // Adjacent cells each add their own gap, so cells sit 2 × gap apart but only one gap from
        // the edge.
        final int gap = (int) (getDecorationSize() * getResources().getDisplayMetrics().density);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(gap, gap, gap, gap);
            }
        });
        recyclerView.setAdapter(createAdapter());
    }
}
