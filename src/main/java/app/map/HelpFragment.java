/*
 * Shows a help screen: an expandable list of topics and an overlay that pages through screenshots,
 * with a title and description for each page. Tapping certain child rows sets currentSection,
 * shows the overlay and calls one of the static show*Help methods. Each of those swaps the pager
 * adapter's image list, clears its view cache and fills the text views for one page index. Later
 * swipes re-enter the same method through onPageSelected, chosen by currentSection, so that field
 * links list clicks to pager updates. The pager adapter reports every page as changed, so each
 * notifyDataSetChanged rebuilds all pages from the current image list.
 */
package app.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dialog.AppUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.EmptySignature;
import app.map2.TrackingController;

import com.zenvera.gspathfinder.R;
import com.zenvera.gspathfinder.customview.PinchImageView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;

import me.grantland.widget.AutofitTextView;

/**
 * The views are looked up in onCreateView. The click and page callbacks and the static show
 * methods read these fields, so none of them may run before the view is created.
 */
public class HelpFragment extends Fragment {

    public ExpandableListView expandableList;
    public CirclePageIndicator pageIndicator;
    public ViewPager pager;
    public HelpPagerAdapter pagerAdapter;
    /**
     * Help overlay. A handled child click makes it visible and the close button sets it to GONE.
     */
    public FrameLayout infoContainer;
    public TextView titleText, messageText, infoTitle;

    // Variables
    public int currentSection;


    /**
     * Builds the list adapter and its click routing, then the pager, close button and indicator.
     * The callbacks refer to infoContainer, pagerAdapter and infoTitle, which are assigned further
     * down; this works because the callbacks fire only on user input after this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // View
        View v = inflater.inflate(R.layout.freg_help_map, container, false);
        // Writes this fragment's simple class name into the shared static
        // TrackingController.label, replacing any value another screen set.
        TrackingController.label = HelpFragment.class.getSimpleName();

        // Expandable List View
        expandableList = (ExpandableListView) v.findViewById(R.id.elv_help);

        // Groups
        String[] groupNameStr = getResources().getStringArray(R.array.help_custom_map_group);
        // The order of this array sets group positions: group i pairs with entry i of childTitles
        // below.
        ArrayList<String> groupNames = new ArrayList<String>(Arrays.asList(groupNameStr));

        // Children
        String[] child1 = getResources().getStringArray(R.array.help_custom_map_group_1);
        String[] child2 = getResources().getStringArray(R.array.help_custom_map_group_2);
        String[] child3 = getResources().getStringArray(R.array.help_custom_map_group_3);

        // Exactly three child lists are added, so the group array must have at most three entries.
        // getChildrenCount indexes this list by group position and would throw for a fourth group.
        ArrayList<ArrayList<String>> childTitles = new ArrayList<ArrayList<String>>();
        childTitles.add(new ArrayList<String>(Arrays.asList(child1)));
        childTitles.add(new ArrayList<String>(Arrays.asList(child2)));
        childTitles.add(new ArrayList<String>(Arrays.asList(child3)));

        // Expandable Adapter
        HelpExpandableAdapter expandableAdapter = new HelpExpandableAdapter(getActivity(), groupNames, childTitles, new HelpExpandableAdapter.OnHelpItemClickListener() {

            @Override
            public void onHelpItemClicked(int groupPosition, int childPosition, String title) {

                // Case by list
                currentSection = 5;

                // Child 0 of each group is the description row, so topics start at child 1. Group
                // 1 maps children 1 and 2 to sections 0 (showMobacHelp) and 1
                // (showMaperitiveHelp); group 2 maps them to sections 2 (showAndroidHelp) and 3
                // (showDropboxHelp). Every other click, including any in group 0, only reaches the
                // refresh at the end and leaves the overlay as it was.
                if(groupPosition==1) {
                    if(childPosition==1) {
                        currentSection = 0;
                        infoContainer.setVisibility(View.VISIBLE);
                        // Page 0 is passed because the pager is moved to its first item right
                        // after this branch, so the text matches the image shown.
                        showMobacHelp(HelpFragment.this, 0);
                    }
                    else if(childPosition==2) {
                        currentSection = 1;
                        infoContainer.setVisibility(View.VISIBLE);
                        showMaperitiveHelp(HelpFragment.this, 0);
                    }
                }
                if(groupPosition==2) {
                    if(childPosition==1) {
                        currentSection = 2;
                        infoContainer.setVisibility(View.VISIBLE);
                        showAndroidHelp(HelpFragment.this, 0);
                    }
                    else if(childPosition==2) {
                        currentSection = 3;
                        infoContainer.setVisibility(View.VISIBLE);
                        showDropboxHelp(HelpFragment.this, 0);
                    }

                }
                // getItemPosition returns POSITION_NONE, so this drops every existing page and
                // rebuilds them from the imageIds just set.
                pagerAdapter.notifyDataSetChanged();
                pager.setCurrentItem(0);
            }
        });

        expandableList.setAdapter(expandableAdapter);
        infoContainer = (FrameLayout) v.findViewById(R.id.fr_info);

        pager = (ViewPager) v.findViewById(R.id.pager);

        messageText = (TextView) v.findViewById(R.id.tv_message);
        titleText = (TextView) v.findViewById(R.id.tv_title);

        // Allows scrolling in the text view
        messageText.setMovementMethod(new ScrollingMovementMethod());

        // The adapter starts with no imageIds, so getCount is 0 and the pager stays empty until a
        // topic is chosen.
        pagerAdapter = new HelpPagerAdapter(getActivity());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Reset image content / title / desc
                switch (currentSection){
                    case 0:
                        showMobacHelp(HelpFragment.this, position);
                        break;
                    case 1:
                        showMaperitiveHelp(HelpFragment.this, position);
                        break;
                    case 2:
                        showAndroidHelp(HelpFragment.this, position);
                        break;
                    case 3:
                        showDropboxHelp(HelpFragment.this, position);
                        break;
                    case 4:
                        messageText.setScrollX(0);
                        messageText.setScrollY(0);

                        pagerAdapter.imageIds = new int[]{R.drawable.goodrive_1, R.drawable.goodrive_2, R.drawable.goodrive_3,
                                R.drawable.goodrive_4};
                        pagerAdapter.viewCache.clear();
                        infoTitle.setText(R.string.how_to_add_group_3_4);
                        String googledriveTitle[] = getResources().getStringArray(R.array.googledrive_title);
                        String googledriveDesc[] = getResources().getStringArray(R.array.googledrive_description);
                        titleText.setText(googledriveTitle[position]);
                        messageText.setText(googledriveDesc[position]);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        infoTitle = (TextView) v.findViewById(R.id.info_title);

        ImageButton close = (ImageButton) v.findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Hides the overlay only. currentSection and the pager contents stay as they are
                // until the next handled click replaces them.
                infoContainer.setVisibility(View.GONE);
            }
        });

        pageIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
        pageIndicator.setCentered(true);
        // The gap is given as 15 dp and converted to pixels for the current display.
        pageIndicator.setGapWidth(AppUtils.dpToPx(getActivity(), 15));
        pageIndicator.setFillColor(Color.GRAY);
        // Links the indicator to the pager so its dots follow the pager's pages.
        pageIndicator.setViewPager(pager);

        return v;
    }

    /**
     * Expandable list adapter over group titles and a parallel list of child titles for each
     * group. It builds a fresh row view on each call and attaches a HelpChildClickListener to
     * every child row, so taps reach the listener given at construction.
     */
    public static class HelpExpandableAdapter extends BaseExpandableListAdapter {
        public Context context;
        public ArrayList<String> groupNames = null;
        public ArrayList<ArrayList<String>> childNames = null;
        public LayoutInflater inflater = null;
        /**
         * groupHolder and childHolder are overwritten each time a row is built, so they only hold
         * the holder of the last row built.
         */
        public GroupViewHolder groupHolder = null;
        public ChildViewHolder childHolder = null;
        /**
         * May be null; HelpChildClickListener then ignores taps.
         */
        public final OnHelpItemClickListener listener;

        public HelpExpandableAdapter(Context c, ArrayList<String> groups, ArrayList<ArrayList<String>> list, OnHelpItemClickListener listener) {
            super();
            context = c;
            this.listener = listener;
            inflater = LayoutInflater.from(context);
            this.groupNames = groups;
            this.childNames = list;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Neither index is bounds-checked, so an out-of-range position throws.
            return childNames.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            inflater.inflate(R.layout.item_custom_map, parent, false);
            final String title = childNames.get(groupPosition).get(childPosition);
            View view = null;
            if (childPosition == 0) {
                view = inflater.inflate(R.layout.item_help_custom_disc, parent, false);
            } else {
                view = inflater.inflate(R.layout.item_help_custom_title, parent, false);

            }

            childHolder = new ChildViewHolder(view);

            // Context.getColor(int) requires API level 23 or higher.
            childHolder.container.setBackgroundColor(context.getColor(R.color.white));

            if (childPosition == 0) {
                childHolder.arrowView.setVisibility(View.GONE);
            } else {
                childHolder.arrowView.setImageResource(R.drawable.info_icon);
                childHolder.arrowView.setVisibility(View.VISIBLE);
            }

            // The positions are captured when the row is built. Because rows are rebuilt on every
            // call, they match the row's current place in the list.
            childHolder.container.setOnClickListener(new HelpChildClickListener(this, groupPosition, childPosition, title));

            childHolder.titleText.setText(title);
            childHolder.titleText.setText(title);

            return view;
        }


        @Override
        public int getChildrenCount(int groupPosition) {
            // A null child list counts as zero children. A group position with no list entry at
            // all (3 or more here) still throws.
            if (childNames.get(groupPosition) == null) {
                return 0;
            }
            return childNames.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupNames.get(groupPosition);
        }


        @Override
        public View getGroupView(int groupPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final String title = groupNames.get(groupPosition);
            View view = null;
            view = inflater.inflate(R.layout.item_help_custom_title, parent, false);
            groupHolder = new GroupViewHolder(view);
            groupHolder.titleText.setText(title);
            if (isLastChild) {
                groupHolder.arrowView.setRotation(270);
            } else {
                groupHolder.arrowView.setRotation(90);
            }
            return view;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }


        @Override
        public int getGroupCount() {
            return groupNames.size();
        }

        @Override
        public boolean hasStableIds() {
            // The ids are the positions themselves, so they identify rows only while the lists
            // keep their order.
            return true;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            // Every child is selectable, including the description row at position 0.
            return true;
        }

        public interface OnHelpItemClickListener {
            void onHelpItemClicked(int groupPostion, int childPosition, String title);
        }

        public class GroupViewHolder {
            public final AutofitTextView titleText;
            public final ImageView arrowView;

            /**
             * Both lookups are by id, so any layout used for a group row must contain tv_title and
             * iv_arrow.
             */
            public GroupViewHolder(View view) {
                titleText = (AutofitTextView) view.findViewById(R.id.tv_title);
                arrowView = (ImageView) view.findViewById(R.id.iv_arrow);
            }
        }

        public class ChildViewHolder {
            public final AutofitTextView titleText;
            public final ImageView arrowView;
            public LinearLayout container;

            /**
             * Both child layouts must provide container, tv_title and iv_arrow, because
             * getChildView uses all three on every row.
             */
            public ChildViewHolder(View view) {
                container = (LinearLayout) view.findViewById(R.id.container);
                titleText = (AutofitTextView) view.findViewById(R.id.tv_title);
                arrowView = (ImageView) view.findViewById(R.id.iv_arrow);
            }
        }
    }

    /**
     * Non-static pager adapter that shows one image for each entry of imageIds. The show methods
     * replace imageIds and clear viewCache together, then the pager is notified. Pages are kept in
     * viewCache by position and removed from it when the pager destroys them.
     */
    public class HelpPagerAdapter extends PagerAdapter {

        public Context context;
        public int[] imageIds;
        /**
         * Maps a page position to its inflated view. Every show method clears it when it replaces
         * imageIds.
         */
        public SparseArray<View> viewCache = new SparseArray<>();
        public LayoutInflater inflater;
        /**
         * Holds the view most recently returned by instantiateItem.
         */
        public View currentView;

        public HelpPagerAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {

            View view = (View) object;
            ((ViewPager) container).removeView(view);

            // Dropping the cache entry here means a page that leaves the pager's kept range is
            // inflated again when it comes back.
            viewCache.remove(position);
        }

        @Override
        public int getCount() {
            // imageIds is null until the first topic is shown, which gives an empty pager.
            if (imageIds == null) {
                return 0;
            }
            return imageIds.length;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            PinchImageView imageView;

            if (viewCache.get(position) == null) {

                currentView = inflater.inflate(R.layout.help_custom_pager_item, container, false);
                imageView = (PinchImageView) currentView.findViewById(R.id.flag);

                RequestBuilder<Drawable> imageRequest = Glide.with(context).load(imageIds[position]);
                imageRequest.signature(EmptySignature.obtain());
                RequestOptions options = new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true);
                imageRequest.apply(options);
                imageRequest.into(imageView);
                ((ViewPager) container).addView(currentView);
                // Cached under its position so a later call for the same position can reuse the
                // view.
                viewCache.put(position, currentView);
            } else {

                currentView = viewCache.get(position);
                imageView = (PinchImageView) currentView.findViewById(R.id.flag);

                RequestBuilder<Drawable> imageRequest = Glide.with(context).load(imageIds[position]);
                imageRequest.signature(EmptySignature.obtain());
                RequestOptions options = new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true);
                imageRequest.apply(options);
                imageRequest.into(imageView);
                ((ViewPager) container).addView(currentView);
            }

            return currentView;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and
            // recreate all pages. That is how a new imageIds list reaches the screen.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the key object and the view are the
            // same.
            return view == object;
        }

    }


    /**
     * Switches the pager to the 8 maperitive_ images and shows the title and description at
     * position, which must be below the length of both string arrays. The new images appear only
     * after the pager adapter is notified, which the list click does after this call.
     */
    public static void showMaperitiveHelp(HelpFragment fragment, int position) {
        // Scrolls the message back to its top-left so new text is not shown partly scrolled.
        fragment.messageText.setScrollX(0);
        fragment.messageText.setScrollY(0);

        fragment.pagerAdapter.imageIds = new int[]{R.drawable.maperitive_1, R.drawable.maperitive_2, R.drawable.maperitive_3,
                R.drawable.maperitive_4, R.drawable.maperitive_5, R.drawable.maperitive_6, R.drawable.maperitive_7,
                R.drawable.maperitive_8};
        // Cleared together with imageIds so cached pages keyed by position do not carry over to
        // the new list.
        fragment.pagerAdapter.viewCache.clear();
        fragment.infoTitle.setText(R.string.how_to_add_group_2_3);
        String maperitiveTitle[] = fragment.getResources().getStringArray(R.array.maperitive_title);
        String maperitiveDesc[] = fragment.getResources().getStringArray(R.array.maperitive_description);
        fragment.titleText.setText(maperitiveTitle[position]);
        fragment.messageText.setText(maperitiveDesc[position]);

    }

    /**
     * Same steps as showMaperitiveHelp, for the 4 android_ images and the android title and
     * description arrays.
     */
    public static void showAndroidHelp(HelpFragment fragment, int position) {
        fragment.messageText.setScrollX(0);
        fragment.messageText.setScrollY(0);
        fragment.pagerAdapter.imageIds = new int[]{R.drawable.android_1, R.drawable.android_2, R.drawable.android_3,
                R.drawable.android_4};
        fragment.pagerAdapter.viewCache.clear();
        fragment.infoTitle.setText(R.string.how_to_add_group_3_2);
        String androidTitle[] = fragment.getResources().getStringArray(R.array.android_title);
        String androidDesc[] = fragment.getResources().getStringArray(R.array.android_description);
        fragment.titleText.setText(androidTitle[position]);
        fragment.messageText.setText(androidDesc[position]);
    }

    /**
     * Same steps for the 7 dropbox_ images, but this method also notifies the pager adapter
     * itself.
     */
    public static void showDropboxHelp(HelpFragment fragment, int position) {
        fragment.messageText.setScrollX(0);
        fragment.messageText.setScrollY(0);
        fragment.pagerAdapter.imageIds = new int[]{R.drawable.dropbox_1, R.drawable.dropbox_2, R.drawable.dropbox_3,
                R.drawable.dropbox_web_1, R.drawable.dropbox_web_2, R.drawable.dropbox_web_3, R.drawable.dropbox_web_4};
        fragment.pagerAdapter.viewCache.clear();
        fragment.infoTitle.setText(R.string.how_to_add_group_3_3);
        String dropboxTitle[] = fragment.getResources().getStringArray(R.array.dropbox_title);
        String dropboxDesc[] = fragment.getResources().getStringArray(R.array.dropbox_description);
        fragment.titleText.setText(dropboxTitle[position]);
        fragment.messageText.setText(dropboxDesc[position]);
        // This runs on every call, including each swipe through onPageSelected, so every swipe in
        // this section rebuilds all pages. After a list click the adapter is notified twice.
        fragment.pagerAdapter.notifyDataSetChanged();

    }

    /**
     * Same steps for the 13 mobac_ images, the longest list here; its title and description arrays
     * must cover positions 0 to 12.
     */
    public static void showMobacHelp(HelpFragment fragment, int position) {
        fragment.messageText.setScrollX(0);
        fragment.messageText.setScrollY(0);
        fragment.pagerAdapter.imageIds = new int[]{R.drawable.mobac_1, R.drawable.mobac_2, R.drawable.mobac_3,
                R.drawable.mobac_4, R.drawable.mobac_5, R.drawable.mobac_6, R.drawable.mobac_7,
                R.drawable.mobac_8, R.drawable.mobac_9, R.drawable.mobac_10, R.drawable.mobac_11,
                R.drawable.mobac_12, R.drawable.mobac_13};
        fragment.pagerAdapter.viewCache.clear();
        fragment.infoTitle.setText(R.string.how_to_add_group_2_2);
        String mobacTitle[] = fragment.getResources().getStringArray(R.array.mobac_title);
        String mobacDesc[] = fragment.getResources().getStringArray(R.array.mobac_description);
        fragment.titleText.setText(mobacTitle[position]);
        fragment.messageText.setText(mobacDesc[position]);
    }


}
