/*
 * Holds theme settings in four groups: image names, ARGB colours, layout measures and font names.
 * They are filled from a JSON object whose optional keys images, palette, layout and fonts each
 * hold one group. initThemeFromJsonResource reads a raw resource as text and hands it to
 * initFromJsonString, which fills each group present through that group's populate method. The
 * groups are inner classes so populate can use the Theme helpers, which map absent or null keys to
 * null, 0 or 0.0f. A group whose key is absent keeps its earlier values.
 */
package fi.gallaren.watchercommon;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Theme
{
    ///////////////////////////////////////////////////////////////////////////
    // JSON convenience helpers

    String getString(JSONObject j, String key) throws JSONException
    {
        // Returns null both when the object is null and when the key is missing or JSON null.
        return j != null && !j.isNull(key) ? j.getString(key) : null;
    }

    int getInt(JSONObject j, String key) throws JSONException
    {
        return j != null && !j.isNull(key) ? j.getInt(key) : 0;
    }

    /**
     * Parses the value as hex text through a long, then narrows to int so an eight-digit ARGB
     * value fits: "FF3366CC" gives 4281558732, which becomes -13408564, the int whose bits are
     * 0xFF3366CC.
     */
    int getColor(JSONObject j, String key) throws JSONException
    {
        int val = 0;
        if (j != null && !j.isNull(key))
        {
            long lval = Long.parseLong(j.getString(key), 16);
            val = (int)lval;
        }
        return val;
    }

    /**
     * Reads the number as a double and narrows it to float.
     */
    float getFloat(JSONObject j, String key) throws JSONException
    {
        return j != null && !j.isNull(key) ? (float)j.getDouble(key) : 0.0f;
    }

    ///////////////////////////////////////////////////////////////////////////

    public class Images
    {
        /** Name of background image. */
        public String background;

        /** Name of indicator background. */
        public String indicators;

        /** Name of hour hand image. */
        public String hourHand;

        /** Name of minute hand image. */
        public String minuteHand;

        /** Name of second hand image. */
        public String secondHand;

        void populate(JSONObject j) throws JSONException
        {
            background = getString(j, "background");
            indicators = getString(j, "indicators");
            hourHand = getString(j, "hourHand");
            minuteHand = getString(j, "minuteHand");
            secondHand = getString(j, "secondHand");
        }
    }

    public class Palette
    {
        /** Background color. ARGB, parsed from hex. */
        public int background;

        /** Base event color. ARGB, parsed from hex. */
        public int eventBase;

        /** Background color of events. */
        public int eventBg;

        /** Minutes indicator color. */
        public int minutes;

        /** Base text color. */
        public int baseText;

        void populate(JSONObject j) throws JSONException
        {
            background = getColor(j, "background");
            eventBase = getColor(j, "eventBase");
            eventBg = getColor(j, "eventBg");
            minutes = getColor(j, "minutes");
            baseText = getColor(j, "baseText");
        }
    }

    public class Layout
    {
        /** How far from center hour hand is. */
        public float hourRadius;

        /** How far from center minute hand is. */
        public float minuteRadius;

        /** Hour hand width. */
        public float hourWidth;

        /** Divisor relating the hand width to the minutes indicator width. */
        public float minutesIndicatorWidthDiv;

        public float hourCap;

        /** Font size of event text. */
        public int fontSizeEvent;

        void populate(JSONObject j) throws JSONException
        {
            hourRadius = getFloat(j, "hourRadius");
            minuteRadius = getFloat(j, "minuteRadius");
            hourWidth = getFloat(j, "hourWidth");
            minutesIndicatorWidthDiv = getFloat(j, "minutesIndicatorWidthDiv");
            hourCap = getFloat(j, "hourCap");
            fontSizeEvent = getInt(j, "fontSizeEvent");
        }
    }

    public class Fonts
    {
        /** Name of normal weight typeface. */
        public String normal;

        /** Name of bold weight typeface. */
        public String bold;

        void populate(JSONObject j) throws JSONException
        {
            normal = getString(j, "normal");
            bold = getString(j, "bold");
        }
    }

    /**
     * Created together with Theme, so the getters never return null; fields start at null or 0
     * until populated.
     */
    private Images mImages = new Images();
    private Palette mPalette = new Palette();
    private Layout mLayout = new Layout();
    private Fonts mFonts = new Fonts();

    public Images getImages() { return mImages; }
    public Palette getPalette() { return mPalette; }
    public Layout getLayout() { return mLayout; }
    public Fonts getFonts() { return mFonts; }

    public void initFromJsonString(String jsonString)
    {
        try
        {
            JSONObject j = new JSONObject(jsonString);
            // Groups fill in this order. A JSONException in one, for example a section that is not
            // an object, is only printed; groups filled before it stay filled and later ones are
            // left untouched.
            if (!j.isNull("images")) { getImages().populate(j.getJSONObject("images")); }
            if (!j.isNull("palette")) { getPalette().populate(j.getJSONObject("palette")); }
            if (!j.isNull("layout")) { getLayout().populate(j.getJSONObject("layout")); }
            if (!j.isNull("fonts")) { getFonts().populate(j.getJSONObject("fonts")); }
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
    }

    public void initThemeFromJsonResource(Context context, String themeName)
    {
        // getIdentifier returns 0 when no raw resource has this name, and openRawResource then
        // throws Resources.NotFoundException, which this method does not catch.
        int id = context.getResources().getIdentifier(themeName, "raw", context.getPackageName());

        Log.d("THEME", "id " + id);

        InputStream ins = context.getResources().openRawResource(id);

        // Try-with-resources closes the reader, and with it the raw stream, also when reading
        // fails.
        try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(ins, "UTF-8")))
        {
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamReader.readLine()) != null)
            {
                // readLine drops line breaks, so lines are joined with nothing between them; JSON
                // needs no line breaks between tokens.
                responseStrBuilder.append(inputStr);
            }

            Log.d("THEMES", "" + responseStrBuilder.toString());

            initFromJsonString(responseStrBuilder.toString());
        }
        catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

}
