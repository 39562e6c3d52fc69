/*
 * Turns a raw forecast JSON string into a smaller object that holds an "hourly" array of entries,
 * each with time, icon and Celsius temperature, plus latitude, longitude and current time when the
 * input has them. parseWeatherData walks the input's hourly.data array in order, and each
 * converted temperature goes through the private round helper. Input without "hourly" yields an
 * empty hourly array rather than an error, while "hourly" lacking "data" throws.
 */
package fi.gallaren.watchercommon;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherParser
{
	/**
	 * Rounds half-up through BigDecimal built from the exact binary value of the double, e.g.
	 * round(-2.2222, 2) gives -2.22; a value such as 2.675, stored slightly below itself, comes
	 * out as 2.67.
	 */
	private static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();

	    BigDecimal bd = new BigDecimal(value);
	    bd = bd.setScale(places, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}
	
    public static JSONObject parseWeatherData(String data) throws Exception
    {
        JSONObject trimmedRoot = new JSONObject();

        JSONArray trimmedHourly = new JSONArray();

        JSONObject root = new JSONObject(data);
        if (root.has("hourly")) {
            JSONObject hourly = root.getJSONObject("hourly");
            { // from api.forecast.io
                JSONArray hours = null;
                if (hourly.has("data")) {
                    hours = hourly.getJSONArray("data");
                }

                // Only a missing "data" array is an error; every per-hour field below has a
                // default.
                if (hours == null)
                    throw new Exception("JSON: Missing data");

                // Optional fields, ignored when missing
                try {
                    // One try covers all three fields, so if latitude is present but longitude is
                    // missing, latitude is still kept and the remaining fields are skipped.
                    trimmedRoot.put("latitude", root.getDouble("latitude"));
                    trimmedRoot.put("longitude", root.getDouble("longitude"));
                    trimmedRoot.put("time", root.getJSONObject("currently").getInt("time"));
                }
                catch (Exception e) {

                }

                // Epoch seconds regardless of the zone, as the "time" fields are. It is the
                // fallback time for hours without "time" and advances 3600 s for each such hour.
                long time = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000;

                for (int i = 0; i < hours.length(); i++) {
                    JSONObject hour = hours.getJSONObject(i);

                    JSONObject trimmedHour = new JSONObject();

                    // Values required
                    if (hour.has("time")) {
                        trimmedHour.put("time", hour.getInt("time"));
                    }
                    else {
                        trimmedHour.put("time", time);
                        time += 60 * 60;
                    }

                    String icon = "missing";
                    if (hour.has("icon")) {
                        icon = hour.getString("icon");
                    }

                    // The match ignores case but the suffix is appended to the icon as received,
                    // e.g. "Rain" with no precipIntensity becomes "Rain-light" because intensity
                    // defaults to 0.0.
                    if (icon.equalsIgnoreCase("rain") || icon.equalsIgnoreCase("snow")) {

                        double precipIntensity = 0.0;

                        if (hour.has("precipIntensity")) {
                            precipIntensity = hour.getDouble("precipIntensity");
                        }

                        if (precipIntensity < 0.06)
                            icon += "-light";
                        else
                            icon += "-heavy";

                    }

                    trimmedHour.put("icon", icon);

                    // A missing temperature defaults to 32 so that it converts to 0.0; for example
                    // 50 becomes (50 - 32) / 1.8 = 10.0.
                    double f = 32;

                    if (hour.has("temperature")) {
                        f = hour.getDouble("temperature");
                    }

                    // Fahrenheit to Celsius
                    double c = (f - 32) / 1.8;

                    c = round(c, 2);

                    trimmedHour.put("temperature", c);

                    trimmedHourly.put(trimmedHour);
                }
            }

        }

        // "hourly" is always present in the result, even when the input had no hourly block.
        trimmedRoot.put("hourly", trimmedHourly);

        return trimmedRoot;
    }

}
