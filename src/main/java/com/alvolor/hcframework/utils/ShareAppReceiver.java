/*
 * Receives the broadcast the share chooser sends after the user picks a target. It records that
 * app's label in ShareUtils.shareMethod, so the share result sent to Unity can name it.
 */
package com.alvolor.hcframework.utils;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Objects;

public class ShareAppReceiver extends BroadcastReceiver {
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onReceive(Context context, Intent intent) {
        for (String key : Objects.requireNonNull(intent.getExtras()).keySet()) {
            try {
                // Each extra is treated as a ComponentName. An extra of another type, or an
                // unknown package, throws and is only printed. With several keys, the last one
                // read wins.
                String packageName = ((ComponentName) intent.getExtras().get(key)).getPackageName();
                PackageManager pm = context.getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                ShareUtils.shareMethod = (String) pm.getApplicationLabel(info);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
