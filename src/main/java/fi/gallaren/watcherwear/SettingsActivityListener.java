/*
 * Turns radio-group changes on the settings screen into saved preferences and face-picker
 * animations. Clock type, temperature unit and next-event window are written through Settings. A
 * watch-view change loads that face's description into a WebView and animates the horizontal
 * scroller so the chosen face is centered, scaled up while the others shrink. Every change,
 * whatever the group, ends by starting WatcherService with a "settings_updated" extra.
 * mLastCentered carries across scrollToFace calls, so only the face that was actually enlarged
 * animates down from full size.
 */
package fi.gallaren.watcherwear;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;

import fi.gallaren.watchercommon.Console;
import fi.gallaren.watchercommon.Defs;
import fi.gallaren.watchercommon.Log;
import fi.gallaren.watchercommon.MathUtils;
import fi.gallaren.watchercommon.Settings;
import fi.gallaren.watchercommon.WatchFaceView;

public class SettingsActivityListener implements RadioGroup.OnCheckedChangeListener {

    /**
     * Durations are in milliseconds. The two scales are the sizes of a centered face and of a side
     * face.
     */
    final int SCALE_DURATION = 800;
    final int SCROLL_DURATION = 600;
    final float SCALE_MAX = 1.0f;
    final float SCALE_MIN = 0.75f;

    SettingsActivity mParent;
    Settings mSettings;
    /**
     * Face centered by the previous scrollToFace call, or null before the first call. It decides
     * which face shrinks from SCALE_MAX instead of staying at SCALE_MIN.
     */
    View mLastCentered;

    SettingsActivityListener(SettingsActivity parent) {
        mParent = parent;
        mSettings = new Settings(parent);
    }

    /**
     * Scales around the view's own center. setFillAfter keeps the end scale once the animation
     * finishes; without it every face would snap back to full size.
     */
    private void scaleView(View view, float currentScale, float toScale) {
        ScaleAnimation sa = new ScaleAnimation(currentScale, toScale, currentScale, toScale, view.getWidth() /2.0f, view.getHeight() / 2.0f);
        sa.setFillAfter(true);
        sa.setDuration(SCALE_DURATION);
        view.startAnimation(sa);
    }

    public void scrollToFace(View viewToCenter) {
        Log.d("VIEW", "Scroll to " + viewToCenter);
        if(viewToCenter != null) {
            WatchFaceView[] watchFaces = new WatchFaceView[] {
                    (WatchFaceView)mParent.findViewById(R.id.watchFace),
                    (WatchFaceView)mParent.findViewById(R.id.watchFaceDigital),
                    (WatchFaceView)mParent.findViewById(R.id.watchFaceWeather)
            };
            DisplayMetrics displaymetrics = new DisplayMetrics();
            mParent.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int screenWidth = displaymetrics.widthPixels;
            // Scroll offset that puts the view's center at the screen's center. For example, left
            // 400, width 200 and screen 320 give 400 - 160 + 100 = 340, so content x 500 lands at
            // screen x 160.
            int scrollX = viewToCenter.getLeft() - screenWidth / 2 + viewToCenter.getWidth() / 2;
            HorizontalScrollView scrollView = (HorizontalScrollView)mParent.findViewById(R.id.watchFaceScroll);
            // Drives the scroll view's scrollX property, so the move is animated over
            // SCROLL_DURATION rather than jumping.
            ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollX", scrollX);
            animator.setDuration(SCROLL_DURATION);
            animator.start();

            // The target grows from min to max and the previous center shrinks from max to min.
            // Any other face gets a min-to-min animation so it keeps its reduced size; its
            // fill-after state is replaced when a new animation starts on it.
            for(int i = 0;i < watchFaces.length;i++) {
                if(viewToCenter == watchFaces[i]) {
                    // scale up the one to center
                    scaleView(watchFaces[i], SCALE_MIN, SCALE_MAX);
                } else {
                    // scale down others
                    if(watchFaces[i] != mLastCentered) {
                        scaleView(watchFaces[i], SCALE_MIN, SCALE_MIN);
                    } else {
                        scaleView(watchFaces[i], SCALE_MAX, SCALE_MIN);
                    }
                }
            }
            mLastCentered = viewToCenter;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Dispatch is by which group fired. A checkedId that matches no button in its branch
        // writes nothing, but the service is still started below.
        if(group.getId() == R.id.toggleClockType) {
            if(checkedId == R.id.toggle12h) {
                mSettings.setInt("ClockType", Defs.Clock.CLOCK_12H);
                Console.addLine("ClockType changed to 12h");
            } else if (checkedId == R.id.toggle24h) {
                mSettings.setInt("ClockType", Defs.Clock.CLOCK_24H);
                Console.addLine("ClockType changed to 24h");
            }
        } else if (group.getId() == R.id.toggleTemperatureUnit) {
            if(checkedId == R.id.toggleTempUnitC) {
                mSettings.setInt("TempUnit", Defs.TEMP_CELCIUS);
                Console.addLine("TempUnit changed to C");
            } else if (checkedId == R.id.toggleTempUnitF) {
                mSettings.setInt("TempUnit", Defs.TEMP_FAHRENHEIT);
                Console.addLine("TempUnit changed to F");
            } else if (checkedId == R.id.toggleTempUnitK) {
                mSettings.setInt("TempUnit", Defs.TEMP_KELVIN);
                Console.addLine("TempUnit changed to K");
            }
        } else if (group.getId() == R.id.toggleWatchView) {

            WatchFaceView watchFaceViewDefault = (WatchFaceView)mParent.findViewById(R.id.watchFace);
            WatchFaceView watchFaceViewDigital = (WatchFaceView)mParent.findViewById(R.id.watchFaceDigital);
            WatchFaceView watchFaceViewWeather = (WatchFaceView)mParent.findViewById(R.id.watchFaceWeather);

            View viewToCenter = null;

            WebView descriptionWebView = (WebView)mParent.findViewById(R.id.faceDescriptionwebView);
            String desc = "";

            if(checkedId == R.id.toggleWatchBasic) {
                viewToCenter = watchFaceViewDefault;
                desc = mParent.getString(R.string.desc_analog);
            } else if (checkedId == R.id.toggleWatchDigital) {
                viewToCenter = watchFaceViewDigital;
                desc = mParent.getString(R.string.desc_digital);
            } else if (checkedId == R.id.toggleWatchWeather) {
                viewToCenter = watchFaceViewWeather;
                desc = mParent.getString(R.string.desc_weather);
            }

            if(viewToCenter != null) {
                Log.d("VIEW", "desc: " + desc);

                // The font percentage comes from the description length through MathUtils.lerp and
                // is capped at 100, so the text is never larger than normal. For example, szF 0.9
                // gives 90%.
                float szF = MathUtils.lerp(100.0f / desc.length(), 1.2f, 0.8f);
                int size = (int)(100.0f * szF);
                if(size > 100) {
                    size = 100;
                }
                // Wraps the text in a page with white body and link colour and the computed
                // font-size percentage.
                desc = "<html><head><style type=\"text/css\">body{color: #fff;font-size: "+size+"%;} a{color: #fff;}</style></head><body>" + desc + "</body></html>";
                // Loads the markup with a custom-scheme base URL and an explicit UTF-8 charset, so
                // non-ASCII description text decodes correctly.
                descriptionWebView.loadDataWithBaseURL("watcher://url", desc, "text/html; charset=utf-8", "UTF-8", null);

                // Paint transparent background to webview
                descriptionWebView.setBackgroundColor(0x00000000);

                Log.d("VIEW", "current face: " + viewToCenter);
                scrollToFace(viewToCenter);
            }
        }
        else if (group.getId() == R.id.toggleNextEventRadioGroup) {
            // The setting is saved only when the analog face view exists. It is then invalidated
            // so it redraws with the new window.
            WatchFaceView watchFace = (WatchFaceView)mParent.findViewById(R.id.watchFace);
            if(watchFace != null) {
                if (checkedId == R.id.toggleNextEvent12h) {
                    mSettings.setInt("NextEventMaxTimeDeltaHours", 12);
                } else if (checkedId == R.id.toggleNextEventAlways) {
                    // 8760 hours is 365 × 24.
                    mSettings.setInt("NextEventMaxTimeDeltaHours", 8760/* One year*/);
                }
                watchFace.invalidate();
            }
        }

        // Notifies the service after every change, including ids that matched no branch.
        Intent intent = new Intent(mParent, WatcherService.class);
        intent.putExtra("settings_updated", "");
        mParent.startService(intent);
    }
}
