package fi.gallaren.watcherwear;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen, opened from the settings menu.
 */
public class AboutActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
