/*
 * Holds a reference to the ArticlesController singleton, taken once when the object is
 * constructed.
 */
package cz.bellano.android.app.ecko.data;

import cz.bellano.android.app.ecko.network.ArticlesController;

public class NewsDataSource {

    private ArticlesController articlesController;

    public NewsDataSource() {
        articlesController = ArticlesController.getInstance();
    }

}
