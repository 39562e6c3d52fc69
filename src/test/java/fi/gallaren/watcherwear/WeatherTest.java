package fi.gallaren.watcherwear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.location.LocationManager;

import fi.gallaren.watchercommon.Settings;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    @Test
    public void withoutAFixTheWeatherComesThroughTheIpLocation() throws Exception {
        Host host = new Host();
        host.startWeb(new File("stubs/web"));
        host.service(WatcherService.class.getName());
        host.settle();
        host.fireAlarms(4);

        JSONObject weather = new JSONObject(new Settings(host.app).getString("weather_json", "{}"));
        assertEquals(2, weather.getInt("location_type"));
        assertEquals(12, weather.getJSONArray("hourly").length());
        assertEquals(weather.toString(), host.pushed.get("/weather").getString("fi.gallaren.watcher.weather"));
    }

    @Test
    public void disablingTheNetworkLocationPostsInaccurateWeather() {
        Host host = new Host();
        host.service(WatcherService.class.getName());
        host.settle();
        host.fireAlarms(1);

        shadowOf(host.app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.settle();

        Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class))
                .getNotification(2);
        assertEquals("Watcher: Inaccurate weather",
                notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
