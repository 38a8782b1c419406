/*
 * Shows a Dropbox folder listing in a RecyclerView and routes row taps back into DropboxFragment,
 * with view type 0 for folders and 1 for files. FolderListTask fills the public items list and
 * calls notifyDataSetChanged. A folder tap stores the folder as the fragment's current path, then
 * loads it, connecting first if needed. A file tap checks storage permissions, offers to overwrite
 * an existing local copy, and then starts the download. The listener must be a
 * DropboxFragment.ItemClickCallback, since clicks cast it.
 */
package app.dropbox;

import app.dialog.AppUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

import app.map.DismissListener;
import app.map.DownloadClickListener;
import app.map.DropboxFragment;
import app.map.OptionClickListener;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Has no methods; onClick casts it to DropboxFragment.ItemClickCallback to reach the fragment.
     */
    public interface ActionListener {
    }



    private final ActionListener actionListener;

    private Context context;
    /**
     * Assigned from outside and null until the first listing, when getItemCount reports 0.
     */
    public ArrayList<Metadata> items;
    private int timeOffset;

    public FileListAdapter(Context context, ActionListener listener) {
        super();
        this.context = context;
        // UTC offset in seconds, without daylight saving; for UTC+9, 32400000 ms / 1000 gives
        // 32400. It is passed to the date formatter for every file row.
        this.timeOffset = TimeZone.getDefault().getRawOffset() / 1000;
        this.actionListener = listener;
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        else return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type chosen here selects the layout in onCreateViewHolder and which views
        // ItemViewHolder looks up.
        Metadata item = items.get(position);
        if (item instanceof FolderMetadata) {
            return 0;
        } else if (item instanceof FileMetadata) {
            return 1;
        } else {
            // Should never happen
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns ItemViewHolder.
        ItemViewHolder ivh = (ItemViewHolder) holder;
        Metadata item = items.get(position);
        // Switches on the type fixed when the holder was created, which matches this item's type.
        switch (ivh.viewType) {
            case 0:
                // Recycled holders get their metadata reassigned here, so onClick always acts on
                // the entry the row now shows.
                ivh.metadata = item;
                ivh.checkBox.setVisibility(View.GONE);
                ivh.title.setText(ivh.metadata.getName());
                ivh.icon.setImageResource(R.drawable.folder_icon);
                // The more button shares the row's onClick, which ignores clicks whose id is
                // ib_more.
                ivh.moreButton.setOnClickListener(ivh);
                // The Dropbox path is looked up as a local directory. If none exists, listFiles
                // returns null, and the exception from reading its length is caught, leaving
                // isAvailable false.
                File dir= new File(item.getPathLower());
                File[] customfile;
                boolean isAvailable= false;
                try {
                    customfile = dir.listFiles(new MbtilesFilter(ivh));
                    if(customfile.length>0){
                        isAvailable = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(isAvailable) {
                    ivh.moreButton.setVisibility(View.GONE);
                }else{
                    ivh.moreButton.setVisibility(View.GONE);
                }
                break;
            case 1:
                ivh.metadata = item;
                ivh.checkBox.setVisibility(View.GONE);
                ivh.title.setText(ivh.metadata.getName());
                ivh.icon.setImageResource(R.drawable.file_icon);
                // Server modification time in milliseconds, formatted with the stored offset in
                // seconds.
                ivh.regDate.setText(AppUtils.formatDateTimeMillis(context, ((FileMetadata) ivh.metadata).getServerModified().getTime(), timeOffset));
                // Size in bytes, turned into readable text.
                ivh.size.setText(AppUtils.formatFileSize(((FileMetadata) ivh.metadata).getSize()));
                ivh.radio.setVisibility(View.GONE);
                ivh.arrow.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case 0:
                // The default case leaves view null; getItemViewType only produces 0 and 1.
                view = inflater.inflate(R.layout.item_custom_map_folder, parent, false);
                break;
            case 1:
                view = inflater.inflate(R.layout.item_custom_map, parent, false);
                break;
            default:
                break;
        }
        return new ItemViewHolder(view, viewType);
    }

    /**
     * An inner class, so a click can reach the adapter's actionListener.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Decides which views exist: folder rows have no date, size, radio or arrow, and file rows
         * have no more button, so those fields are null.
         */
        public int viewType;
        Metadata metadata;

        public final TextView title;
        public final TextView regDate;
        public final TextView size;
        public final ImageView icon;
        public final CheckBox checkBox;

        public final ImageButton moreButton;
        public final RadioButton radio;
        public final ImageView arrow;

        ItemViewHolder(View v, int viewType) {
            super(v);
            // The whole row is clickable and handled by onClick below.
            v.setOnClickListener(this);
            this.viewType = viewType;
            title = (TextView) v.findViewById(R.id.tv_title);
            icon = (ImageView) v.findViewById(R.id.iv_icon);
            checkBox = (CheckBox) v.findViewById(R.id.cb_his_list);
            if(viewType==0) {
                regDate = null;
                size = null;
                moreButton = (ImageButton) v.findViewById(R.id.ib_more);
                moreButton.setTag("tm");
                radio = null;
                arrow = null;
            }else{
                radio = (RadioButton) v.findViewById(R.id.rb_select);
                regDate = (TextView) v.findViewById(R.id.tv_regdate);
                size = (TextView) v.findViewById(R.id.tv_size);
                arrow = (ImageView) v.findViewById(R.id.iv_arrow);
                moreButton = null;
            }
        }

        @Override
        public void onClick(View v) {
            // Only row clicks are handled; the more button's clicks do nothing.
            if(v.getId()!=R.id.ib_more) {
                if (metadata instanceof FolderMetadata) {
                    DropboxFragment fragment = ((DropboxFragment.ItemClickCallback) actionListener).fragment;
                    String path = ((FolderMetadata) metadata).getPathLower();
                    // A null path is stored as an empty string, which FolderListTask treats as the
                    // root when it shows or hides the back layout.
                    fragment.currentPath = path == null ? "" : path;
                    String token = fragment.prefs.prefs.getString("dropbox_token", null);
                    // With no stored token, a non-null value from Auth.getOAuth2Token() is saved before
                    // connecting. If it is null, the click does nothing.
                    if (token == null) {
                        String newToken = Auth.getOAuth2Token();
                        if (newToken != null) {
                            fragment.prefs.prefs.edit().putString("dropbox_token", newToken).apply();
                            fragment.initClient(newToken);
                        }
                    } else if (DropboxSession.isLinked()) {
                        fragment.loadFiles();
                    } else {
                        fragment.initClient(token);
                    }
                } else if (metadata instanceof FileMetadata) {
                    DropboxFragment fragment = ((DropboxFragment.ItemClickCallback) actionListener).fragment;
                    // The selection is kept on the fragment so the overwrite dialog's listener and
                    // the permission flow can find the file later.
                    fragment.selectedFile = (FileMetadata) metadata;
                    DropboxFragment.PermissionGroup action = DropboxFragment.PermissionGroup.DOWNLOAD;

                    // Download only when every storage permission is granted
                    boolean granted = true;
                    for (String permission : action.permissions) {
                        if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) == PackageManager.PERMISSION_DENIED) {
                            granted = false;
                            break;
                        }
                    }
                    if (granted) {
                        if (fragment.selectedFile != null) {
                            // Uses the same path rule as DownloadTask, so the duplicate check
                            // looks where the download will write.
                            String storagePath = AppUtils.getAppStoragePath(fragment.getActivity());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                storagePath = fragment.getContext().getCacheDir() + "/" + fragment.getString(R.string.app_name);
                            }
                            File localPath = new File(storagePath);
                            // If a local file has the same name, the download waits for the
                            // dialog: DownloadClickListener takes the overwrite path and
                            // DismissListener the cancel path.
                            if (new File(localPath, fragment.selectedFile.getName()).exists()) {
                                AppUtils.showDialogWithPositiveNegative(fragment.getActivity(), R.string.alert, R.string.add_file_duplicate, R.string.overwrite,
                                        new DownloadClickListener(fragment), R.string.cancel, new DismissListener(fragment));
                                return;
                            }
                            fragment.downloadFile(fragment.selectedFile);
                        }
                        return;
                    }

                    // At least one permission is denied here: explain first if the system asks for
                    // a rationale, otherwise request the permissions straight away.
                    boolean showRationale = false;
                    for (String permission : action.permissions) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), permission)) {
                            showRationale = true;
                            break;
                        }
                    }
                    if (showRationale) {
                        new AlertDialog.Builder(fragment.getActivity())
                                .setMessage("This app requires storage access to download and upload files.")
                                .setPositiveButton("OK", new OptionClickListener(fragment, action))
                                .setNegativeButton("Cancel", null)
                                .create()
                                .show();
                        return;
                    }
                    // Requests the whole DOWNLOAD group with request code 0.
                    ActivityCompat.requestPermissions(fragment.getActivity(), action.permissions, 0);
                }
            }
        }
    }
}
