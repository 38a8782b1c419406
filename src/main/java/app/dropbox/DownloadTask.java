/*
 * Downloads one Dropbox file in the background into a local app folder, tells the media scanner
 * about it, then reports back on the UI thread. doInBackground records any failure in error and
 * returns null. onPostExecute reads that field to choose between an error toast and a completion
 * dialog, and dismisses the callback's progress dialog in both cases. The callback must be a
 * DropboxFragment.FragmentCallback, since onPostExecute casts it.
 */
package app.dropbox;

import app.dialog.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.zenvera.gspathfinder.R;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.map.DropboxFragment;
import app.map.NoOpListener;

/**
 * Takes FileMetadata, reports no progress, and yields the saved File or null.
 */
public class DownloadTask extends AsyncTask<FileMetadata, Void, File> {

    private final Context context;
    private final DbxClientV2 client;
    private final DownloadCallback callback;
    /**
     * Written on the background thread and read in onPostExecute afterwards; null there means no
     * failure was recorded.
     */
    private Exception error;

    public interface DownloadCallback {
    }

    public DownloadTask(Context context, DbxClientV2 client, DownloadCallback callback) {
        this.context = context;
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        String storagePath = AppUtils.getAppStoragePath(context);
        // On API 30 (R) and later, the target is a folder named after the app string inside the
        // cache dir. FileListAdapter builds the same path for its duplicate check, so the two must
        // stay in step.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            storagePath = context.getCacheDir()+"/"+context.getString(R.string.app_name);
        }
        // Only the first argument is downloaded, and calling with none throws
        // ArrayIndexOutOfBoundsException.
        FileMetadata metadata = params[0];
        File localPath = new File(storagePath);
        if (!localPath.exists()) localPath.mkdir();
        // The local name is the Dropbox name, so an existing local file of that name is
        // overwritten by FileOutputStream.
        File localFile = new File(localPath, metadata.getName());
        try {

            // Make sure the download directory exists.
            if (!localPath.exists()) {
                if (!localPath.mkdirs()) {
                    error = new RuntimeException("Unable to create directory: " + localPath);
                }
            } else if (!localPath.isDirectory()) {
                error = new IllegalStateException("Download path is not a directory: " + localPath);
                return null;
            }

            // Download the file.
            try (OutputStream outputStream = new FileOutputStream(localFile)) {

                // Fetches that exact revision by its lower-cased path.
                DbxDownloader<FileMetadata> downloader = client.files().download(metadata.getPathLower(), metadata.getRev());
                try {
                    try {
                        IOUtil.copyStreamToStream(downloader.getInputStream(), outputStream, new byte[16384]);
                    } catch (IOUtil.WriteException writeException) {
                        // A local write failure is unwrapped to its IOException, while a read
                        // failure becomes a NetworkIOException, which is a DbxException; both
                        // reach the outer catch.
                        throw writeException.getCause();
                    } catch (IOException readException) {
                        throw new NetworkIOException(readException);
                    }
                } finally {
                    // Closes the download connection whether or not the copy threw.
                    downloader.close();
                }

            }

            // Tell android about the file
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(localFile));
            context.sendBroadcast(intent);
            return localFile;
        } catch (DbxException | IOException e) {
            // Only DbxException and IOException are recorded; other exceptions leave the
            // background thread uncaught.
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        // A recorded error wins over any result.
        if (error != null) {
            ((DropboxFragment.FragmentCallback) callback).dialog.dismiss();
            Toast.makeText(((DropboxFragment.FragmentCallback) callback).fragment.getActivity(), "An error has occurred", Toast.LENGTH_SHORT).show();
        } else {
            ((DropboxFragment.FragmentCallback) callback).dialog.dismiss();
            // With no error but a null result, only the progress dialog is dismissed.
            if(result!=null) {
                AppUtils.showCancelableNegativeBuilder(((DropboxFragment.FragmentCallback) callback).fragment.getActivity(),
                        R.string.alert, R.string.down_complete_msg, R.string.dialog_ok, new NoOpListener((DropboxFragment.FragmentCallback) callback),true);
            }
        }
    }
}
