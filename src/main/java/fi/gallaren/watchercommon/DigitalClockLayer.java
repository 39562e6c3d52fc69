/*
 * Draws a digital clock as a watch-face layer. The hour is drawn in bold on the left half and the
 * minutes in a light font on the right half, so they meet at the horizontal centre just above
 * mid-height. In 12-hour mode it shrinks the digits and adds an AM/PM marker near the right edge.
 * When frameProperties.ve.moreInfo is set it also draws an upper-cased date line near the top.
 * Every paint and layout is rebuilt on each onDraw call, and each block saves and restores the
 * canvas so its translations don't carry into the next block.
 */
package fi.gallaren.watchercommon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.text.SimpleDateFormat;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class DigitalClockLayer extends WatcherLayer {

	Typeface mFont = Typeface.create("sans-serif-light", Typeface.NORMAL);

	Typeface mFontBold = Typeface.create("sans-serif",Typeface.BOLD );

	Typeface mFontDate = Typeface.create("sans-serif",Typeface.NORMAL);


	@Override
	public void onDraw(Canvas canvas, Rect bounds, WatchFrameProperties frameProperties) {
		// textSizeScale affects only the digits and the AM/PM marker. The date uses
		// frameProperties.scale directly, so it keeps its size in 12-hour mode. Example: scale 1.0
		// gives 90 px digits in 24-hour mode and 81 px in 12-hour mode.
		float textSizeScale = frameProperties.scale;

		// Clock type 2 is the 12 hour clock, 1 the 24 hour clock
		if ( mSettings.getInt("ClockType", Defs.Clock.CLOCK_24H) == Defs.Clock.CLOCK_12H )
			textSizeScale *= 0.9f;

		TextPaint textpaint = new TextPaint();
		textpaint.setARGB(255,255,255,255);
		textpaint.setAlpha(frameProperties.textAlpha);
		textpaint.setTypeface(mFontBold);
		textpaint.setAntiAlias(true);//false removes smooth letter edges
		textpaint.setTextSize(90*textSizeScale);

		// The copy keeps colour, alpha, size and anti-aliasing, so the minutes match the hour's
		// size and only the typeface differs.
		TextPaint textpaint2 = new TextPaint(textpaint);
		textpaint2.setTypeface(mFont);

		String timeHour = "";
		String timeMin  = "";
		String ampm = "";
		if ( mSettings.getInt("ClockType", Defs.Clock.CLOCK_24H ) == Defs.Clock.CLOCK_12H ) {
			// "h" gives 1 to 12 without a leading zero, while "H" below gives 0 to 23; both format
			// in the default time zone.
			SimpleDateFormat dfTime = new SimpleDateFormat("h");
			timeHour = dfTime.format( frameProperties.currentTimeUtc );

			DateTimeFormatter formatAMPM = new DateTimeFormatterBuilder()
					.appendHalfdayOfDayText()
					.toFormatter();
			DateTime time = new DateTime( frameProperties.currentTimeUtc);
			ampm = time.toString(formatAMPM);
		} else {
			SimpleDateFormat dfTime = new SimpleDateFormat("H");
			timeHour = dfTime.format( frameProperties.currentTimeUtc );
		}
		SimpleDateFormat dfTime = new SimpleDateFormat("mm");
		timeMin = dfTime.format( frameProperties.currentTimeUtc );

		Rect bbHour = new Rect();
		// The measured glyph height of the hour, not the line height, drives the vertical
		// placement and the 0.14 nudge below.
		textpaint.getTextBounds(timeHour, 0, timeHour.length(), bbHour);

		// Each layout is half the face wide. Opposite alignment pushes the hour against the centre
		// line from the left, and normal alignment starts the minutes at that line.
		StaticLayout textLayout = new StaticLayout(timeHour, textpaint, bounds.width()/2, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false);
		StaticLayout textLayout2= new StaticLayout(timeMin, textpaint2, bounds.width()/2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

		canvas.save();

		// Adjust vertical and horizontal position of the time
		float vertOffset = 0.14f*bbHour.height();
		// Example: a bounds height of 320 and an hour glyph height of 50 put the layouts' top edge
		// at 160 - 50 - 7 = 103 px from the top.
		canvas.translate(0, (bounds.height()/2)-bbHour.height() - vertOffset);

		textLayout.draw(canvas);
		canvas.translate(bounds.width()/2, 0);
		textLayout2.draw(canvas);

		canvas.restore();

		if ( ampm.length() > 0 ) {
			canvas.save();
			TextPaint textpaint3 = new TextPaint(textpaint);
			textpaint3.setTextSize(25*textSizeScale );
			StaticLayout textAMLayout = new StaticLayout(ampm, textpaint3, bounds.width() / 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			Rect bbox = new Rect();
			textpaint3.getTextBounds(ampm, 0, ampm.length(), bbox);

			float rightMargin = bounds.width()*0.2f;
			float vertMargin = 0.24f*bbox.height();
			// Example: a width of 320 gives x = 256, so the marker starts 80% of the way across;
			// with a bbox height of 20 and a face height of 320, y = 160 - 20 + 4.8 = 144.8.
			canvas.translate(bounds.width() - rightMargin, (bounds.height()/2)-bbox.height()+vertMargin);
			textAMLayout.draw(canvas);
			canvas.restore();
		}

		if ( frameProperties.ve.moreInfo ) {
			canvas.save();
			TextPaint tpd = new TextPaint(textpaint);
			tpd.setARGB(255, 255, 255, 255);
			tpd.setAlpha(frameProperties.textAlpha);
			tpd.setTypeface(mFontDate);
			tpd.setTextSize(24 * frameProperties.scale);
			tpd.setAntiAlias(true);//false removes smooth letter edges
			tpd.setTextAlign(Paint.Align.CENTER);

			SimpleDateFormat dfDate = new SimpleDateFormat("E d MMM");
			String timeDate = dfDate.format(frameProperties.currentTimeUtc).toUpperCase();

			StaticLayout textDateLayout = new StaticLayout(timeDate, tpd, bounds.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
			// The centred paint combined with a translation to half the width places the date
			// around the horizontal middle, 70 px scaled by yScale down from the top.
			canvas.translate(bounds.width() * 0.5f, 70 * frameProperties.yScale);
			textDateLayout.draw(canvas);
			canvas.restore();
		}

	}
}
