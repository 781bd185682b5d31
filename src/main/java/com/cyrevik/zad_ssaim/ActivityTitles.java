/*
 * Turns a screen's position in the activity_000_classes array into its title: the entry is
 * appended to the package name to form a component name, and that activity's manifest label is
 * loaded.
 */
package com.cyrevik.zad_ssaim;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The label of the screen at this position of activity_000_classes, or the application's
     * label when there is none.
     */
    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            String packageName = context.getPackageName();
            try {
                // An entry "Main" becomes the component com.cyrevik.zad_ssaim.Main; an entry
                // naming no declared activity throws NameNotFoundException and falls through to
                // the app label.
                ActivityInfo info = pm.getActivityInfo(new ComponentName(packageName, packageName + "." + classes[index]), 0);
                return info.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
