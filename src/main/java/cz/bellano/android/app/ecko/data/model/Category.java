/*
 * A category of an article, fixed once in the constructor. It is Serializable so that article
 * summaries holding it can be serialized.
 */
package cz.bellano.android.app.ecko.data.model;

import java.io.Serializable;

public class Category implements Serializable {
    private String title;
    private String id;
    private String slug;

    public Category(String title, String id, String slug) {
        this.title = title;
        this.id = id;
        this.slug = slug;
    }

    public String getTitle() {
        return title;
    }

    public String getSlug() {
        return slug;
    }
}
