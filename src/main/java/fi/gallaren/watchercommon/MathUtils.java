/*
 * Linear interpolation: t = 0 gives start, t = 1 gives end, and lerp(0, 10, 0.25) gives 2.5.
 */
package fi.gallaren.watchercommon;

public class MathUtils {

    public static float lerp( float start, float end, float t ) {
        return ( 1-t ) * start + t * end;
    }
}
