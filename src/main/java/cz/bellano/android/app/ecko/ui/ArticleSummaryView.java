/*
 * Builds one compact list row for an article summary. It inflates the articles_list_item layout
 * into itself, fills the title, publication date and tile image, and hides the category title.
 * Every constructor stores the summary and then calls initView, so the row is fully populated on
 * creation. A click handler can recover the shown article through getArticleSummary. A separate
 * helper configures an OkHttp builder for TLS 1.2 on older Android versions.
 */
package cz.bellano.android.app.ecko.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.bellano.android.app.ecko.R;
import cz.bellano.android.app.ecko.data.model.ArticleSummary;
import cz.bellano.android.app.ecko.util.ExternalFontSetter;
import cz.bellano.android.app.ecko.util.Tls12SocketFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import timber.log.Timber;

public class ArticleSummaryView extends LinearLayout
{
    /**
     * Formats as two-digit day, two-digit month and four-digit year separated by dots. The
     * instance is static and SimpleDateFormat holds mutable state, so it must be used from one
     * thread at a time, such as the UI thread.
     */
    public static final SimpleDateFormat serverDateFormatter = new SimpleDateFormat("dd.MM.yyyy");
    private ArticleSummary articleSummary;

    public ArticleSummary getArticleSummary()
    {
        return articleSummary;
    }

    public ArticleSummaryView(Context context, ArticleSummary articleSummary)
    {
        super(context);
        this.articleSummary = articleSummary;
        initView(articleSummary);
    }

    public ArticleSummaryView(Context context, AttributeSet attrs, ArticleSummary articleSummary)
    {
        super(context, attrs);
        this.articleSummary = articleSummary;
        initView(articleSummary);
    }

    public ArticleSummaryView(Context context, AttributeSet attrs, int defStyleAttr, ArticleSummary articleSummary)
    {
        super(context, attrs, defStyleAttr);
        this.articleSummary = articleSummary;
        initView(articleSummary);
    }

    public ArticleSummaryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, ArticleSummary articleSummary)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.articleSummary = articleSummary;
        initView(articleSummary);
    }

    private void initView(ArticleSummary articleSummary)
    {
        // Passing this as root attaches the inflated children to this LinearLayout, so v is this
        // view and the lookups below search those children.
        View v = inflate(getContext(), R.layout.articles_list_item, this);
        TextView tvCategoryTitle = v.findViewById(R.id.tv_category_title);
        tvCategoryTitle.setVisibility(GONE);

        TextView tvTitle = v.findViewById(R.id.tv_title);
        tvTitle.setText(articleSummary.getTitle());
        ExternalFontSetter.setMediumFont(getContext(), tvTitle);

        TextView tvPublishedAt = v.findViewById(R.id.tv_published_at);
        // A summary without a publication date hides the date field instead of leaving an empty
        // line.
        if (articleSummary.getPublishedAt() != null)
        {
            tvPublishedAt.setText(serverDateFormatter.format(articleSummary.getPublishedAt()));
            ExternalFontSetter.setRegularFont(getContext(), tvPublishedAt);
        }
        else
        {
            tvPublishedAt.setVisibility(GONE);
        }

        ImageView ivTile = v.findViewById(R.id.iv_tile);

        // Picasso loads asynchronously; the splash logo shows while loading and also stays when
        // the image cannot be loaded.
        Picasso.get().load(articleSummary.getImage())
                .placeholder(R.drawable.img_splash_logo)
                .error(R.drawable.img_splash_logo)
                .into(ivTile);
    }

    /**
     * Enables TLS v1.2 when creating SSLSockets on API levels 19 to 21.
     */
    private OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client)
    {
        // Applies from KitKat (API 19) up to but excluding Lollipop MR1 (API 22), so only API 19
        // to 21; any other version gets the builder back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            try
            {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                // Wraps the socket factory of the TLSv1.2 context so the sockets it creates can
                // negotiate TLS 1.2 on these versions.
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // The allowed specs are a modern spec limited to TLS 1.2, the broader compatible
                // TLS spec, and cleartext for plain http URLs.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            }
            catch (Exception exc)
            {
                // A setup failure is only logged and the builder is returned, possibly already
                // carrying the new socket factory if the failure came after it was set.
                Timber.e(exc);
            }
        }

        return client;
    }
}
