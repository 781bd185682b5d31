/*
 * Checks setting a track as ringtone, notification or alarm sound from the screen's context menu,
 * and SetRingtoneService started directly. Screen tests chain run commands for long presses,
 * context items, dialogs, the write-settings screen and the storage permission, with all joining
 * their printed output. assertDefault then checks the service's RINGTONE_SET broadcast against the
 * system setting and the copied file in the public media folder. Other tests cover refusals and
 * service errors, and check that a denied or cancelled step leaves no pending action.
 */
package com.cyrevik.zad_ssaim;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Setting a track as ringtone, notification or alarm sound (context groups 1 to 3) and
 * SetRingtoneService, which does it.
 */
public class RingtoneTest extends AppOnHost {
    /**
     * Prefix of SetRingtoneService's extras: AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE.
     */
    private static final String PREFIX = "com.cyrevik.zad_ssaim.SetRingtoneService.";

    @Test
    public void setsBundledTrackAsRingtoneAndAlarm() throws IOException {
        // Context group 1 on track 0, then the confirm dialog, write-settings access and storage
        // permission, each of which must be granted before the service runs.
        String screen = all("longpress 0", "context 1 0", "dialog positive", "settings allow", "permission grant");
        assertDefault(screen, 1, Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, asset("bell.mp3"));
        // Both permissions held: the alarm item (request type 3) sets ringtone type 4 at once.
        screen = all("longpress 1", "context 3 1");
        assertDefault(screen, 4, Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, asset("horn.mp3"));
    }

    @Test
    public void setsWebFileAsNotificationSound() throws IOException {
        // Track 2 is served from the local web server; the wait lets its download finish before
        // the check.
        String screen = all("context 2 2", "dialog positive", "settings allow", "permission grant", "wait 3000");
        assertDefault(screen, 2, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS,
                Files.readAllBytes(Paths.get("stubs/web/drum.mp3")));
    }

    @Test
    public void serviceSetsTheSoundItsIntentNames() throws IOException {
        // Started directly by intent, the service needs none of the screen's dialogs or
        // permissions.
        host.activity().startService(ringtoneIntent(new AudioItem("horn.mp3", "Horn", "", AudioItem.Type.ASSET), 2));
        assertDefault(run("show"), 2, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, asset("horn.mp3"));
    }

    @Test
    public void serviceAnswersErrorWhenThereIsNoFileToCopy() {
        // A live stream has no file to copy, so the service broadcasts ERROR and leaves the
        // setting untouched.
        host.activity().startService(ringtoneIntent(
                new AudioItem("http://127.0.0.1:18927/stream", "Radio", "", AudioItem.Type.LIVE_STREAM), 2));
        String screen = run("show");
        assertTrue(screen, screen.contains("broadcast: SetRingtoneService.ERROR RINGTONE_TYPE=2\n"));
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
        // A web file with the server down, as an alarm (request type 3) after the storage prompt.
        screen = all("server stop", "context 3 4", "dialog positive", "settings allow", "permission grant", "wait 1000");
        // The error reports ringtone type 4, the alarm, as set after the storage prompt.
        assertTrue(screen, screen.contains("broadcast: SetRingtoneService.ERROR RINGTONE_TYPE=4\n"));
        assertNull(setting(Settings.System.ALARM_ALERT));
    }

    @Test
    public void refusesWhatCannotBeSet() {
        // The radio goes while the storage prompt is open: the ringtone is refused.
        String screen = all("context 1 0", "dialog positive", "settings allow", "radio off", "permission grant");
        assertTrue(screen, screen.contains("toast: This device has no phone: unable to set a ringtone\n"));
        // After the radio goes, the long-press menu no longer offers the ringtone item for track 0
        // but still offers the notification one.
        String menu = run("longpress 0");
        assertFalse(menu, menu.contains("context 1 0:"));
        assertTrue(menu, menu.contains("context 2 0:"));
        // Track 3 is the live stream.
        String live = all("longpress 3", "context 2 3");
        assertTrue(live, live.contains("toast: A live stream can't be set as notification sound\n"));
        String storage = all("storage off", "context 3 0");
        assertTrue(storage, storage.contains("toast: No external storage: unable to set the alarm sound\n"));
        // None of the refused requests may reach the service, so all their output is checked
        // together.
        screen += live + storage + run("wait 1000");
        assertFalse(screen, screen.contains("SetRingtoneService"));
    }

    @Test
    public void refusedWriteSettingsDropTheAction() {
        // Both the negative button and a cancel of the write-settings dialog end the request
        // without opening the system settings screen.
        String screen = all("context 1 0", "dialog negative", "context 2 0", "dialog cancel");
        assertFalse(screen, screen.contains("MANAGE_WRITE_SETTINGS"));
        assertNothingPending();
        // Denying write settings ends the request before the storage permission is asked.
        screen = all("context 3 0", "dialog positive", "settings deny");
        assertFalse(screen, screen.contains("REQUEST_PERMISSIONS"));
        assertNothingPending();
    }

    @Test
    public void deniedStorageDropsTheActionAndRationaleAsksAgain() {
        String screen = all("context 1 0", "dialog positive", "settings allow", "permission deny");
        assertNothingPending();
        // After one denial the next attempt shows the rationale dialog instead of asking straight
        // away.
        String rationale = run("context 1 0");
        assertTrue(rationale, rationale.contains("dialog: The app needs storage permission to save the sound."));
        screen += rationale + all("dialog negative");
        assertNothingPending();
        screen += all("context 1 0", "dialog cancel");
        assertNothingPending();
        // Splitting on the request text gives one more piece than its occurrences, so this asserts
        // that the permission was requested exactly once.
        assertEquals(screen, 1, screen.split("activity started: android.content.pm.action.REQUEST_PERMISSIONS").length - 1);
        assertFalse(screen, screen.contains("SetRingtoneService"));
        // Write settings are already allowed here, so the positive button leads straight to the
        // permission request.
        screen = all("context 1 0", "dialog positive", "permission grant");
        assertTrue(screen, screen.contains("broadcast: SetRingtoneService.RINGTONE_SET data=") && screen.contains(" RINGTONE_TYPE=1\n"));
    }

    /**
     * Checks that RINGTONE_SET names the media entry now in the setting, and that the entry's
     * file lies in the folder and holds the sound.
     */
    private void assertDefault(String screen, int type, String setting, String folder, byte[] sound) throws IOException {
        String uri = setting(setting);
        assertTrue(screen, screen.contains("broadcast: SetRingtoneService.RINGTONE_SET data=" + uri + " RINGTONE_TYPE=" + type + "\n"));
        // Looks up the file path that the media entry named by the setting points to.
        try (Cursor entry = host.activity().getContentResolver().query(Uri.parse(uri),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(uri, entry.moveToFirst());
            File file = new File(entry.getString(0));
            // The copied file must sit directly in the public folder for its sound type.
            assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
            assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
        }
    }

    private String setting(String name) {
        return Settings.System.getString(host.activity().getContentResolver(), name);
    }

    private byte[] asset(String name) throws IOException {
        // Bundled sounds are read from the source asset folder to compare their bytes with the
        // copy.
        return Files.readAllBytes(Paths.get("src/main/assets/Audio24927", name));
    }

    private static Intent ringtoneIntent(AudioItem item, int type) {
        // The component is named by package and class name and given the item, the asset folder
        // and the ringtone type.
        return new Intent().setClassName("com.cyrevik.zad_ssaim", SetRingtoneService.class.getName())
                .putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "AUDIO_FOLDER", "Audio24927")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
    }

    private void assertNothingPending() {
        // -1 in both fields means no permission request or track is left waiting.
        assertEquals(-1, (int) ReflectionHelpers.getField(host.activity(), "pendingPermissionType"));
        assertEquals(-1, (int) ReflectionHelpers.getField(host.activity(), "pendingTrackIndex"));
    }

    /**
     * @return what the screen printed after each of the commands, in turn
     */
    private String all(String... commands) {
        StringBuilder screens = new StringBuilder();
        for (String command : commands) {
            screens.append(run(command));
        }
        return screens.toString();
    }
}
