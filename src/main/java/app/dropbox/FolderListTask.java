/*
 * Lists one Dropbox folder in the background and shows the result in DropboxFragment's file list.
 * doInBackground stores a DbxException in error and returns null. onPostExecute then either shows
 * a toast or refreshes the adapter. In both cases it shows the list and hides the progress bar,
 * and it shows the back layout only when the current path is not the root. The callback must be a
 * DropboxFragment.ListFolderHolder.
 */
package app.dropbox;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;

import app.map.DropboxFragment;

public class FolderListTask extends AsyncTask<String,Void,ListFolderResult> {
    private final DbxClientV2 client;
    private final ListCallback callback;
    private Exception error;

    public interface ListCallback {
    }

    public FolderListTask(DbxClientV2 client, ListCallback listener){
        this.client = client;
        callback = listener;
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        ListFolderResult result = null;
        try {
            // A single listFolder call on the path in params[0]; an empty string is the root,
            // matching currentPath.
            result = this.client.files().listFolder(params[0]);
        } catch (DbxException e) {
            error = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);
        if(error!=null) {
            DropboxFragment.ListFolderHolder holder = (DropboxFragment.ListFolderHolder) callback;
            // An empty currentPath is the root, where there is no level to go back to.
            if (holder.fragment.currentPath.length()==0) {
                holder.fragment.backLayout.setVisibility(View.GONE);
            }else{
                holder.fragment.backLayout.setVisibility(View.VISIBLE);
            }
            holder.fragment.filesList.setVisibility(View.VISIBLE);
            holder.fragment.progressBar.setVisibility(View.GONE);
            Toast.makeText(((DropboxFragment.ListFolderHolder) callback).fragment.getActivity(), "An error has occurred", Toast.LENGTH_SHORT).show();
        }else {
            DropboxFragment.ListFolderHolder holder = (DropboxFragment.ListFolderHolder) callback;
            // Keep folders and .mbtiles files only
            ArrayList<Metadata> list = new ArrayList<>();
            // Files are kept if ".mbtiles" appears anywhere in the name: "area.mbtiles" is kept,
            // "notes.txt" is dropped.
            for (Metadata metadata : result.getEntries()) {
                if (metadata instanceof FolderMetadata) {
                    list.add(metadata);
                }
                if (metadata instanceof FileMetadata && metadata.getName().contains(".mbtiles")) {
                    list.add(metadata);
                }
            }
            FileListAdapter adapter = holder.fragment.adapter;
            // Replaces the adapter's items with a copy of the filtered list and refreshes the
            // whole view.
            adapter.items = new ArrayList<>(list);
            adapter.notifyDataSetChanged();
            if (holder.fragment.currentPath.length()==0) {
                holder.fragment.backLayout.setVisibility(View.GONE);
            }else {
                holder.fragment.backLayout.setVisibility(View.VISIBLE);
            }
            holder.fragment.filesList.setVisibility(View.VISIBLE);
            holder.fragment.progressBar.setVisibility(View.GONE);
        }
    }
}
