/*
 * Shows a grid dashboard whose item targets are listed in the activity_000_classes string-array
 * resource. Most methods are overrides that return fixed settings for layout, decoration, ads,
 * toolbar and analytics. A tap on an item takes its adapter position, looks up the class name at
 * that index and hands it to ActivityNavigator. If transitionsEnabled is set, the tapped item's
 * views first get transition names and target names chosen from the target activity's app bar
 * style. After any navigation, both NavigationState transition fields are reset.
 */
package com.ValraDex.Naghamat_islamia;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ValraDex.Naghamat_islamia.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity

    implements DashboardListener , ActivityContract   {

    /**
     * With this constant true, isParentReachable returns false here before materialChecker is ever
     * consulted, because the && short-circuits.
     */
    private static final boolean rootDashboard = true;

    /**
     * Static, so one checker serves every instance of this dashboard; it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.StyleChecker materialChecker = new AndromoActivity.StyleChecker();
    private boolean animating = true;
    private boolean adsShown = true;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes a launch finish any activities above an existing instance of
     * this dashboard in the task, rather than stacking a second copy on top.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

	/**
	 * Static and lazily filled by getItemBindingUtils, so every instance of this activity shares
	 * one ItemBindingUtilsImpl.
	 */
	private static ItemBindingUtilsImpl itemBindingUtils;

    // Returns a new adapter to set the RecyclerView adapter
    @Override
    protected DashboardAdapter createAdapter() {
        return new DashboardAdapter(this,  this, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    public DashboardItemBinding getBinding(ViewDataBinding b) {
        // Class.cast returns null for a null binding and throws ClassCastException for any binding
        // that is not a DashboardItemBinding.
        return DashboardItemBinding.class.cast(b);
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Reads the same array as getParentClassNamesArray, but through the resources of the given
        // context rather than this activity's.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // The first call creates the instance and stores it in the static field; later calls, from
        // this or any other instance, get that same object.
        return itemBindingUtils == null ? itemBindingUtils = new ItemBindingUtilsImpl() : itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation needs two things: this must not be the root dashboard, and the
        // "material" style must be enabled for this activity.
        return !isRootDashboard() && materialChecker.isEnabled(this, "material");
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    // Opens the activity assigned to the clicked item in the classes array resource
    public void onItemClick(final View v, final int position, final long itemId, final ViewDataBinding itemBinding) {
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

        // Positions past the end of the classes array, and NO_POSITION, do nothing, so the titles
        // and classes arrays can differ in length without a crash.
        if (position >= 0 && position < classNames.length) {
            String targetClassName = classNames[position];

            // Without transitions the views are left untouched and only the class name is
            // resolved.
            if (transitionsEnabled) {
                // The target's theme picks the app bar layout; for example,
                // collapsing_app_bar_with_image gives collapsed=true and noImage=false, and any
                // layout not listed leaves both false.
                int appBarLayoutStyle = AppBarHelper.getAppBarLayoutStyle(
                        AppBarHelper.getActivityTheme(this, targetClassName), R.attr.app_bar_layout);
                boolean collapsed = false;
                boolean noImage = false;

                switch (appBarLayoutStyle) {
                    case R.layout.collapsing_app_bar_no_image:
                        collapsed = true;
                        noImage = true;
                        break;
                    case R.layout.collapsing_app_bar_with_image:
                        collapsed = true;
                        break;
                    case R.layout.standard_app_bar_no_image:
                        noImage = true;
                        break;
                    default:
                        break;
                }

                final DashboardItemBinding binding = (DashboardItemBinding) itemBinding;

                ConstraintLayout itemRoot = binding.itemRoot;
                if (itemRoot != null) {
                    // Appending itemId keeps the names unique per item; item 7 gets "item_root_7",
                    // "item_image_7" and "item_title_7".
                    ViewCompat.setTransitionName(itemRoot, "item_root_" + itemId);
                }

                TintableImageView itemImage = binding.itemImage;
                if (itemImage != null) {
                    ViewCompat.setTransitionName(itemImage, "item_image_" + itemId);
                }

                View statusBackground = findViewById(android.R.id.statusBarBackground);
                View navigationBackground = findViewById(android.R.id.navigationBarBackground);

                List<Pair<View, String>> pairs = new ArrayList<>(8);
                if (itemImage != null) {
                    // A plain colour drawable, or a target with no image, pairs the image with
                    // "app_bar_layout"; a real picture on an image-bearing target pairs it with
                    // "activity_image".
                    boolean colorImageDrawable = itemImage.getDrawable() instanceof ColorDrawable;
                    pairs.add(Pair.create(itemImage, colorImageDrawable || noImage ? "app_bar_layout" : "activity_image"));
                }

                TextView itemTitle = binding.itemTitle;
                if (itemTitle != null) {
                    ViewCompat.setTransitionName(itemTitle, "item_title_" + itemId);
                    // The title pairs with "collapsing_toolbar" when the target's app bar
                    // collapses, otherwise with "toolbar".
                    pairs.add(Pair.create(itemTitle, collapsed ? "collapsing_toolbar" : "toolbar"));
                }

                pairs.add(Pair.create(statusBackground, "android:status:background"));
                pairs.add(Pair.create(navigationBackground, "android:navigation:background"));
                pairs.add(Pair.create(toolbar, "toolbar"));

                targetClassName = classNames[position];

                Pair[] itemArray = new Pair[pairs.size()];
                pairs.toArray(itemArray);
            } else
                targetClassName = classNames[position];

            // Runs on both branches; afterwards the NavigationState transition flag and type go
            // back to false and 0 after every navigation from this screen.
            ActivityNavigator.navigate(this, targetClassName);
            NavigationState.transitionEnabled = false;
            NavigationState.transitionType = 0;
        }
    }

    // Called when a user clicks on an item.
    @Override
    public void onItemClick(View v, ItemViewHolder holder) {
        // getAdapterPosition can be NO_POSITION (-1) while a layout is pending; such a tap does
        // nothing.
        onItemClick(v, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    /**
     * Walks the view tree depth first, detaching each background drawable's callback. Children are
     * handled before their parent's removeAllViews, since clearing the group first would make
     * getChildCount 0 and skip them. A null view is ignored.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            Drawable background = view.getBackground();
            if (background != null) {
                background.setCallback(null);
            }

            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = ((ViewGroup) view);

                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    unbindDrawables(viewGroup.getChildAt(i));
                }

                viewGroup.removeAllViews();
            }
        }
    }
}
