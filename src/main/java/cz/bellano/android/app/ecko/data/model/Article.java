/*
 * Adds the full article body, a published flag, tags, gallery entries and recommended summaries to
 * an article summary. The three lists start empty rather than null, and their getters hand out
 * those same lists, so callers fill or read them in place.
 */
package cz.bellano.android.app.ecko.data.model;

import java.util.ArrayList;
import java.util.List;

public class Article extends ArticleSummary {
    private String content;
    private boolean published;
    private List<String> tags = new ArrayList<>();
    private List<String> gallery = new ArrayList<>();
    private List<ArticleSummary> recommendedArticles = new ArrayList<>();

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<String> getGallery() {
        return gallery;
    }

    public List<ArticleSummary> getRecommendedArticles() {
        return recommendedArticles;
    }
}
