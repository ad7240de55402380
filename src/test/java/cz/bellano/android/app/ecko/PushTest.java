/*
 * Feeds push messages straight into FcmMessagingService.onMessageReceived and inspects what the
 * notification manager then holds. A message with a newsId yields one notification with the title
 * "e-cko" and either the message or a default text. Its content intent opens MainActivity on that
 * article. A message without a newsId posts nothing.
 */
package cz.bellano.android.app.ecko;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import cz.bellano.android.app.ecko.services.FcmMessagingService;
import cz.bellano.android.app.ecko.ui.article.ArticleFragment;
import cz.bellano.android.app.ecko.ui.main.MainActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A push message about an article becomes a notification that opens the article. */
public class PushTest extends EckoTestCase {

    private static List<Notification> receive(Map<String, String> data) {
        Robolectric.buildService(FcmMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("ecko", data, new RemoteMessage.Notification("body")));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Lists every notification posted so far, not only the latest.
        return shadowOf(manager).getAllNotifications();
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void aNewsIdPostsANotificationThatOpensItsArticle() throws Exception {
        List<Notification> posted = receive(Map.of("newsId", "101", "message", "Nová tramvajová linka"));
        assertEquals(1, posted.size());
        assertEquals("e-cko", text(posted.get(0), Notification.EXTRA_TITLE));
        assertEquals("Nová tramvajová linka", text(posted.get(0), Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // Building MainActivity from the notification's saved intent must show the article it
        // names, 101.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(posted.get(0).contentIntent).getSavedIntent()).setup().get();
        waitFor(() -> shown(activity) instanceof ArticleFragment && shown(activity).getView() != null);
        assertEquals("Nová tramvajová linka spojí nádraží s nemocnicí", text(shown(activity).getView(), R.id.tv_title));
    }

    @Test
    public void aNewsIdInCustomWithoutMessageSaysNewMessage() {
        // The id can also sit in a JSON string under custom, here as a number. Without message,
        // the text falls back to a fixed phrase.
        List<Notification> posted = receive(Map.of("custom", "{\"newsId\": 301}"));
        assertEquals("A new article is out", text(posted.get(0), Notification.EXTRA_TEXT));
    }

    @Test
    public void noNewsIdPostsNothing() {
        // A message alone, with no newsId anywhere, posts no notification.
        assertEquals(0, receive(Map.of("message", "Hello")).size());
    }
}
