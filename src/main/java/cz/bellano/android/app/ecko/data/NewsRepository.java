/*
 * Singleton wrapper around a NewsDataSource; the first getInstance call fixes the data source, and
 * later calls ignore their argument without any synchronization.
 */
package cz.bellano.android.app.ecko.data;

public class NewsRepository {
    private static volatile NewsRepository instance;

    private NewsDataSource dataSource;

    // private constructor : singleton access
    private NewsRepository(NewsDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static NewsRepository getInstance(NewsDataSource dataSource) {
        if (instance == null) {
            instance = new NewsRepository(dataSource);
        }
        return instance;
    }
}
