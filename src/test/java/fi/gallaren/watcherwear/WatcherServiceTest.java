package fi.gallaren.watcherwear;

import static org.junit.Assert.assertEquals;

import fi.gallaren.watchercommon.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatcherServiceTest {

    @Test
    public void connectingPushesTheSettings() {
        new Settings(RuntimeEnvironment.getApplication()).setInt("ClockType", 2);
        Host host = new Host();
        host.service(WatcherService.class.getName());
        host.settle();

        assertEquals(2, host.pushed.get("/settings").getInt("ClockType"));
    }
}
