package com.bratania.inc.gema.takbir2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The four audio screens, and the harness lines that their tests share. */
final class AudioScreens {

    private AudioScreens() {
    }

    /** The screens' names, one parameter set each. */
    static List<Object[]> all() {
        return Arrays.asList(new Object[][] {{"Audio328859"}, {"Audio328861"}, {"Audio328878"}, {"Audio329134"}});
    }

    static Class<? extends AppCompatActivity> type(String screen) throws ClassNotFoundException {
        return Class.forName(AudioScreens.class.getPackage().getName() + "." + screen).asSubclass(AppCompatActivity.class);
    }

    /** The asset path of the screen's track with that number (1 to 3). */
    static String track(String screen, int number) {
        return screen + "/playlist_809387_633959_" + screen.substring(5) + "/track" + number + ".mp3";
    }

    /** A real AudioService, the one that the screens opened from now on bind. */
    static AudioService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        return service;
    }
}
