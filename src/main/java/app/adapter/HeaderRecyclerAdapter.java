/*
 * Base for RecyclerView adapters whose subclasses describe rows through getItemType, onCreateItem
 * and onBindItem, all sharing one ItemViewHolder. The base adds 2 to each subclass type before
 * RecyclerView sees it and subtracts 2 before calling onCreateItem. This keeps the two lowest
 * view-type values free. Binding passes straight through apart from the holder cast.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;

public abstract class HeaderRecyclerAdapter extends RecyclerView.Adapter {

    public abstract int getItemType(int position);

    public abstract ItemViewHolder onCreateItem(ViewGroup parent, int viewType);

    public abstract void onBindItem(ItemViewHolder holder, int position);

    /**
     * Looks up every known row widget once, at creation. If a layout lacks one of these ids, that
     * field is null, so subclasses must only touch fields their layout provides.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView profileImage;
        public final ImageView stateIcon;
        public final ImageView disIcon;
        public FrameLayout background;
        public RelativeLayout container;
        public CheckBox shareBox;
        public final TextView meText;
        public final TextView nameText;
        public final TextView miniText;
        public final TextView seText;
        public final FrameLayout sharedFrame;
        public final ImageView batteryIcon;
        public final TextView distanceText;
        public final ImageButton moreButton;
        public final FrameLayout moreFrame;

        public ItemViewHolder(View itemView) {
            super(itemView);

            background = itemView.findViewById(R.id.background);
            container = itemView.findViewById(R.id.container);

            // frProfile and sharedIcon are kept only as locals, so they cannot be reached after
            // construction.
            final FrameLayout frProfile = itemView.findViewById(R.id.fr_profile);
            shareBox = itemView.findViewById(R.id.cb_share);

            profileImage = itemView.findViewById(R.id.iv_profile);
            stateIcon = itemView.findViewById(R.id.iv_state);
            disIcon = itemView.findViewById(R.id.iv_dis);

            meText = itemView.findViewById(R.id.tv_me);
            nameText = itemView.findViewById(R.id.tv_doglist_name);
            miniText = itemView.findViewById(R.id.tv_dog_mini);
            seText = itemView.findViewById(R.id.tv_dog_se);
            sharedFrame = itemView.findViewById(R.id.fr_shared);
            final ImageView sharedIcon = itemView.findViewById(R.id.iv_shared);
            batteryIcon = itemView.findViewById(R.id.iv_doglist_battery);
            distanceText = itemView.findViewById(R.id.tv_doglist_distance);
            moreButton = itemView.findViewById(R.id.ib_more);
            moreFrame = itemView.findViewById(R.id.fr_more);
        }
    }


    @Override
    public int getItemViewType(int position) {
        int itemType = getItemType(position);

        if (getItemType(position) >= Integer.MAX_VALUE - 2) {
            new IllegalStateException("HeaderRecyclerViewAdapter offsets your BasicItemType by 2.");
        }

        // Example: a subclass type of 0 becomes view type 2, and onCreateViewHolder later passes 2
        // - 2 = 0 back to onCreateItem. getItemType must stay below Integer.MAX_VALUE - 2 so the
        // addition cannot overflow.
        return itemType + 2; // item view types are offset by 2
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Undoes the offset from getItemViewType, so onCreateItem always sees the subclass's own
        // numbering.
        return onCreateItem(parent, viewType - 2);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns what onCreateItem builds, and
        // that is always an ItemViewHolder.
        onBindItem((ItemViewHolder) holder, position);
    }
}
