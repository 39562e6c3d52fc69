/*
 * Checks how WeatherLayer times hourly entries: hours without a time follow on from the last full
 * hour, a time field is in seconds, a forced_time replaces now and is stored, and input without
 * hourly keeps the old hours.
 */
package fi.gallaren.watchercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import fi.gallaren.watcherwear.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherLayerTest {
    final WeatherLayer layer = new WeatherLayer();

    {
        // Host sets Robolectric's clock to the real time, so the last full hour below lies near
        // System.currentTimeMillis.
        new Host();
        layer.init(RuntimeEnvironment.getApplication(), new Paint());
    }

    @Test
    public void hoursWithoutATimeCountFromTheLastFullHour() {
        layer.setWeatherJson("{\"hourly\":[{\"icon\":\"fog\"},{\"icon\":\"wind\"},{\"icon\":\"rain\",\"time\":1000}]}");

        long lastFullHour = layer.getEvents().get(0).getTime();
        assertEquals(0, lastFullHour % 3600000);
        // The first entry lies at most an hour before now, plus one minute.
        assertTrue(System.currentTimeMillis() - lastFullHour < 3600000 + 60000);
        assertEquals(lastFullHour + 3600000, layer.getEvents().get(1).getTime());
        // The time 1000 is in seconds and becomes 1000000 milliseconds.
        assertEquals(1000000, layer.getEvents().get(2).getTime());
    }

    @Test
    public void forcedTimeInSecondsIsStoredInMillisecondsAndUsedAsNow() {
        layer.setWeatherJson("{\"forced_time\":7205,\"hourly\":[{\"icon\":\"fog\"}]}");

        assertEquals(7205000, new Settings(RuntimeEnvironment.getApplication()).getLong("forced_time", 0));
        // 7205 seconds is 7205000 ms, whose last full hour is 7200000.
        assertEquals(7200000, layer.getEvents().get(0).getTime());
    }

    @Test
    public void withoutHourlyTheOldHoursStay() {
        layer.setWeatherJson("{\"hourly\":[{\"icon\":\"fog\"}]}");
        layer.setWeatherJson("{\"locality\":\"Turku\"}");
        layer.setWeatherJson("");

        assertEquals("fog", layer.getEvents().get(0).getIcon());
    }
}
