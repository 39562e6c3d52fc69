package fi.gallaren.watcherwear;

import android.content.Context;

/**
 * Stand-in for the in-app billing wrapper, which this build does not have: nothing here buys or
 * unlocks anything. It holds only the call SettingsActivity makes when it is destroyed.
 */
public class Billing
{
    public void unbind(Context context)
    {
    }
}
