/*
 * Puts a small translucent, non-focusable window in the middle of the screen and turns touches on
 * it into gestures for a listener. The constructor builds an InterceptView and adds it through the
 * WindowManager. It routes the view's touch events to onTouch, which feeds them to a
 * GestureDetectorCompat whose callbacks are this object's own overrides. A long press hides the
 * window and tells the listener to leave interactive mode, a fling asks the listener for the next
 * view, and scrolls are only logged.
 */
package fi.gallaren.watcherwear;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.PixelFormat;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import fi.gallaren.watchercommon.Log;

public class OverlayView extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    Button mButton;
    fi.gallaren.watchercommon.ViewListener mListener;
    ViewGroup mView;

    public OverlayView(Context context, fi.gallaren.watchercommon.ViewListener listener) {

        mListener = listener;

        // The detector calls back into this object, so the gesture overrides below receive
        // whatever onTouch feeds it.
        mDetector = new GestureDetectorCompat(context, this);

        mView = new InterceptView(context);
        mView.setOnTouchListener(this);
        // With WRAP_CONTENT sizing, these minimums give the otherwise empty view a 160 by 160
        // pixel touch area.
        mView.setMinimumWidth(160);
        mView.setMinimumHeight(160);

        // Configure layout
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        params.gravity = Gravity.CENTER;

        // Add the view to the view hierarchy
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The window exists from here on; setVisible only toggles the view's visibility.
        wm.addView(mView, params);

        mView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Log.d("UI", "visible " + visibility);
            }
        });
    }

    public void setVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden view takes no space in its wrap-content
        // window.
        mView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d("HUD", "View:" + v.toString() + " onTouchEvent: " + event.toString());
        // Every event goes to the detector first; returning false leaves the event unconsumed by
        // this listener.
        mDetector.onTouchEvent(event);
        if (mListener != null && event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_DOWN) {
        }
        return false;
    }

    private GestureDetectorCompat mDetector;

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d("HUD", "onLongPress: " + e.toString());
        // Once hidden, the view receives no touches until setVisible(true) is called.
        setVisible(false);
        if (mListener != null) {
            mListener.onSetInteractiveMode(false);
        }
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.d("HUD", "onScroll: " + e1.toString() + e2.toString());
        return true;
    }


    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d("HUD", "onFling: " + e1.toString() + e2.toString());
        if (mListener != null) {
            // A fling in any direction and at any speed counts; velocity and distance are not
            // checked.
            mListener.onRequestViewChange();
        }
        return true;
    }


    /**
     * Adds no behaviour of its own; GestureOverlayView serves only as the touch surface.
     */
    public class InterceptView extends GestureOverlayView {
        public InterceptView(Context context) {
            super(context);
        }
    }
}
