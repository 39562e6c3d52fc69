/*
 * Robolectric tests of WatcherService's weather path. Each test serves forecast files from a
 * folder through the web stub and may set a location fix. It then starts the service, lets the
 * main looper settle and fires its alarms. Results are read back from the weather JSON in
 * Settings, the data pushed to /weather, the web stub's request counter and the posted
 * notifications.
 */
package fi.gallaren.watcherwear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.location.LocationManager;

import fi.gallaren.stubs.WebServices;
import fi.gallaren.watchercommon.Settings;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void withoutAFixTheWeatherComesThroughTheIpLocation() throws Exception {
        Host host = new Host();
        host.startWeb(new File("stubs/web"));
        host.service(WatcherService.class.getName());
        host.settle();
        host.fireAlarms(4);

        // The "{}" default means a missing result fails on getInt below rather than on parsing.
        JSONObject weather = new JSONObject(new Settings(host.app).getString("weather_json", "{}"));
        // With no location set, the stored weather carries location type 2, against 1 with a fix
        // in the next test.
        assertEquals(2, weather.getInt("location_type"));
        assertEquals(12, weather.getJSONArray("hourly").length());
        // The pushed copy must equal the stored JSON string exactly, so a change of key order or
        // formatting on either side fails here.
        assertEquals(weather.toString(), host.pushed.get("/weather").getString("fi.gallaren.watcher.weather"));
    }

    @Test
    public void withAFixTheAlarmFetchesTheTrimmedForecastAndPushesIt() throws Exception {
        Host host = new Host();
        WebServices web = host.startWeb(new File("stubs/web"));
        host.setLocation(-33.87, 151.21);  // south of the equator
        host.service(WatcherService.class.getName());
        host.settle();
        host.fireAlarms(1);

        JSONObject weather = new JSONObject(host.pushed.get("/weather").getString("fi.gallaren.watcher.weather"));
        assertEquals(1, weather.getInt("location_type"));
        // The request saved in Settings records the fix's latitude, compared with zero tolerance.
        assertEquals(-33.87, new JSONObject(new Settings(host.app).getString("weather_request", "{}")).getDouble("lat"), 0);
        JSONArray hourly = weather.getJSONArray("hourly");
        assertEquals(18.0, hourly.getJSONObject(0).getDouble("temperature"), 0);
        assertEquals("rain-light", hourly.getJSONObject(3).getString("icon"));
        assertEquals("rain-heavy", hourly.getJSONObject(4).getString("icon"));
        // One alarm yields exactly one request to the web stub.
        assertEquals(1, web.statisticsRequests.get());
    }

    @Test
    public void noWeatherTwoHoursAfterTheLastPingNorFromAShortResponse() throws Exception {
        File folder = tmp.newFolder();
        // A forecast whose hourly data list is empty stands for the short response.
        Files.write(new File(folder, "forecast.json").toPath(), "{\"hourly\":{\"data\":[]}}".getBytes("UTF-8"));
        Host host = new Host();
        WebServices web = host.startWeb(folder);
        host.setLocation(60.17, 24.94);
        Settings settings = new Settings(host.app);
        // 3 * 3600 * 1000 = 10,800,000 ms, so the last ping is three hours back, past the two-hour
        // limit, and the alarm makes no request.
        settings.setLong("PingTime", System.currentTimeMillis() - 3 * 3600 * 1000);
        host.service(WatcherService.class.getName());
        host.settle();
        host.fireAlarms(1);
        assertEquals(0, web.statisticsRequests.get());

        settings.setLong("PingTime", System.currentTimeMillis());
        host.fireAlarms(1);
        assertEquals(1, web.statisticsRequests.get());
        // The empty response is fetched but leaves no weather stored.
        assertEquals("", settings.getString("weather_json", ""));
        host.fireAlarms(3);  // past the two-minute cooldown, the short response holds no request back
        assertEquals(2, web.statisticsRequests.get());
    }

    @Test
    public void disablingTheNetworkLocationPostsInaccurateWeather() {
        Host host = new Host();
        host.service(WatcherService.class.getName());
        host.settle();
        host.fireAlarms(1);

        // The first alarm runs with network location on; turning the provider off afterwards must
        // post notification id 2 with the inaccurate-weather title.
        shadowOf(host.app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.settle();

        Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class))
                .getNotification(2);
        assertEquals("Watcher: Inaccurate weather",
                notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
