/*
 * Checks Console's listeners: one added twice is still called once per line, each call passes the
 * whole log joined by newlines, and a line over 100 characters is kept as its first 100.
 */
package fi.gallaren.watchercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

    @Test
    public void aListenerAddedTwiceGetsTheWholeLogOnceWithLongLinesCut() {
        List<String> received = new ArrayList<>();
        Console.ConsoleListener listener = received::add;
        Console.addListener(listener);
        Console.addListener(listener);
        // A zeroed 150-character array with every character replaced by 'x'.
        String longLine = new String(new char[150]).replace('\0', 'x');

        Console.addLine("first");
        Console.addLine(longLine);

        assertEquals(2, received.size());
        String log = received.get(1);
        assertTrue(log.contains(" : first\n"));
        assertTrue(log.endsWith(" : " + longLine.substring(0, 100)));
    }
}
