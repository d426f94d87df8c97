package com.ixlerel.dev14664.app121395;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts a screen here as a device would: resolves the MAIN/LAUNCHER activity of the manifest
 * through the PackageManager (-Dscreen=<activity class> picks one; default: the first), starts it
 * under Robolectric and prints its title, rows and player line. Not part of the test suite:
 *     mvn -q test -Dtest=ScreenLauncher -Dscreen=Audioplayer_1579254010_2fc2e27d4e_699a507115
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

    /**
     * The screen property is matched as a suffix of the activity class name. An empty value takes
     * the first launcher activity listed.
     */
    @Test
    public void launch() throws Exception {
        String wanted = System.getProperty("screen", "");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        String name = null;
        for (ResolveInfo info : found) {
            // Only the first match is kept, so a suffix that fits several activities picks the
            // first one the PackageManager returns.
            if (name == null && (wanted.isEmpty() || info.activityInfo.name.endsWith(wanted))) {
                name = info.activityInfo.name;
            }
        }
        if (name == null) {
            // Reports how many launcher activities were found, so a wrong name can be told from an
            // empty manifest.
            throw new AssertionError("no launcher activity " + wanted + " among " + found.size());
        }
        ScreenTestHost host = new ScreenTestHost();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(name);
        // launch also delivers started services and idles the looper, so the printed rows and
        // player line show the settled screen.
        Activity activity = host.launch(screen, null).get();
        System.out.println("screen: " + name);
        System.out.println("title:  " + activity.getTitle());
        List<String> rows = ScreenTestHost.rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            System.out.println("row " + i + ":  " + rows.get(i));
        }
        System.out.println("player: " + ScreenTestHost.playerLine(activity));
    }
}
