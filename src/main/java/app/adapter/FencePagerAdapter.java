/*
 * Supplies ViewPager pages, one per drawable id in imageIds. Each page is a freshly inflated
 * fence_pager_item showing that image. Pages are added to the pager when instantiated and removed
 * when destroyed, and every created view is recorded in viewCache by position.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvera.gspathfinder.R;

public class FencePagerAdapter extends PagerAdapter {

    public LayoutInflater inflater;
    /**
     * The page count equals this array's length. The caller owns the array and must not shrink it
     * while pages are shown.
     */
    public int[] imageIds;
    public SparseArray<View> viewCache = new SparseArray<>();

    public FencePagerAdapter(Context context, int[] imgs) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageIds = imgs;
    }

    /**
     * The cast requires each page root returned by instantiateItem to be a RelativeLayout.
     */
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
        // Pages are matched by identity, because instantiateItem returns the page view itself as
        // the key.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = inflater.inflate(R.layout.fence_pager_item, container, false);

        ImageView flag = v.findViewById(R.id.flag);
        flag.setImageResource(imageIds[position]);
        // The drawable at index 2 must be an AnimationDrawable, or this cast throws. Starting it
        // here makes the third page animate as soon as it is built.
        if (position == 2) {
            ((AnimationDrawable) flag.getDrawable()).start();
        }

        ((ViewPager) container).addView(v);
        viewCache.put(position, v);

        return v;
    }
}
