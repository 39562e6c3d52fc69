/*
 * Checks when WeatherReader.keepAlive starts a weather request: a cool-down without data, a cap on
 * forced requests that changes after a failed result, every fifth call for old data, a wait after
 * the fix moves, and clearing a request that never finishes. Each request made adds a timestamp to
 * mRequestTimeStamps, which the tests count.
 */
package fi.gallaren.watchercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fi.gallaren.watcherwear.Host;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** keepAlive's rules. The main looper is not run, so no request completes. */
@RunWith(RobolectricTestRunner.class)
public class WeatherReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    WeatherReader reader;
    Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.startWeb(tmp.getRoot());
        host.setLocation(60.17, 24.94);
        // These counters are static and would carry over between tests; mRequestSkipper is
        // private, so it is reset by reflection.
        WeatherReader.mRequestingCount = 0;
        ReflectionHelpers.setStaticField(WeatherReader.class, "mRequestSkipper", 0);
        reader = new WeatherReader(host.app, null);
    }

    int requests() {
        return reader.mRequestTimeStamps.size();
    }

    /** The previous request has completed; minutes pass; keepAlive runs. */
    void keepAlive(boolean forced, int minutesLater) {
        // Clearing mRequesting lets each call start as if the previous request had finished.
        WeatherReader.mRequesting = false;
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutesLater));
        reader.keepAlive(forced);
    }

    @Test
    public void noDataRequestsThenCoolsDownForTwoMinutesUnlessForced() {
        keepAlive(false, 0);
        assertEquals(1, requests());
        // One minute after a request an unforced call makes none; a forced call at that moment
        // does, and three minutes later an unforced call makes one again.
        keepAlive(false, 1);
        assertEquals(1, requests());
        keepAlive(true, 0);
        assertEquals(2, requests());
        keepAlive(false, 3);
        assertEquals(3, requests());
    }

    @Test
    public void forcedRequestsAreCappedPer12HoursAndDoubledAfterAFailure() {
        // With a successful last result, eight forced calls three minutes apart make only five
        // requests; after a broken result eight more bring the total to nine.
        reader.mLatestRequest.mResult = WeatherReader.ResultType.OK;
        for (int i = 0; i < 8; i++) {
            keepAlive(true, 3);
        }
        assertEquals(5, requests());

        reader.mLatestRequest.mResult = WeatherReader.ResultType.FAILED_BROKEN;
        for (int i = 0; i < 8; i++) {
            keepAlive(true, 3);
        }
        assertEquals(9, requests());
    }

    @Test
    public void oldDataIsRequestedOnlyEveryFifthCall() throws Exception {
        long now = System.currentTimeMillis();
        // Thirteen-hour-old data for the current location: the first of five calls requests, the
        // next four do not, and the sixth requests again.
        reader.mLatestRequest.mUpdateTime = now - 13 * 3600 * 1000L;
        reader.mLatestRequest.mWeatherHours = new JSONObject();
        reader.mLatestRequest.mLocation = reader.mLocationReader.getLocation();
        for (int i = 0; i < 5; i++) {
            keepAlive(false, 3);
        }
        assertEquals(1, requests());
        keepAlive(false, 3);
        assertEquals(2, requests());
    }

    @Test
    public void aFixMovedOverFiveKilometresIsRequestedOnceSettledAlsoSouthOfTheEquator() throws Exception {
        host.setLocation(-33.87, 151.21);
        // Rebuilt after the fix south of the equator is set; with fresh data, no request comes ten
        // minutes later and one comes after sixteen.
        reader = new WeatherReader(host.app, null);
        reader.mLatestRequest.mUpdateTime = System.currentTimeMillis();
        reader.mLatestRequest.mWeatherHours = new JSONObject();
        keepAlive(false, 10);
        assertEquals(0, requests());
        keepAlive(false, 6);
        assertEquals(1, requests());
    }

    @Test
    public void aStalledRequestIsClearedAfterTenCalls() {
        // With the flag still set and no time passing, ten calls make no request; the eleventh
        // makes one though the flag was never cleared.
        WeatherReader.mRequesting = true;
        for (int i = 0; i < 10; i++) {
            reader.keepAlive(false);
        }
        assertTrue(WeatherReader.mRequesting);
        assertEquals(0, requests());
        reader.keepAlive(false);
        assertEquals(1, requests());
    }
}
