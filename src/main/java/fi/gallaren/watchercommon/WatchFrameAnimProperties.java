/*
 * Holds the per-frame animation state of the face. The caller sets viewMode, ambientMode and
 * lowBitMode, and for the radii and hand alphas the value they should move toward, then calls
 * update(). When the view mode changes, each AnimValueFloat begins from its previous target and
 * moves toward the new value over 200 ms, measured from viewChangedTime. Leaving ambient mode
 * starts a separate 200 ms ramp from ambientEndedTime, which drives the second hand and the
 * low-bit fade.
 */
package fi.gallaren.watchercommon;

public class WatchFrameAnimProperties {
    class AnimValueFloat {
        float begin;
        float target;
        /**
         * The new animation begins from the old target rather than from the value currently shown.
         */
        void reset(float t) {
            begin = target;
            target = t;
        }
        float animate(float a) {
            return MathUtils.lerp(begin, target, a);
        }
    }

    //Update state
    public boolean animating = false;
    public boolean ambientMode;
    public boolean lowBitMode;
    private boolean previousAmbientMode;
    private int previousViewMode = -1;
    public int viewMode = -1;
    private boolean isLowBitMode;

    public long ambientEndedTime;
    public long viewChangedTime;
    public long viewDuration;

    private AnimValueFloat hourRadiusAnim = new AnimValueFloat();
    private AnimValueFloat minRadiusAnim = new AnimValueFloat();
    private AnimValueFloat hourHandAlphaAnim = new AnimValueFloat();
    private AnimValueFloat minuteHandAlphaAnim = new AnimValueFloat();
    private AnimValueFloat secondHandAlphaAnim = new AnimValueFloat();

    //Animation state
    public float hourRadius = 0.0f;
    public float minRadius = 0.0f;
    public float animAlpha = 0.0f;
    public float ambientAnimAlpha = 0.0f;
    public float lowBitAmbientAnimAlpha = 0.0f;
    public float quickAnimAlpha = 0.0f;
    public float hourHandAlpha = 0.0f;
    public float minuteHandAlpha = 0.0f;
    public float secondHandAlpha = 0.0f;
    public int textAlpha = 0;


    public void update() {
        long currentTime = System.currentTimeMillis();

        // Both view-mode fields start at -1, so the first update() does not count as a view change
        // unless viewMode was set beforehand.
        if (viewMode != previousViewMode) {
            viewChangedTime = currentTime;
            hourRadiusAnim.reset(hourRadius);
            minRadiusAnim.reset(minRadius);
            hourHandAlphaAnim.reset(hourHandAlpha);
            minuteHandAlphaAnim.reset(minuteHandAlpha);
            secondHandAlphaAnim.reset(secondHandAlpha);
        }
        if (ambientMode != previousAmbientMode) {
            if (!ambientMode) {
                secondHandAlphaAnim.reset(secondHandAlpha);
                ambientEndedTime = currentTime;
            } else {
                // On entering ambient mode the second hand is sent toward 0, and the low-bit flag
                // is fixed until ambient mode is entered again.
                secondHandAlphaAnim.reset(0);
                if (lowBitMode) {
                    isLowBitMode = true;
                } else {
                    isLowBitMode = false;
                }
            }
        }
        previousAmbientMode = ambientMode;
        previousViewMode = viewMode;

        viewDuration = currentTime - viewChangedTime;
        final float animDuration = 200.0f;
        // For example, 50 ms after a view change a is 0.25 and textAlpha becomes 63; from 200 ms
        // on, a stays at 1.
        float a = viewDuration/animDuration;
        a = Math.min(Math.max(a, 0.0f), 1.0f);
        animAlpha = a;

        minuteHandAlpha = minuteHandAlphaAnim.animate(a);
        hourHandAlpha = hourHandAlphaAnim.animate(a);

        // Until ambient mode first ends, ambientEndedTime is 0, so this value is clamped to 1 at
        // once.
        ambientAnimAlpha = (currentTime - ambientEndedTime)/animDuration;
        ambientAnimAlpha = Math.min(ambientAnimAlpha, 1);
        if (isLowBitMode)
            lowBitAmbientAnimAlpha = ambientAnimAlpha;
        else
            lowBitAmbientAnimAlpha = 1;

        // The second hand fades in only as both ramps, view change and leaving ambient, move
        // forward.
        secondHandAlpha = secondHandAlphaAnim.animate(ambientAnimAlpha*a);

        //Quick anim
        a = MathUtils.lerp(0.8f, 1, a);
        quickAnimAlpha = a;

        hourRadius = hourRadiusAnim.animate(a);
        minRadius = minRadiusAnim.animate(a);

        textAlpha = (int) (255 * animAlpha);

        // Stays true until both ramps have reached 1, so callers can keep redrawing until then.
        animating = animAlpha < 1.0f
                || ambientAnimAlpha < 1.0f;
    }
}
