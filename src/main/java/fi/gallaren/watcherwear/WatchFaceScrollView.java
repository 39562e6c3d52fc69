/*
 * Scroll view for the watch-face picker that snaps to the nearest face when the finger lifts or
 * the touch is cancelled. It measures which of the three face views is closest to the visible
 * center and selects it through the matching radio button, whose change handling performs the
 * scroll. If that face is already selected, it asks the activity to re-center the face by index
 * instead. Face order (weather, basic, digital) must match across the arrays in the touch handler
 * and snapTo. Snaps that check a button are throttled to one per 600 ms.
 */
package fi.gallaren.watcherwear;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import fi.gallaren.watchercommon.Log;

public class WatchFaceScrollView extends HorizontalScrollView {

    /**
     * Distance is in pixels and velocity in pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 5;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;

    private GestureDetectorCompat mDetector;
    private int closestIndex = -1;
    /**
     * Time of the last snap that checked a button. It starts at 0, so the first snap always passes
     * the throttle.
     */
    private long mSnappedTime;

    class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            try {
                Log.d("Fling", "e1:" + e1 + " e2:" + e2);

                // A leftward or rightward fling counts only when it travels more than 5 px
                // horizontally and is faster than 300 px/s. Anything else, including an exception
                // such as a null start event, returns false.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    Log.d("Fling", "Left");
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.d("Fling", "Right");
                    return true;
                }
            } catch (Exception e) {
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }
    }

    void init() {
        mDetector = new GestureDetectorCompat(getContext(), new SwipeListener());
        // Returning true on up or cancel consumes the event, so the scroll view's own release
        // handling, including its fling, does not run after a snap.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean r = false;
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Get current center of scrollview
                    int centerX = getScrollX() + getWidth()/2;
                    Log.d("Scroll", "ScrollX " + centerX + " w:" + getWidth());
                    SettingsActivity settingsActivity = (SettingsActivity)getContext();
                    // Same order as the ids and radio-button arrays in snapTo; index i must mean
                    // the same face in all three.
                    View[] children = new View[] {
                            settingsActivity.findViewById(R.id.watchFaceWeather),
                            settingsActivity.findViewById(R.id.watchFace),
                            settingsActivity.findViewById(R.id.watchFaceDigital)
                    };
                    int minDist = 100000;
                    int closestIndex = -1;
                    for(int i = 0;i < children.length;i++) {
                        // With faces at lefts 0, 320 and 640, each 320 wide, the centers are 160,
                        // 480 and 800. A center of 460 picks index 1, the basic face. On a tie the
                        // earlier index wins because the comparison is strict.
                        int centerChild = children[i].getLeft() + children[i].getWidth()/2;
                        int dist = Math.abs(centerX - centerChild);
                        if(dist < minDist) {
                            minDist = dist;
                            closestIndex = i;
                        }
                    }
                    if(closestIndex >= 0) {
                        snapTo(closestIndex);
                        r = true;
                    }
                }
                return r;
            }
        });
    }

    void snapTo(int index) {
        long time = System.currentTimeMillis();
        // Ignores snaps within 600 ms of the last button check, the same length as the listener's
        // scroll animation. Only the checking path updates mSnappedTime.
        if(time - mSnappedTime >= 600) {

            SettingsActivity settingsActivity = (SettingsActivity)getContext();
            RadioGroup radioGroup = (RadioGroup)settingsActivity.findViewById(R.id.toggleWatchView);
            if (radioGroup != null) {
                int[] ids = new int[]{R.id.toggleWatchWeather, R.id.toggleWatchBasic, R.id.toggleWatchDigital};
                int checkedID = radioGroup.getCheckedRadioButtonId();
                // Checking an already-checked button would not change the group, so the activity
                // is asked directly to center that index.
                if (checkedID == ids[index]) {
                    settingsActivity.scrollToFace(index);
                } else {
                    RadioButton rb1 = (RadioButton) settingsActivity.findViewById(R.id.toggleWatchBasic);
                    RadioButton rb2 = (RadioButton) settingsActivity.findViewById(R.id.toggleWatchDigital);
                    RadioButton rb3 = (RadioButton) settingsActivity.findViewById(R.id.toggleWatchWeather);
                    RadioButton[] rbs = new RadioButton[]{rb3, rb1, rb2};
                    if (index >= 0 && index < rbs.length) {
                        // Selecting a different button changes the group's checked id; any
                        // registered change listener then handles the description and scroll.
                        rbs[index].setChecked(true);
                        mSnappedTime = System.currentTimeMillis();
                        closestIndex = -1;
                    }
                }
            }
        }
    }

    /**
     * Every constructor calls init, so snapping works whether the view is created in code or
     * inflated from XML.
     */
    public WatchFaceScrollView(Context context) {
        super(context);
        init();
    }

    public WatchFaceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WatchFaceScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public WatchFaceScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
}
