/*
 * Supplies ViewPager guide pages, one per image resource in imageIds, and loads each image through
 * Glide. Views are inflated once per position and kept in viewCache. A page scrolled away and back
 * gets its original view re-added instead of a new inflation, though its image is requested again
 * each time.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenvera.gspathfinder.R;

public class GuidePagerAdapter extends PagerAdapter {

    public LayoutInflater inflater;
    public int[] imageIds;
    public Context context;
    /**
     * Holds one page view per position for the adapter's lifetime. Entries are never removed, so
     * every page that has been shown stays in memory.
     */
    public SparseArray<View> viewCache = new SparseArray<>();

    public GuidePagerAdapter(Context context, int[] imgs) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageIds = imgs;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    @Override
    public int getCount() {
        return imageIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v;

        // On the first visit to a position the view is inflated, loaded, attached and cached.
        if (viewCache.get(position) == null) {
            v = inflater.inflate(R.layout.guide_pager_item, container, false);

            ImageView flag = v.findViewById(R.id.flag);
            RequestBuilder<Drawable> request = Glide.with(context).load(imageIds[position]);
            // The full disk cache is kept but the memory cache is skipped, so each revisit decodes
            // the resource again from disk instead of holding bitmaps in memory. dontTransform
            // applies no crop or fit transformation, and dontAnimate avoids a fade when a page
            // reloads.
            request.apply(new RequestOptions().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).dontTransform());
            request.into(flag);

            ((ViewPager) container).addView(v);
            viewCache.put(position, v);
        } else {
            // Reusing a view depends on destroyItem having removed it from the container first. A view can
            // have only one parent, and addView throws if it still has one.
            v = viewCache.get(position);
            ImageView flag = v.findViewById(R.id.flag);
            // The reused ImageView gets a fresh request with identical options, which replaces any
            // load still bound to it.
            RequestBuilder<Drawable> request = Glide.with(context).load(imageIds[position]);
            request.apply(new RequestOptions().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).dontTransform());
            request.into(flag);

            ((ViewPager) container).addView(v);
        }

        // The returned view is the key that isViewFromObject compares against and that destroyItem
        // later removes.
        return v;
    }
}
