/*
 * Holds what an article list entry needs: id, title, type, preview text, image, publish date,
 * category, recommended article ids, and featured and first flags. It is Serializable, so the
 * Category it refers to must be Serializable too, which it is.
 */
package cz.bellano.android.app.ecko.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArticleSummary implements Serializable {
    private String id;
    private String title;
    private String type;
    private String preview;
    private String image;
    /**
     * The getter returns this same Date object, so changing the returned value changes the
     * summary.
     */
    private Date publishedAt;
    private Category category;
    /**
     * Starts empty and is never replaced, because there is no setter; callers add ids through the
     * list the getter returns.
     */
    private List<String> recommendedArticlesIds = new ArrayList<>();
    private boolean featured;
    private boolean first;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Date getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(Date publishedAt) {
        this.publishedAt = publishedAt;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public List<String> getRecommendedArticlesIds() {
        return recommendedArticlesIds;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}
