/*
 * Loads the "blue" theme from its raw JSON resource and checks one value from each of the images,
 * palette, layout and fonts sections; the palette colour is compared with its opaque 0xFF alpha
 * byte kept.
 */
package fi.gallaren.watchercommon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Test
    public void rawResourceFillsEverySectionAndColoursKeepTheirAlpha() {
        Theme theme = new Theme();
        theme.initThemeFromJsonResource(RuntimeEnvironment.getApplication(), "blue");

        assertEquals("watchface", theme.getImages().background);
        assertEquals(0xFF1689AF, theme.getPalette().minutes);
        assertEquals(80.0f, theme.getLayout().hourRadius, 0);
        assertEquals("sans-serif", theme.getFonts().bold);
    }
}
