package fi.gallaren.watcherwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.RadioGroup;

import fi.gallaren.watchercommon.Log;
import fi.gallaren.watchercommon.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    static SettingsActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fi.gallaren.watcherwear");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, launcher).setup().get();
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static int checked(SettingsActivity activity, int group) {
        return ((RadioGroup) activity.findViewById(group)).getCheckedRadioButtonId();
    }

    @Test
    public void opensWithPreviewsStoredValuesAndStartsTheService() {
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        settings.setInt("ClockType", 2);
        settings.setInt("TempUnit", 1);

        SettingsActivity activity = launch();

        assertNotNull(activity.getSupportActionBar());
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_refresh));
        assertNotNull(menu.findItem(R.id.action_about));
        assertTrue(activity.findViewById(R.id.watchFaceWeather).isShown());
        assertEquals(R.id.toggle12h, checked(activity, R.id.toggleClockType));
        assertEquals(R.id.toggleTempUnitF, checked(activity, R.id.toggleTemperatureUnit));
        assertEquals(R.id.toggleNextEvent12h, checked(activity, R.id.toggleNextEventRadioGroup));
        assertEquals(R.id.toggleWatchBasic, checked(activity, R.id.toggleWatchView));
        assertEquals(WatcherService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void logsTheWearableVersionTheServiceStored() {
        new Settings(RuntimeEnvironment.getApplication()).setString("WearableVersion", "2.4");
        Log.setEnabled(true);
        launch();

        assertTrue(ShadowLog.getLogsForTag("Settings").stream().anyMatch(l -> l.msg.equals("ver: 2.4")));
    }
}
