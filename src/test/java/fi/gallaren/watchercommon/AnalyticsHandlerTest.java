/*
 * Checks that wearable event batches passed to AnalyticsHandler become Flurry events: the display
 * shape, screen-on, a battery state, and the survey and survey-reminder events, each of the last
 * two sent only once. The screen-on count stored in Settings is set before each phase, and the
 * handler's survey steps follow from it.
 */
package fi.gallaren.watchercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;

import fi.gallaren.watcherwear.Host;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wearableBatchesCountGlancesAndAskForEachSurveyOnce() throws Exception {
        Host host = new Host();
        // Points the code's web addresses at a local service over an empty temporary folder.
        host.startWeb(tmp.getRoot());
        Settings settings = new Settings(host.app);
        settings.setInt(Settings.SCREEN_ON_TAG, 3999);
        new Notificator(host.app);
        AnalyticsHandler analytics = new AnalyticsHandler();
        analytics.setContext(host.app);
        // FlurryAgent.EVENTS and mDisplayStr are static, so both are cleared here; otherwise
        // counts and the display event would carry over from earlier tests.
        FlurryAgent.EVENTS.clear();
        AnalyticsHandler.mDisplayStr = null;

        analytics.parseWearableEvents("{\"screenOn\":2,\"view\":2,\"battery\":73}".getBytes());
        analytics.parseWearableEvents("{\"screenOn\":1,\"view\":2,\"battery\":50,\"display\":\"round\"}".getBytes());
        // The second batch carries a display field, and its value is sent as an event of its own.
        assertTrue(FlurryAgent.EVENTS.contains("round"));
        assertTrue(FlurryAgent.EVENTS.contains("Screen on"));
        assertTrue(FlurryAgent.EVENTS.stream().anyMatch(e -> e.startsWith("State") && e.contains("Battery=70")));
        assertEquals(1, Collections.frequency(FlurryAgent.EVENTS, "Survey"));
        assertTrue(settings.getBoolean(Settings.SURVEY_1_TAG, false));

        settings.setInt(Settings.SCREEN_ON_TAG, 5500);
        analytics.setContext(host.app);
        // A batch with no battery field gives no reminder; the next one, with battery 10, gives
        // exactly one, and repeating that batch gives no second.
        analytics.parseWearableEvents("{\"screenOn\":1,\"view\":0}".getBytes());
        assertEquals(0, Collections.frequency(FlurryAgent.EVENTS, "Survey reminder"));
        analytics.parseWearableEvents("{\"screenOn\":1,\"view\":0,\"battery\":10}".getBytes());
        assertEquals(1, Collections.frequency(FlurryAgent.EVENTS, "Survey reminder"));
        analytics.parseWearableEvents("{\"screenOn\":1,\"view\":0,\"battery\":10}".getBytes());
        assertEquals(1, Collections.frequency(FlurryAgent.EVENTS, "Survey reminder"));
        assertEquals(1, Collections.frequency(FlurryAgent.EVENTS, "Survey"));
    }
}
