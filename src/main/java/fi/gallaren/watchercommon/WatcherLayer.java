/*
 * Base for the face's drawing layers. init stores the context, paint, shared bitmaps and a
 * Settings, which subclasses use when they override the empty onDraw, so init must come first.
 */
package fi.gallaren.watchercommon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class WatcherLayer {
    protected Context mContext;
    protected Settings mSettings;
    protected SharedBitmaps mBitmaps;
    protected Paint mPaint;

    public void init(Context context, Paint paint) {
        mContext = context;
        mBitmaps = SharedBitmaps.getInstance();
        mPaint = paint;
        mSettings = new Settings(context);
    }


    public void onDraw(Canvas canvas, Rect bounds, WatchFrameProperties frameProperties) {

    }
}
