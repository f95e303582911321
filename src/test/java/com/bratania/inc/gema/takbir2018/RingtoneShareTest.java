/*
 * Runs once per audio screen and drives the track context menu as a user would, then checks what
 * the notification-sound and share entries lead to. Each test starts the screen in start(),
 * long-presses the first row through chooseOnFirstTrack, and reads the outcome from Robolectric's
 * record of started services, activities, toasts and dialogs. When a SetRingtoneService intent is
 * started, the test runs its onHandleIntent itself and then checks the system setting and the
 * MediaStore entry it points to. The web-track case serves the bytes from a local HTTP server and
 * runs for one screen only.
 */
package com.bratania.inc.gema.takbir2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sounds and sharing from a track's context menu, in each audio screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneShareTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds one screen name, and the name in brackets labels each run.
        return AudioScreens.all();
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audioService; // the screens hold the bound service only weakly
    private AppCompatActivity activity;

    public RingtoneShareTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void start() throws Exception {
        // External storage is reported as mounted before the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No storage permission is granted: Android 13 refuses it, and from Android 10 none is needed.
        audioService = AudioScreens.bindService();
        // setup() runs create, start and resume; idling the main looper then runs the work the
        // screen posted while starting.
        activity = Robolectric.buildActivity(AudioScreens.type(screen)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Forgets services started while the screen set up, so getNextStartedService later returns
        // only what the menu choice started.
        shadowOf(app).clearStartedServices();
    }

    // Long-presses the first track's row and picks the context-menu entry with that label.
    private void chooseOnFirstTrack(int label) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The context menu is a framework AlertDialog whose list rows are its entries.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        // Every entry whose text equals the label is clicked; if none matches, nothing is clicked
        // and the test's later checks fail.
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(activity.getString(label))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Idling runs what the click posted, such as starting the service or showing a dialog or
        // toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationSoundBecomesTheCopiedAssetTrack() throws Exception {
        chooseOnFirstTrack(R.string.audio_context_menu_notification_sound);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // The intent is run directly on the test thread, so the copy and the setting change are
        // finished when the call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        // The setting holds the content URI of the new sound; the query checks that its MediaStore
        // row lies under the notifications directory and is flagged as a notification.
        Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        try (Cursor entry = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.Media.IS_NOTIFICATION}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertTrue(entry.getString(0).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
            assertEquals(1, entry.getInt(1));
        }
        // The stored copy must match the asset byte for byte.
        try (InputStream asset = app.getAssets().open(AudioScreens.track(screen, 1));
                InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void notificationSoundFromAWebTrackIsReadOverHttp() throws Exception {
        if (!screen.equals("Audio328859")) {
            return; // the service's own rule, so checked through one screen
        }
        byte[] served = app.getAssets().open(AudioScreens.track(screen, 2)).readAllBytes();
        // Port 0 lets the system pick a free port on the loopback address; the URI below reads the
        // chosen port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Audio328859/talk.mp3", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
            AudioItem item = ((AudioListAdapter) recycler.getAdapter()).getItem(0);
            // The adapter item is changed in place before the long-press, so the menu acts on a
            // web track that points at the local server.
            item.type = AudioItem.Type.URL;
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/Audio328859/talk.mp3";
            chooseOnFirstTrack(R.string.audio_context_menu_notification_sound);
            Intent intent = shadowOf(app).getNextStartedService();
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        } finally {
            // Stopped in finally so the port is released even if the service throws; the service
            // has already read the bytes by this point.
            server.stop(0);
        }

        Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(served, copy.readAllBytes());
        }
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogOpensTheSettingsScreen() {
        // Setting the write-settings app-op to errored makes the screen ask for the permission
        // instead of starting the service.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        chooseOnFirstTrack(R.string.audio_context_menu_notification_sound);
        // The confirm dialog is the support-library AlertDialog, unlike the framework one used for
        // the menu.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this package through a package: URI, and no service
        // may be started.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void liveStreamIsRefused() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        ((AudioListAdapter) recycler.getAdapter()).getItem(0).type = AudioItem.Type.LIVE_STREAM;
        chooseOnFirstTrack(R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareSendsTheTracksText() {
        chooseOnFirstTrack(R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The expected text is the listening_to string formatted with the first title from this
        // screen's title array.
        int titles = app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName());
        assertEquals(activity.getString(R.string.listening_to, app.getResources().getStringArray(titles)[0]),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
