package com.music.armaanmaliksongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the activities listed in R.array.activity_000_classes, as the manifest gives them.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The label of the activity at that index, or "" when there is none. */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array gives "" instead of throwing.
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        // The array holds class names relative to the package, so the package name and a dot go
        // before each one.
        ComponentName componentName = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
        try {
            return packageManager.getActivityInfo(componentName, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
