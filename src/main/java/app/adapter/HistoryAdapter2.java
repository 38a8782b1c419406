/*
 * Shows hunt history rows in a RecyclerView with date-bucket headers, an edit mode with per-row
 * checkboxes, and a marker on the hunt being recorded now. A null entry in items marks a loading
 * row, which gets its own view type and a spinner layout. The constructor hooks a scroll listener:
 * once the last row comes into view, it has the listener's fragment append a loading row and
 * schedules that row's removal. checkedStates runs parallel to items by index and is read during
 * binding, so its owner must keep it at least as long as items.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.zenvera.gspathfinder.R;

import java.util.ArrayList;

import app.db.DogDatabase;
import app.dialog.AppUtils;
import app.listener.ItemClickListener;
import app.map.HideLoadingTask;
import app.map.HistoryAdapterCallback;
import app.map.NotifyLastInsertedRunnable;
import app.model.HistoryItem;

public class HistoryAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Guards the scroll trigger so that only one loading row is appended. The scroll listener only
     * ever sets this flag, so whatever reloads the list must clear it to allow the next load.
     */
    public boolean loading;
    public int lastVisible;
    public int totalCount;
    /**
     * How close to the end the last visible position must be to trigger loading. With a value of
     * 1, loading starts when the final row is visible.
     */
    public int threshold = 1;
    public ItemClickListener listener;
    public int itemLayoutId;
    public LayoutInflater inflater;
    public ArrayList<HistoryItem> items;
    public ArrayList<Boolean> checkedStates;
    public boolean editMode;
    public Context context;
    public LinearLayoutManager layoutManager;

    public HistoryAdapter2(Context context, int layout, ArrayList<HistoryItem> list, ArrayList<Boolean> check, RecyclerView recyclerView) {
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = list;
        itemLayoutId = layout;
        editMode = false;
        checkedStates = check;

        // The RecyclerView must already have a LinearLayoutManager set before this adapter is
        // built, or this cast fails.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                totalCount = getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();

                // Example with 20 rows: lastVisible 19 gives 20 <= 20, so loading starts.
                // lastVisible 18 gives 20 <= 19, so it does not.
                if (!loading && totalCount <= lastVisible + threshold) {
                    if (listener != null) {
                        // Append a loading row and remove it again after a second
                        HistoryAdapterCallback callback = (HistoryAdapterCallback) listener;
                        callback.fragment.historyItems.add(null);
                        callback.fragment.recyclerView.post(new NotifyLastInsertedRunnable(callback));
                        // A Handler built with no arguments binds to the looper of the thread
                        // running onScrolled.
                        new Handler().postDelayed(new HideLoadingTask(callback), 1000L);
                    }
                    // The flag is set even when no listener is attached, so without a listener the
                    // trigger fires at most once.
                    loading = true;
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null rows are loading placeholders (type 1) and real history items are type 0, matching
        // the two branches of onCreateViewHolder.
        return (items.get(position) == null) ? 1 : 0;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        } else {
            HistoryViewHolder holder = (HistoryViewHolder) viewHolder;

            HistoryItem item = items.get(position);

            HistoryItem prevItem = null;
            // The previous row is used only to decide whether this row starts a new date group. A
            // null previous row, at position 0 or after a loading row, counts as a different
            // group.
            if (position > 0) {
                prevItem = items.get(position - 1);
            }

            // The position is captured at bind time and sent as the position extra of the
            // broadcast.
            holder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent("com.zenvera.btle.action.GO_TO_HISTORY");
                        intent.putExtra("position", position);

                        context.sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            int prevGroupType = -1;
            if (prevItem != null) {
                // Ages are in seconds: the current time is cut to whole seconds and the item's
                // timestamp is subtracted. An age over 604800 is group 2, over 86400 is group 1,
                // and anything else is group 0, including a future timestamp.
                double prevTS = System.currentTimeMillis() / 1000 - prevItem.timestamp;
                if (prevTS > DateUtils.WEEK_IN_MILLIS / 1000) {
                    prevGroupType = 2;
                } else if (prevTS > DateUtils.DAY_IN_MILLIS / 1000) {
                    prevGroupType = 1;
                } else {
                    prevGroupType = 0;
                }
            }

            int groupType = -1;
            // Example: an item stamped three days ago has an age of 259200. That exceeds a day but
            // not a week, so it falls in group 1 and shows the within_a_week header if the row
            // above is in a different group.
            double ts = System.currentTimeMillis() / 1000 - item.timestamp;
            if (ts > DateUtils.WEEK_IN_MILLIS / 1000) {
                groupType = 2;
            } else if (ts > DateUtils.DAY_IN_MILLIS / 1000) {
                groupType = 1;
            } else {
                groupType = 0;
            }

            // Headers appear only where the group changes, which relies on items being ordered by
            // time. The first row always gets a header because prevGroupType starts at -1.
            if (prevGroupType != groupType) {
                holder.headerText.setVisibility(View.VISIBLE);
                if (groupType == 0) {
                    holder.headerText.setText(R.string.one_day);
                } else if (groupType == 1) {
                    holder.headerText.setText(R.string.within_a_week);
                } else {
                    holder.headerText.setText(R.string.prior_week);
                }
            } else {
                holder.headerText.setVisibility(View.GONE);
            }

            holder.titleText.setText(item.title);
            holder.titleText.setSelected(true);

            RequestManager requestManager = Glide.with(context);
            final RequestBuilder<Drawable> drawableImageRequest = requestManager.asDrawable().load(item.thumbnailUrl);
            drawableImageRequest.transition(DrawableTransitionOptions.withCrossFade());
            // Thumbnails skip the memory cache, so each bind loads from the disk cache or the URL.
            // They are center-cropped to fill the view.
            drawableImageRequest.apply(new RequestOptions().dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .centerCrop()
            );
            drawableImageRequest.into(holder.thumbnail);

            // The checkbox ignores touches and focus so that taps reach the row container. Its
            // tick comes only from checkedStates at the same position.
            holder.checkBox.setClickable(false);
            holder.checkBox.setFocusable(false);

            holder.checkBox.setChecked(checkedStates.get(position));

            // Competition type 0 hides the label, 2 shows UKC, and any other value shows T/O.
            if (item.competitionType == 0) {
                holder.competitionText.setVisibility(View.GONE);
            } else {
                if (item.competitionType == 2) {
                    holder.competitionText.setText("UKC");
                } else {
                    holder.competitionText.setText("T/O");
                }
                holder.competitionText.setVisibility(View.VISIBLE);
            }

            // The row for the hunt being recorded now shows the rec label and draws the
            // competition label in red. It hides both the arrow and the checkbox, so it cannot be
            // ticked even in edit mode.
            if (item.id == DogDatabase.currentHuntId) {
                holder.arrow.setVisibility(View.GONE);
                holder.recText.setVisibility(View.VISIBLE);

                holder.competitionText.setTextColor(Color.RED);

                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.recText.setVisibility(View.GONE);
                holder.competitionText.setTextColor(Color.BLACK);

                // Other rows show either the arrow or the checkbox depending on editMode. A change
                // to editMode takes effect only when rows are bound again.
                if (editMode == false) {
                    holder.checkBox.setVisibility(View.GONE);
                    holder.arrow.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.arrow.setVisibility(View.GONE);
                }
            }

            holder.regText.setText(AppUtils.formatDateTime(context, item.timestamp, item.timeZone));
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // getItemViewType produces only 0 and 1, the two cases handled here.
        if (viewType == 0) {
            View v = inflater.inflate(itemLayoutId, parent, false);
            viewHolder = new HistoryViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);
            viewHolder = new LoadingViewHolder(v);
        }

        return viewHolder;
    }

    public long getItemKey(int position) {
        // A position at or past the end gives -1 instead of an exception.
        if (position >= items.size()) {
            return -1;
        }

        HistoryItem item = items.get(position);
        return item.id;
    }

    public HistoryItem getItemAt(int position) {
        HistoryItem item = items.get(position);
        return item;
    }

    /**
     * Overwrites every entry of checkedStates in place but does not notify the adapter, so callers
     * must refresh the list to show the new ticks.
     */
    public void setAllChecked(boolean checked) {
        int n = checkedStates.size();
        for (int i = 0; i < n; i++) {
            checkedStates.set(i, checked);
        }
    }


    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public TextView headerText;

        public TextView regText;

        public TextView recText;
        public TextView competitionText;
        public TextView titleText;
        public ImageView thumbnail;
        public CheckBox checkBox;
        public ImageView arrow;

        public HistoryViewHolder(View itemView) {
            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.fr_container);
            headerText = (TextView) itemView.findViewById(R.id.txt_header);

            titleText = (TextView) itemView.findViewById(R.id.tv_his_title);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_his_thumbnail);
            checkBox = itemView.findViewById(R.id.cb_his_list);

            regText = (TextView) itemView.findViewById(R.id.tv_his_reg);
            recText = (TextView) itemView.findViewById(R.id.tv_rec);
            competitionText = (TextView) itemView.findViewById(R.id.tv_competition);

            arrow = (ImageView) itemView.findViewById(R.id.iv_his_arrow);
        }
    }

    /**
     * Holds the spinner row used for null entries. Binding only sets its progress bar to
     * indeterminate.
     */
    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }
}
