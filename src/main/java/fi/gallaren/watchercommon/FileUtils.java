package fi.gallaren.watchercommon;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils
{
    /**
     * The text of the app's private file of that name, or null when there is none.
     */
    public static String readTextFromFile(Context context, String name)
    {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8")))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }
        }
        catch (IOException e)
        {
            return null;
        }
        return text.toString();
    }
}
