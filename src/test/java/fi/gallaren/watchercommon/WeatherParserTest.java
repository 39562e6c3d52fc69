/*
 * Checks WeatherParser.parseWeatherData: it flattens hourly.data into an hourly array, turns
 * Fahrenheit into Celsius rounded to two places, and marks rain and snow icons light or heavy by
 * precipitation intensity.
 */
package fi.gallaren.watchercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.junit.Test;

public class WeatherParserTest {

    static JSONArray hours(String data) throws Exception {
        // Wraps the hours in hourly.data and reads back the flat hourly array of the result.
        return WeatherParser.parseWeatherData("{\"hourly\":{\"data\":[" + data + "]}}").getJSONArray("hourly");
    }

    @Test
    public void fahrenheitBecomesCelsiusRoundedToTwoPlacesAndMissingTemperatureIsZero() throws Exception {
        JSONArray hours = hours("{\"icon\":\"cloudy\",\"temperature\":70},{\"icon\":\"fog\"}");
        // (70 − 32) × 5/9 = 21.111..., kept as 21.11; an hour without a temperature gets 0.
        assertEquals(21.11, hours.getJSONObject(0).getDouble("temperature"), 0);
        assertEquals(0.0, hours.getJSONObject(1).getDouble("temperature"), 0);
    }

    @Test
    public void rainAndSnowAreLightBelowSixHundredthsAndHeavyFromThere() throws Exception {
        // 0.059 is light and 0.06 heavy, so the cut is at 0.06; snow without an intensity is
        // light, sleet stays unchanged even at 1, and an empty hour gets "missing".
        JSONArray hours = hours("{\"icon\":\"rain\",\"precipIntensity\":0.059},{\"icon\":\"snow\",\"precipIntensity\":0.06},"
                + "{\"icon\":\"snow\"},{\"icon\":\"sleet\",\"precipIntensity\":1},{}");
        assertEquals("rain-light", hours.getJSONObject(0).getString("icon"));
        assertEquals("snow-heavy", hours.getJSONObject(1).getString("icon"));
        assertEquals("snow-light", hours.getJSONObject(2).getString("icon"));
        assertEquals("sleet", hours.getJSONObject(3).getString("icon"));
        assertEquals("missing", hours.getJSONObject(4).getString("icon"));
    }

    @Test
    public void hourlyWithoutDataThrowsAndNoHourlyGivesAnEmptyList() throws Exception {
        assertThrows(Exception.class, () -> WeatherParser.parseWeatherData("{\"hourly\":{}}"));
        // An answer without hourly gives an empty array, while an hourly without data throws.
        assertEquals(0, WeatherParser.parseWeatherData("{\"latitude\":1}").getJSONArray("hourly").length());
    }
}
