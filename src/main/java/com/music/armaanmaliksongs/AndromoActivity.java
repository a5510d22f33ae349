package com.music.armaanmaliksongs;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens. The toolbar is the window's action bar from the AppCompat theme; the
 * subclass supplies its layout, its title and the hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The subclass's layout is set before the action bar is read, so the layout is in place
        // when the bar is hidden.
        this.setContentView();
        ActionBar actionBar = this.getSupportActionBar();
        // The bar comes from the theme, so a screen without a toolbar can only hide it, not remove
        // it.
        if (actionBar != null && !this.isToolbarEnabled()) {
            actionBar.hide();
        }
    }

    /**
     * Runs once the subclass's onCreate has finished, so views it inflated there get the colours.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // -1 stands for "no toolbar colour", as onToolbarSwatchReady expects. The accent colour is
        // always passed.
        int toolbarColor = this.isToolbarEnabled() ? ThemeUtils.getColor(this, R.attr.colorPrimary) : -1;
        this.onToolbarSwatchReady(toolbarColor, ThemeUtils.getColor(this, R.attr.colorAccent));
    }

    protected void setToolbarTitle(int resId) {
        this.setTitle(resId);
    }

    /**
     * The flag asks for the base's own menu items; this base has none. True shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    /**
     * Hook for ads that load after the screen is up; the base loads none.
     */
    public void onDelayedAdLoad() {
    }

    /** Sets the subclass's layout with setContentView(int). */
    protected abstract void setContentView();

    /** The toolbar and accent colours; -1 means no colour. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int accentColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Simple class names (relative to the package) of the app's top-level screens. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public static class ParentNavigator {
        /**
         * Whether the activity names a parent screen other than itself to go up to. The
         * navigation style does not change the answer.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Only this base's subclasses carry a parent list; any other activity has no parent to
            // reach.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String self = activity.getClass().getName();
            // The parent names are relative to the package, so each is compared as package name,
            // dot and name against the full class name.
            String prefix = activity.getPackageName() + ".";
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            // The first name that is not this activity itself gives true. An empty array, or one
            // that lists only this activity, gives false.
            for (int i = 0; i < names.length; i++) {
                if (!self.equals(prefix + names[i])) {
                    return true;
                }
            }
            return false;
        }
    }
}
