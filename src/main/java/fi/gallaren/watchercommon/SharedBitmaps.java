/*
 * Decodes a fixed set of drawable bitmaps once and keeps them in one shared instance, which
 * drawing code reads through public fields. Each drawable is found by name in the package of the
 * Context given to init, so init must run before getInstance; until then getInstance returns null.
 */
package fi.gallaren.watchercommon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class SharedBitmaps
{
    // Singleton instance
    private static SharedBitmaps mInstance = null;

    private Resources mResources;
    private String mPackageName;


    public Bitmap mBackground;
    public Bitmap mBackgroundAmbient;
    public Bitmap mBackgroundBlank;
    public Bitmap mBackgroundGradient;
    public Bitmap mHourHand;
    public Bitmap mHourHandAmbient;
    public Bitmap mHourTriangle;
    public Bitmap mMinuteHand;
    public Bitmap mMinuteHandAmbient;
    public Bitmap mSecondHand;
    public Bitmap mWeatherIcons;
    public Bitmap mGlow;

    public Bitmap mBackgroundMaskCircular;
    public Bitmap mBackgroundMaskRectangular;

    /**
     * Decodes with default BitmapFactory options through the Resources captured in the
     * constructor.
     */
    private Bitmap getBitmapR(int resId)
    {
        return BitmapFactory.decodeResource(mResources, resId);
    }

    /**
     * Resolves a drawable by name at run time rather than through a generated R constant, so each
     * package that calls init must ship drawables with these names; getIdentifier returns 0 when
     * no such drawable exists.
     */
    private int getId(String filename)
    {
        int id = mResources.getIdentifier(filename, "drawable", mPackageName);
        Log.d("SHARED", "id: " + filename + " " + id);
        return id;
    }

    /**
     * Get the singleton instance.
     * @return Singleton SharedBitmaps instance.
     */
    public static SharedBitmaps getInstance()
    {
        return mInstance;
    }

    /**
     * Initialise the singleton.
     * Needs to be called once before accessing the instance.
     */
    public static void init(Context context)
    {
        // Only the first Context is used; later calls keep the existing instance and its bitmaps.
        if (mInstance == null)
        {
            mInstance = new SharedBitmaps(context);
        }
    }

    private SharedBitmaps(Context context)
    {
        // Resources and package name must be set before any getId call below, because every lookup
        // uses both.
        mResources = context.getResources();
        mPackageName = context.getPackageName();

        Log.d("BITMAPS", "" + mPackageName);

        // Background
        mBackground = getBitmapR(getId("watchface"));
        mBackgroundAmbient = getBitmapR(getId("watchface_ambient"));
        mBackgroundBlank = getBitmapR(getId("watchface_blank"));
        mBackgroundGradient = getBitmapR(getId("background_gradient"));

        // Watch hands
        mHourHand = getBitmapR(getId("watcher_hour_hand"));
        mHourHandAmbient = getBitmapR(getId("watcher_hour_hand_ambient"));
        mHourTriangle = getBitmapR(getId("watcher_hour_triangle"));
        mMinuteHand = getBitmapR(getId("watcher_minute_hand"));
        mMinuteHandAmbient = getBitmapR(getId("watcher_minute_hand_ambient"));
        mSecondHand = getBitmapR(getId("watcher_second_hand"));

        // Weather icons
        mWeatherIcons = getBitmapR(getId("weather_icons_colors"));

        // Effects
        mGlow = getBitmapR(getId("glow"));

        // Masks for background
        mBackgroundMaskCircular = getBitmapR(getId("watchface_mask"));
        mBackgroundMaskRectangular = getBitmapR(getId("watchface_mask_rect"));
    }
}
