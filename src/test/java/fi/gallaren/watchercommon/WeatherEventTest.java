/*
 * Checks WeatherEvent's conversion from its stored Celsius value: 20 °C gives 68 °F (20 × 9/5 +
 * 32) and 293.15 K (20 + 273.15), and the unknown unit code 3 gives 0.
 */
package fi.gallaren.watchercommon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeatherEventTest {

    @Test
    public void temperatureInCelsiusFahrenheitKelvinAndZeroForAnUnknownUnit() {
        WeatherEvent event = new WeatherEvent("fog", 20);
        assertEquals(20, event.getTemperature(Defs.TEMP_CELCIUS), 0);
        assertEquals(68, event.getTemperature(Defs.TEMP_FAHRENHEIT), 1e-9);
        assertEquals(293.15, event.getTemperature(Defs.TEMP_KELVIN), 1e-9);
        assertEquals(0, event.getTemperature(3), 0);
    }
}
