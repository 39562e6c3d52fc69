/*
 * One hourly forecast point: an icon name, a time in UTC milliseconds and a temperature stored in
 * Celsius. When built from JSON, a key that is absent leaves its default, so the time stays 0.
 */
package fi.gallaren.watchercommon;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherEvent {

    private static final String TAG = "WEATHER_EVENT";
    private String mIcon;
    private long mTime;
    private double mTemperature;

    //Temperature in Celcius
    public WeatherEvent(String icon, double temperature) {
        this.mIcon = icon;
        this.mTemperature = temperature;
    }


    public WeatherEvent(JSONObject evt) {
        try {
            if (evt.has("icon"))
                mIcon = evt.getString("icon");
            if (evt.has("time"))
                mTime = evt.getLong("time")*1000;

            if (evt.has("temperature"))
                mTemperature = evt.getDouble("temperature");
        } catch (JSONException e) {
            Log.e("EVENTS", "Failed to parse JSON calendar event: " + e.getMessage());
        }

    }

    //In millis, UTC
    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public String getIcon() {
        return mIcon;
    }

    /**
     * For example, 20 °C gives 68 in Fahrenheit and 293.15 in Kelvin. Any other unit code gives 0.
     */
    public double getTemperature(int type) {
        if (type == Defs.TEMP_CELCIUS) {
            return mTemperature;
        } else if (type == Defs.TEMP_FAHRENHEIT) {
            return mTemperature * 1.8 + 32;
        } else if (type == Defs.TEMP_KELVIN) {
            return mTemperature + 273.15;
        } else {
            return  0;
        }
    }
}
