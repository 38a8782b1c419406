/*
 * Lists folder and file records in a RecyclerView and turns taps into storage actions on the
 * owning StorageFragment. A record's number picks the row: 0 builds and binds a folder row, any
 * other value a file row. Each row's root view carries the tag "tiv" and a folder row's more
 * button the tag "tm", and one click handler switches on that tag. Every tap reaches the fragment
 * by casting the listener to StorageFragment.FolderListener, so the adapter only works with that
 * listener type.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

import app.dialog.AppUtils;
import app.map.CancelDismissListener;
import app.map.FolderMenuClickListener;
import app.map.RetryListener;
import app.map.StorageFragment;
import app.model.DeviceRecord;
import androidx.appcompat.widget.PopupMenu;

public class MapFileAdapter extends RecyclerView.Adapter {

    /**
     * Must be a StorageFragment.FolderListener, because both click paths cast it to reach the
     * fragment.
     */
    public final FileSelectionListener listener;

    /**
     * Seconds passed to the date formatter for file rows; set once in the constructor.
     */
    public int timeOffset;

    public Context context;

    /**
     * May be null, which getItemCount reports as zero rows; the field holds the caller's list
     * itself, so its current contents are read on each bind.
     */
    public List<DeviceRecord> items;

    public MapFileAdapter(Context context, List<DeviceRecord> items,
                          FileSelectionListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = items;

        // Raw offset of the default time zone, which excludes daylight saving, turned from
        // milliseconds into seconds: UTC+2 gives 7,200,000 / 1000 = 7200. It is read only here, so
        // a later zone change is not picked up.
        timeOffset = (TimeZone.getDefault().getRawOffset()) / 1000;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).number;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FileViewHolder fileViewHolder = (FileViewHolder) viewHolder;
        DeviceRecord item = items.get(position);

        // A folder holder was created with type 0, so its date, size, select and arrow views are
        // null and this branch must not touch them.
        if (item.number == 0) { //folder
            fileViewHolder.item = item;

            fileViewHolder.checkBox.setVisibility(View.GONE);
            fileViewHolder.titleView.setText(fileViewHolder.item.name);
            fileViewHolder.iconView.setImageResource(R.drawable.folder_icon);
            // The more button gets its listener here, not in the holder, and its "tm" tag routes
            // the click to the popup branch.
            fileViewHolder.moreButton.setOnClickListener(fileViewHolder);

            //validate if folder has any supported items
            boolean hasItems = false;
            // listFiles returns null when the path is not a readable directory; the resulting
            // NullPointerException is caught, leaving hasItems false and the more button hidden.
            try {
                File f = new File(item.address);

                // Only direct entries count: the folder needs at least one visible entry accepted
                // by MapFileFilter, and nested folders are not searched.
                File[] files = f.listFiles(new MapFileFilter(fileViewHolder));
                if (files.length != 0) {
                    hasItems = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (hasItems) {
                fileViewHolder.moreButton.setVisibility(View.VISIBLE);
            } else {
                fileViewHolder.moreButton.setVisibility(View.GONE);
            }
        } else { //file
            fileViewHolder.item = item;

            fileViewHolder.checkBox.setVisibility(View.GONE);
            fileViewHolder.titleView.setText(fileViewHolder.item.name);
            fileViewHolder.iconView.setImageResource(R.drawable.file_icon);
            // startTime is formatted as a millisecond date shifted by timeOffset; endTime goes to
            // formatFileSize, so for file records that field carries the size.
            fileViewHolder.dateView.setText(AppUtils.formatDateTimeMillis(context, item.startTime, timeOffset));
            fileViewHolder.sizeView.setText(AppUtils.formatFileSize(item.endTime));
            fileViewHolder.selectButton.setVisibility(View.GONE);
            fileViewHolder.arrowView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        FileViewHolder viewHolder;
        // Type 0 inflates the folder layout; 1, 2 and every other value share the file layout.
        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(context).inflate(R.layout.item_custom_map_folder, viewGroup, false);
                viewHolder = new FileViewHolder(view, viewType);
                break;
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.item_custom_map, viewGroup, false);
                viewHolder = new FileViewHolder(view, viewType);
                break;
            case 2:
            default:
                view = LayoutInflater.from(context).inflate(R.layout.item_custom_map, viewGroup, false);
                viewHolder = new FileViewHolder(view, viewType);
                break;
        }

        return viewHolder;
    }

    /**
     * Holds one row's views and its bound record; the type passed to the constructor decides which
     * optional views exist.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public DeviceRecord item;

        public final TextView titleView;

        public final ImageView iconView;

        public final CheckBox checkBox;

        public final TextView dateView;

        public final TextView sizeView;

        public final ImageButton moreButton;

        public final RadioButton selectButton;

        public final ImageView arrowView;

        public FileViewHolder(View view, int type) {
            super(view);
            // The root tag "tiv" is what onClick matches for a row tap, so the two strings must
            // change together.
            view.setTag("tiv");

            this.titleView = view.findViewById(R.id.tv_title);
            this.iconView = view.findViewById(R.id.iv_icon);
            this.checkBox = view.findViewById(R.id.cb_his_list);

            // Folder holders keep only the more button beyond title, icon and checkbox; file
            // holders get date, size, select button and arrow and leave moreButton null.
            if (type == 0) {
                dateView = null;
                sizeView = null;
                moreButton = view.findViewById(R.id.ib_more);

                // Marks more-button taps so onClick opens the folder popup rather than the folder
                // itself.
                moreButton.setTag("tm");
                selectButton = null;
                arrowView = null;
            } else {
                selectButton = view.findViewById(R.id.rb_select);
                dateView = view.findViewById(R.id.tv_regdate);
                sizeView = view.findViewById(R.id.tv_size);
                moreButton = null;
                arrowView = view.findViewById(R.id.iv_arrow);
            }

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Dispatches on the clicked view's tag; a tag other than the two handled does nothing.
            switch (v.getTag().toString()) {
                case "tm": {
                    // Marks the folder as the fragment's selected file and shows a one-item popup
                    // whose choice goes to FolderMenuClickListener with the same listener.
                    StorageFragment.FolderListener folderListener = (StorageFragment.FolderListener) listener;
                    StorageFragment fragment = folderListener.fragment;
                    fragment.selectedFile = new File(item.address);
                    // The popup is stored in the fragment's popupMenu field, shared fragment
                    // state, before it is shown.
                    fragment.popupMenu = new PopupMenu(fragment.getActivity(), v);
                    fragment.popupMenu.getMenu().add(R.string.storage_folder_add);
                    PopupMenu popupMenu = fragment.popupMenu;
                    popupMenu.setOnMenuItemClickListener(new FolderMenuClickListener(folderListener));
                    popupMenu.show();

                    break;
                }
                case "tiv": { // file OR folder
                    StorageFragment.FolderListener folderListener = (StorageFragment.FolderListener) listener;
                    StorageFragment fragment = folderListener.fragment;
                    // A folder tap opens that folder in the fragment by name and path; a file tap
                    // starts importing it into the app storage folder.
                    if (item.number == 0) {
                        fragment.loadFolder(item.name, item.address);
                    } else {
                        fragment.selectedFile = new File(item.address);
                        if (fragment.selectedFile != null) {
                            // selectedFile is set before the dialog opens and stays on the
                            // fragment while it waits; both dialog listeners receive the same
                            // FolderListener, and with no name clash the copy starts at once.
                            File folder = new File(AppUtils.getAppStoragePath(fragment.getActivity()));
                            // ask before replacing a map with the same file name
                            if (new File(folder, fragment.selectedFile.getName()).exists()) {
                                AppUtils.showDialogWithPositiveNegative(fragment.getActivity(), R.string.alert, R.string.add_file_duplicate, R.string.overwrite,
                                        new RetryListener(folderListener), R.string.cancel,
                                        new CancelDismissListener(folderListener));
                            } else {
                                fragment.copyFile(fragment.selectedFile);
                            }
                        }
                    }

                    break;
                }
            }
        }

    }

    /**
     * Type of the listener field; the click code does not call this method but casts the instance
     * to StorageFragment.FolderListener.
     */
    public interface FileSelectionListener {
        void onClick(int position, DeviceRecord item);
    }

}
