/*
 * Stand-in for the Wear watch-face library's WatchFaceStyle (the Wear host is not on these
 * machines): how the host should show the face; kept, not acted on.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    public final int cardPeekMode;
    public final int backgroundVisibility;
    public final boolean showSystemUiTime;
    public final int hotwordIndicatorGravity;
    public final int statusBarGravity;
    public final boolean acceptsTapEvents;

    private WatchFaceStyle(Builder b) {
        cardPeekMode = b.mCardPeekMode;
        backgroundVisibility = b.mBackgroundVisibility;
        showSystemUiTime = b.mShowSystemUiTime;
        hotwordIndicatorGravity = b.mHotwordIndicatorGravity;
        statusBarGravity = b.mStatusBarGravity;
        acceptsTapEvents = b.mAcceptsTapEvents;
    }

    public static class Builder {
        private int mCardPeekMode;
        private int mBackgroundVisibility;
        private boolean mShowSystemUiTime;
        private int mHotwordIndicatorGravity;
        private int mStatusBarGravity;
        private boolean mAcceptsTapEvents;

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int mode) {
            mCardPeekMode = mode;
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            mBackgroundVisibility = visibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            mShowSystemUiTime = show;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            mHotwordIndicatorGravity = gravity;
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            mStatusBarGravity = gravity;
            return this;
        }

        public Builder setAcceptsTapEvents(boolean accepts) {
            mAcceptsTapEvents = accepts;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
