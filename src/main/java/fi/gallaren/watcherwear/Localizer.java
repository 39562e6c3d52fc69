/*
 * Supplies the default locale's language and country, plus locale-adjusted date and time patterns.
 * The pattern methods pass a fixed skeleton to DateFormat.getBestDateTimePattern, which reorders
 * and punctuates it for the locale. When used as a broadcast receiver, the class only logs the
 * context it is given.
 */
package fi.gallaren.watcherwear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import fi.gallaren.watchercommon.Log;
import fi.gallaren.watchercommon.Settings;

import java.util.Locale;

public class Localizer extends BroadcastReceiver {


    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry()
    {
        return Locale.getDefault().getCountry();
    }

    public static String getDateFormat()
    {

        final Locale lc = Locale.getDefault();
        final String format = "d.M";
        String lFormat = DateFormat.getBestDateTimePattern(lc,format);
        return lFormat;
    }

    /**
     * Uses the 24-hour skeleton unless the stored "time_24h" setting is false, and a missing
     * setting counts as 24-hour. For the 12-hour skeleton, the locale pattern may add an AM/PM
     * marker.
     */
    public static String getTimeFormat(Context context)
    {
        final Locale lc = Locale.getDefault();
        String format;

        Settings settings = new Settings(context);
        if (settings.getBoolean("time_24h", true))
        {
            format = "HH:mm";
        }
        else
        {
            format = "hh:mm";
        }

        String lFormat = DateFormat.getBestDateTimePattern(lc,format);
        return lFormat;
    }

    /**
     * Logs the locale change for the given context.
     * @param context
     */
    static void syncLocale(Context context)
    {
        Log.d("LOCALE", "" + context );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        syncLocale(context);
    }
}
