/*
 * Calls SetRingtoneService directly with the extras a screen would send and checks the broadcast
 * it answers with. set() builds the intent, runs onHandleIntent synchronously and returns the last
 * broadcast action; the tests then check the system setting and MediaStore. One test copies a
 * small cache file into the alarm sound, and the other gives a path that does not exist and checks
 * that nothing changed.
 */
package com.bratania.inc.gema.takbir2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service's file tracks and its failure path; asset tracks are run from the screens. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared prefix of the service's extra names and of the actions it broadcasts.
     */
    private static final String PREFIX = "com.bratania.inc.gema.takbir2018.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    // Runs the service on the intent a screen sends and returns the action it broadcasts.
    private String set(String path, int type) {
        // The item is typed URL yet carries a plain file path; the folder is the one
        // PlaylistManagers.folder gives for Audio328859.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(AudioItem.Type.URL, path, "Track", null))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio328859/playlist_809387_633959_328859")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // If the service sent no broadcast, get(-1) throws and the test fails.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void fileTrackBecomesTheAlarmSound() throws Exception {
        File track = new File(app.getCacheDir(), "track.mp3");
        // Three known bytes let the stored copy be compared exactly.
        Files.write(track.toPath(), new byte[] {1, 2, 3});
        assertEquals(PREFIX + "RINGTONE_SET", set(track.getPath(), RingtoneManager.TYPE_ALARM));
        Uri sound = Uri.parse(Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        try (InputStream copy = resolver.openInputStream(sound)) {
            assertArrayEquals(new byte[] {1, 2, 3}, copy.readAllBytes());
        }
    }

    @Test
    public void unreadableTrackIsReportedAndChangesNothing() {
        // The ringtone setting is read first so the test can show the failed run left it
        // unchanged.
        String ringtone = Settings.System.getString(resolver, Settings.System.RINGTONE);
        assertEquals(PREFIX + "ERROR", set("/no/such/track.mp3", RingtoneManager.TYPE_RINGTONE));
        assertEquals(ringtone, Settings.System.getString(resolver, Settings.System.RINGTONE));
        // No audio row may exist afterwards, so the failed run inserted nothing into MediaStore.
        try (Cursor entries = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, entries.getCount());
        }
    }
}
