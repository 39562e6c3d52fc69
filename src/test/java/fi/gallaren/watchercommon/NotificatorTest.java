/*
 * Checks that Notificator posts no survey notification for server answers that are empty, an empty
 * object or survey_enabled false, and that notifyQuestionaire posts notification id 1 with the
 * given title and text.
 */
package fi.gallaren.watchercommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import fi.gallaren.watcherwear.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificatorTest {

    @Test
    public void theSurveyIsPostedOnlyWhenTheServerSaysItIsEnabled() throws Exception {
        Host host = new Host();
        // Serves the code's web addresses from a folder relative to the working directory.
        host.startWeb(new File("stubs/web"));
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        Notificator notificator = new Notificator(host.app);

        notificator.onRequestFinished("");
        notificator.onRequestFinished("{}");
        notificator.onRequestFinished("{\"survey_enabled\":false}");
        assertNull(shadowOf(notifications).getNotification(1));

        notificator.notifyQuestionaire("Survey title", "Survey text");
        // settle runs the main looper, started services and background tasks until all stay quiet,
        // so the notification is posted before it is read.
        host.settle();
        Notification survey = shadowOf(notifications).getNotification(1);
        assertEquals("Survey title", survey.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Survey text", survey.extras.getString(Notification.EXTRA_TEXT));
    }
}
