/*
 * Stand-in for the Wear watch-face library's CanvasWatchFaceService (the Wear host is not on these
 * machines): invalidate() draws one frame, on the main looper, into the canvas of the
 * SurfaceHolder that the host passed to onCreate.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {
    /** One frame at 60 frames a second. */
    private static final long FRAME_MS = 16;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WatchFaceService.Engine {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private SurfaceHolder mHolder;
        private boolean mDrawPending = false;

        private final Runnable mDrawFrame = new Runnable() {
            @Override
            public void run() {
                mDrawPending = false;
                Canvas canvas = mHolder.lockCanvas();
                if (canvas != null) {
                    try {
                        onDraw(canvas, mHolder.getSurfaceFrame());
                    } finally {
                        mHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
        }

        @Override
        public void onDestroy() {
            mHandler.removeCallbacks(mDrawFrame);
            mHolder = null;
            super.onDestroy();
        }

        public void invalidate() {
            if (mHolder != null && !mDrawPending) {
                mDrawPending = true;
                mHandler.postDelayed(mDrawFrame, FRAME_MS);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
