/*
 * Adapts a list of article summaries to list rows. Featured items get their own layout with only a
 * title and an image, while ordinary items also show a publish date and, on an item flagged as
 * first, a category header. Each row loads its image through Picasso and forwards clicks, together
 * with its item, to the listener passed to the constructor.
 */
package cz.bellano.android.app.ecko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.bellano.android.app.ecko.R;
import cz.bellano.android.app.ecko.data.model.ArticleSummary;
import cz.bellano.android.app.ecko.util.ExternalFontSetter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ArticlesListAdapter extends BaseAdapter {

    protected Context context;
    protected List<ArticleSummary> items = new ArrayList<>();
    private OnClickListener listener;
    public static final SimpleDateFormat serverDateFormatter = new SimpleDateFormat("dd.MM.yyyy");

    public interface OnClickListener {
        void onClick(View view, ArticleSummary item);
    }

    public ArticlesListAdapter(Context context, List<ArticleSummary> items, OnClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // A position at or beyond the end gives null instead of throwing.
        if (i >= items.size()) return null;
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call; the recycled view argument is not reused, so each
        // row is built from scratch.
        ArticleSummary item = items.get(position);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;

        if (item.isFeatured()){
            rowView = inflater.inflate(R.layout.featured_articles_list_item, null);
        }
        else{
            rowView = inflater.inflate(R.layout.articles_list_item, null);
        }

        if (!item.isFeatured()) {
            // Category
            TextView tvCat = rowView.findViewById(R.id.tv_category_title);

            // Only an item flagged as first shows the category title. On the others the header is
            // set to GONE so that it takes no space, and a header appears only where a flagged
            // item starts.
            if (item.isFirst()) {
                tvCat.setText(item.getCategory().getTitle());
                
                ExternalFontSetter.setBoldFont(context, tvCat);
            } else {
                tvCat.setVisibility(View.GONE);
            }
            TextView tvPublished = rowView.findViewById(R.id.tv_published_at);

            tvPublished.setText(serverDateFormatter.format(item.getPublishedAt()));
            ExternalFontSetter.setRegularFont(context, tvPublished);
        }

        Timber.v("Displaying item (%s): %s, from %s", position, item.getTitle(), items.size());

        TextView tvTitle = rowView.findViewById(R.id.tv_title);
        tvTitle.setText(item.getTitle());
        ExternalFontSetter.setMediumFont(context, tvTitle);

        ImageView ivTile = rowView.findViewById(R.id.iv_tile);
        // The splash logo shows while the image loads, and it stays if the load fails.
        Picasso.get()
                .load(item.getImage())
                .placeholder(R.drawable.img_splash_logo)
                .error(R.drawable.img_splash_logo)
                .into(ivTile);

        // The listener gets the item captured for this row, so it must not be null whenever rows
        // can be clicked.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view, item);
            }
        });

        return rowView;
    }
}
