package cz.bellano.android.app.ecko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cz.bellano.android.app.ecko.data.model.ArticleSummary;
import cz.bellano.android.app.ecko.ui.main.MainActivity;

import org.junit.Test;

public class MainScreenTest extends EckoTestCase {

    @Test
    public void startShowsEveryCategoryInOrder() throws Exception {
        MainActivity activity = startApp();
        assertNotNull(Ecko.getInstance());
        assertEquals(7 - 1, rows(activity));
        ArticleSummary first = (ArticleSummary) articles(activity).getAdapter().getItem(0);
        assertTrue(first.isFeatured());
    }
}
