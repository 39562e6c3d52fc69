/*
 * Checks that IpLocation reports latitude -1 before any answer, reads a location from either
 * latitude/longitude or lat/lon keys, and keeps its last location when an answer is empty.
 */
package fi.gallaren.watchercommon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpLocationTest {

    @Test
    public void eitherKeyPairGivesTheLocationAndABadAnswerKeepsIt() {
        IpLocation ip = new IpLocation();
        assertEquals(-1, ip.getLocation().getLatitude(), 0);

        ip.onRequestFinished("{\"latitude\":60.5,\"longitude\":24.5}");
        assertEquals(60.5, ip.getLocation().getLatitude(), 0);
        ip.onRequestFinished("{\"lat\":65.0,\"lon\":25.5}");
        assertEquals(25.5, ip.getLocation().getLongitude(), 0);
        ip.onRequestFinished("");
        assertEquals(65.0, ip.getLocation().getLatitude(), 0);
    }
}
