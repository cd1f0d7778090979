/*
 * Tests setting a playlist track as the alarm sound from a row's context menu: the permission
 * prompts, the copy to shared storage and the ringtone service's result broadcast. Each test
 * starts with storage mounted and a receiver collecting the service's success and error
 * broadcasts; permissions are granted or denied before the screen is launched. Success is checked
 * through a broadcast carrying the new sound's URI, the copied file in the alarms directory and
 * the system's default alarm. Refusals are checked as toasts with no broadcast at all.
 */
package com.brameto.laguyelseterbaikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's action and extra names.
     */
    private static final String SERVICE = "com.brameto.laguyelseterbaikoffline.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final List<Intent> results = new ArrayList<>();
    private Audio598406 activity;

    @Before
    public void setUp() {
        // Storage starts mounted in every test; one test unmounts it partway through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    /**
     * Opens the row's context menu and picks the item in group 3; the loop keeps the last match,
     * and the title check makes sure it is the alarm entry.
     */
    private void chooseAlarmSound(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        MenuItem alarm = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 3) {
                alarm = menu.getItem(i);
            }
        }
        assertEquals("Set as alarm sound", alarm.getTitle().toString());
        activity.onContextItemSelected(alarm);
        host.settle();
    }

    /**
     * Where a successful run is expected to leave its copy of track_01.wav.
     */
    private File alarmCopy() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track_01.wav");
    }

    @Test
    public void aBundledTrackBecomesTheAlarmSound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.launch().get();
        chooseAlarmSound(0);
        // Waits up to 5000 ms for the first broadcast.
        assertTrue(host.waitFor(() -> !results.isEmpty(), 5000));
        // The error message extra is used as the assertion message, so a failure shows why the
        // service reported an error.
        assertEquals(results.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE"), SERVICE + "RINGTONE_SET", results.get(0).getAction());
        // The copy must have exactly the expected byte length.
        assertEquals(16044, alarmCopy().length());
        Uri uri = Uri.parse(results.get(0).getStringExtra(SERVICE + "RINGTONE_URI"));
        // The URI reported must be the one now set as the default alarm sound.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theSettingsAndStoragePermissionsAreAskedFirst() {
        // MODE_ERRORED makes canWrite return false, so the settings-write prompt comes first; the
        // storage permission is denied as well.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.launch().get();
        assertFalse(Settings.System.canWrite(activity));
        chooseAlarmSound(0);
        // button1 is the dialog's positive button; accepting it starts the settings screen for a
        // result with request code 50.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.settle();
        assertEquals(50, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from it with the setting now allowed moves on to the storage permission
        // request, code 3.
        activity.onActivityResult(50, 0, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial must end the flow with no broadcast and no copied file.
        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        host.settle();
        assertTrue(results.isEmpty());
        assertFalse(alarmCopy().exists());

        activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.settle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefusedWithAToast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The saved list puts a live stream at row 0 and a local track at row 1, so each refusal
        // is tested on its own row.
        SavedPlaylist.write(app, SavedPlaylist.track("http://127.0.0.1:9/live", "Radio", AudioItem.TrackType.LIVE_STREAM),
                SavedPlaylist.track("track_01.wav", "One", AudioItem.TrackType.AUDIO));
        activity = host.launch().get();
        chooseAlarmSound(0);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Row 1 is a local track, so unmounting storage now makes it refused for the storage
        // reason.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        chooseAlarmSound(1);
        assertEquals("No storage is mounted to set the alarm sound", ShadowToast.getTextOfLatestToast());
        host.settle();
        // Neither refusal produces a service broadcast.
        assertTrue(results.isEmpty());
    }
}
