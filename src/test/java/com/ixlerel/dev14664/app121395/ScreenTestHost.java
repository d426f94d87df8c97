package com.ixlerel.dev14664.app121395;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a screen test: Robolectric stands in for the device. The real AudioService
 * runs and the screens bind to it; started services are delivered to the real services as the
 * system would; the media player knows every track as 10 s long.
 */
final class ScreenTestHost {
    static final String P = "com.ixlerel.dev14664.app121395.";
    /**
     * Every track reports this length in ms. The player line divides seek bar values by 1000, so
     * it shows as 10s.
     */
    static final int TRACK_MS = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;

    ScreenTestHost() {
        // The broadcast manager singleton is static. Clearing it keeps receivers registered under
        // an earlier test's application from receiving this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source reports a 10000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // One AudioService is created up front, and bindService returns its real binder. Screens
        // that bind and intents that start it reach the same instance.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    /** The launcher's intent for the screen, resolved from the manifest as a device does. */
    Intent launcherIntent(Class<? extends Activity> screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                // The resolved intent is copied and given NEW_TASK, as a start from the launcher,
                // outside any activity, carries.
                return new Intent(main).setClassName(app, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        throw new AssertionError(screen.getName() + " is not a launcher activity");
    }

    /** Opens the screen from the launcher (plus extras) and lets it bind and settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent extras) {
        Intent intent = launcherIntent(screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Runs after setup, so services started in onCreate or onResume have run before the caller
        // inspects the screen.
        deliver();
        return controller;
    }

    /**
     * Recreates the screen as a configuration change does, with the framework's restore of a
     * showing managed dialog (Robolectric keeps those out of the saved state). {@code lostKeys}
     * are left out of the saved state.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> recreate(ActivityController<T> controller, String... lostKeys) {
        T old = controller.get();
        // The dialog is looked up before the old activity is destroyed.
        Integer dialogId = shadowOf(old).getLastShownDialogId();
        Dialog dialog = dialogId != null ? shadowOf(old).getDialogById(dialogId) : null;
        boolean showing = dialog != null && dialog.isShowing();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Removing keys stands for state the framework does not restore.
        for (String key : lostKeys) {
            state.remove(key);
        }
        controller.pause().stop().destroy();
        if (showing) {
            // The old dialog is dismissed, so only the one reshown on the new activity is showing.
            dialog.dismiss();
        }
        ActivityController<T> again = Robolectric.buildActivity((Class<T>) old.getClass(), old.getIntent())
                .setup(state);
        if (showing) {
            // Reshown by id, as the framework's managed dialog restore does, so the new activity
            // creates it again.
            again.get().showDialog(dialogId);
        }
        deliver();
        return again;
    }

    /** Delivers the services started so far (and those they start) and runs the main looper. */
    List<Intent> deliver() {
        List<Intent> delivered = new ArrayList<>();
        idle();
        Intent intent;
        // Loops until the queue is empty, because a delivered service may start others. Each is
        // delivered in start order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            delivered.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // AudioService goes to the single controller from the constructor, so its state
                // carries across starts. Every delivery uses flags 0 and startId 1.
                audio.withIntent(intent).startCommand(0, 1);
            } else {
                // Any other service is run as an IntentService: a fresh instance whose
                // onHandleIntent is called on this thread.
                startIntentService(name, intent);
            }
            idle();
        }
        return delivered;
    }

    @SuppressWarnings("unchecked")
    static void startIntentService(String name, Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            Service service = Robolectric.buildService(cls, intent).create().get();
            // onHandleIntent is protected in IntentService, so it is called through reflection.
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        // Runs every due main-looper task, so posted callbacks and local broadcasts have arrived
        // before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row titles of the screen's list. */
    static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only attached child views are listed; rows not laid out are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The position must be laid out. Otherwise findViewHolderForAdapterPosition gives null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The player line: "title | current/total | play or pause | seek bar position/max in s". */
    static String playerLine(Activity activity) {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Seek bar values are divided by 1000 in integer division, so progress 3500 of 10000
        // prints 3s/10s. A visible pause button means the player is playing.
        return text(activity, R.id.track_title) + " | " + text(activity, R.id.time_current) + "/"
                + text(activity, R.id.time_total) + " | "
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play")
                + " | " + seekBar.getProgress() / 1000 + "s/" + seekBar.getMax() / 1000 + "s";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
