package cz.bellano.android.app.ecko.ui.navigation;

import cz.bellano.android.app.ecko.data.model.Article;

/**
 * Navigation between the app's screens, implemented by the activity that holds them.
 */
public interface NavigationCallbacks {
    void openMain();

    void openByTag(String tag);

    void openArticle(Article article);

    void openLeftMainMenuDrawerMenu();
}
