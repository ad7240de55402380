/*
 * Pager adapter for an image gallery: each page inflates a gallery_item layout, loads the image
 * URL at its position through Picasso and adds itself to the pager's container. The page view
 * itself serves as the page's key object, which is why isViewFromObject compares by identity and
 * destroyItem casts the object back to a View to remove it.
 */
package cz.bellano.android.app.ecko.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import cz.bellano.android.app.ecko.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryListAdapter extends PagerAdapter {

    private List<String> images = new ArrayList<>();
    private Context context;

    public GalleryListAdapter(List<String> images, Context context) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Passing false inflates the page without attaching it; the view is attached exactly once,
        // by the addView call below.
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.gallery_item, container, false);
        ImageView ivItem = view.findViewById(R.id.iv_item);
        String image = images.get(position);

        Picasso.get()
                .load(image)
                .placeholder(R.drawable.img_splash_logo)
                .error(R.drawable.img_splash_logo)
                .into(ivItem);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        private ImageView item;

        public ViewHolder(View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.iv_item);
        }
    }
}
