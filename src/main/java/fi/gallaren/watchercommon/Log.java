package fi.gallaren.watchercommon;

/**
 * The app's log: hands each line on to android.util.Log. Debug and verbose lines are written only
 * while enabled; info and error lines always are.
 */
public class Log
{
    private static boolean mEnabled = false;

    public static void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }

    public static void d(String tag, String msg)
    {
        if (mEnabled) android.util.Log.d(tag, msg);
    }

    public static void v(String tag, String msg)
    {
        if (mEnabled) android.util.Log.v(tag, msg);
    }

    public static void i(String tag, String msg)
    {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg)
    {
        android.util.Log.e(tag, msg);
    }
}
