package com.ValraDex.Naghamat_islamia;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.Window;

/**
 * Base of every screen: the subclass inflates its layout in the no-argument setContentView() hook,
 * and the Toolbar with id toolbar becomes the action bar when isToolbarEnabled().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected boolean transitionsEnabled;

    /** Tells whether a feature of the app's style is on; the material style needs Lollipop. */
    public static class StyleChecker {
        public boolean isEnabled(Context context, String style) {
            return "material".equals(style) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    /** Tells the screens whether their parent screen is reachable: with the material style it is. */
    public static class NavigationChecker extends StyleChecker {
        public boolean isParentReachable(Context context, String style) {
            return isEnabled(context, style);
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && getWindow().hasFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /** Up opens the parent screen that the manifest names, bringing an open one back to the top. */
    @Override
    public boolean onSupportNavigateUp() {
        Intent parent = getSupportParentActivityIntent();
        if (parent == null) {
            return false;
        }
        startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Hook for loading the screen's ad banner again; the screens override it. */
    public void onDelayedAdLoad() {
    }

    /** Hook for the toolbar's swatch colour and its text colour, -1 for none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Ends a screen's onCreateOptionsMenu, whose menu the screen has inflated; show tells whether it is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }
}
