package cz.bellano.android.app.ecko;

import android.view.View;
import android.widget.ListView;

import cz.bellano.android.app.ecko.network.Server;
import cz.bellano.android.app.ecko.ui.main.MainActivity;

import java.util.Objects;

import org.junit.Test;

/**
 * The app's start (mvn -q test -Pstart): the backend stand-in on 127.0.0.1, then Ecko and MainActivity
 * under Robolectric as a phone starts them; prints what the main screen shows.
 */
public class EckoStart extends EckoTestCase {

    @Test
    public void start() throws Exception {
        // Returns once the main list has at least one row.
        MainActivity activity = startApp();
        ListView list = articles(activity);
        System.out.println("e-cko " + BuildConfig.VERSION_NAME + " against " + Server.getHostUrl() + ", main screen:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // With no view to reuse, each row is built fresh, including rows off screen.
            View row = list.getAdapter().getView(i, null, list);
            // Hidden category titles and dates come back null and print as blanks.
            System.out.println(String.format("%-16s| %-55s| %s", Objects.toString(text(row, R.id.tv_category_title), ""),
                    text(row, R.id.tv_title), Objects.toString(text(row, R.id.tv_published_at), "")));
        }
    }
}
