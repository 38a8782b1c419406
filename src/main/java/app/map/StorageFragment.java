/*
 * Lets the user copy .mbtiles map files, or folders of them, into app storage. It always browses
 * external storage from its root, with a horizontal breadcrumb list of visited folders above a
 * list of subfolders and .mbtiles files; on Android 11 and later it also opens the system document
 * picker and copies the picked document into the cache dir first. Tapping a file copies it, and
 * tapping a folder asks for confirmation before copying every .mbtiles file in it. copyFile checks
 * free space, shows a spinner and runs FileCopyTask, whose callback reports failure or completion.
 * selectedFile is shared state that the dialog listeners read when clicked.
 */
package app.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import app.adapter.MapFileAdapter;
import app.adapter.StoragePathAdapter;
import app.dialog.AppUtils;
import app.dialog.DividerItemDecoration;
import app.listener.MapActionListener;
import app.model.DeviceRecord;

public class StorageFragment extends Fragment {

    /**
     * Root of external storage; the browser starts here under the title Storage.
     */
    public static final String rootPath = Environment.getExternalStorageDirectory().getPath();

    public PopupMenu popupMenu;

    public RecyclerView pathListView, fileListView;
    /**
     * pathItems is the breadcrumb of visited folders, deepest last; fileItems holds the current
     * folder's entries, or null when listing failed.
     */
    public ArrayList<DeviceRecord> pathItems, fileItems;

    public StoragePathAdapter pathAdapter;
    public MapFileAdapter fileAdapter;

    /**
     * The host activity, cast in onCreateView; the cast throws if the activity does not implement
     * MapActionListener.
     */
    public MapActionListener callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/*");

            startActivityForResult(intent, 1);
        }

        View view = inflater.inflate(R.layout.frag_storage, container, false);

        callback = (MapActionListener) getActivity();

        pathItems = new ArrayList<>();
        pathListView = view.findViewById(R.id.rv_pathlist);
        pathAdapter = new StoragePathAdapter(getActivity(), pathItems, new StoragePathAdapter.PathSelectionListener(){
            @Override
            public void onClick(int position, DeviceRecord item) {
                loadFolder(item.name, item.address);

                // loadFolder has just appended the tapped folder again, and every entry after
                // position is removed, the fresh one included; e.g. [Storage, A, B] tapped at
                // position 0 becomes [Storage, A, B, Storage], then [Storage].
                int pos = pathItems.size() - 1;
                // Removing from the end keeps the lower indices valid while the loop runs.
                for (int i = pos; i >= position + 1; i--)
                    pathItems.remove(i);

                pathAdapter.notifyDataSetChanged();
            }
        });
        // Breadcrumbs scroll horizontally and the file list vertically.
        pathListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        pathListView.setAdapter(pathAdapter);

        fileItems = new ArrayList<>();
        fileListView = view.findViewById(R.id.rv_file);
        // Taps on files and folders go to a FolderListener, which sets selectedFile.
        fileAdapter = new MapFileAdapter(getActivity(), fileItems, new FolderListener());
        fileListView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        fileListView.addItemDecoration(new DividerItemDecoration(getActivity(), null, true, true));
        fileListView.setAdapter(fileAdapter);

        // selectedFile is cleared each time the view is created, before the root is loaded as the
        // first breadcrumb.
        selectedFile = null;
        loadFolder("Storage", rootPath);

        return view;
    }

    /**
     * The file or folder last tapped, or the cache copy of the last picked document; dialog
     * listeners read it when clicked.
     */
    public File selectedFile;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1 is handled; a non-OK result on Android 11 and later pops this
        // fragment from the back stack.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                final Uri uri = intent.getData();
                // Maps are kept in the cache dir, so a picked document whose name is already there
                // needs confirmation before it is copied over; cancel just closes the dialog.
                if (new File(getContext().getCacheDir(), documentName(uri)).exists()) {
                    AppUtils.showDialogWithPositiveNegative(getActivity(),
                            R.string.alert,
                            R.string.add_file_duplicate,
                            R.string.overwrite,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    addPicked(uri);
                                }
                            },
                            R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                            }});
                } else {
                    // A name not yet in the cache dir is copied without asking.
                    addPicked(uri);
                }

            } else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                getParentFragmentManager().popBackStack();
        }
    }

    /**
     * Copies the picked document into the cache dir and adds it; selectedFile names that copy.
     */
    public void addPicked(Uri uri) {
        // A null path means copyUriToCache failed and removed its partial copy, so nothing is
        // added.
        String cachePath = copyUriToCache(uri);
        if (cachePath == null) {
            Toast.makeText(getActivity(), "An error has occurred", Toast.LENGTH_SHORT).show();
            return;
        }
        selectedFile = new File(cachePath);
        Log.e("mSelectFile", selectedFile.getName());

        // Only copies whose path contains "mbtiles" somewhere go on to copyFile; others end with
        // the error toast.
        String fileType = selectedFile.getPath();
        if (!fileType.contains("mbtiles")) {
            Toast.makeText(getActivity(), "An error has occurred", Toast.LENGTH_SHORT).show();
            return;
        }
        // On Android 11 and later FileCopyTask finds this copy already in the cache dir and does
        // not copy it onto itself.
        copyFile(selectedFile);
    }

    // The last segment of the document's display name, as copyUriToCache names its copy.
    public String documentName(Uri uri) {
        // The first row's name goes through File.getName, so a name such as maps/a.mbtiles yields
        // a.mbtiles.
        Cursor cursor = getContext().getContentResolver().query(uri, new String[] {
                OpenableColumns.DISPLAY_NAME
        }, null, null, null);
        cursor.moveToFirst();
        String name = new File(cursor.getString(0)).getName();
        cursor.close();
        return name;
    }

    /**
     * Copies the content at uri into the cache dir under its display name and returns that path,
     * or null if copying fails.
     */
    public String copyUriToCache(Uri uri) {

        ContentResolver resolver = getContext().getContentResolver();

        Cursor cursor = resolver.query(uri, new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        }, null, null, null);

        // Column indexes are looked up by name rather than assumed from the projection order.
        final int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        final int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

        cursor.moveToFirst();
        final String filename = new File(cursor.getString(nameIndex)).getName();
        String size = Long.toString(cursor.getLong(sizeIndex));
        cursor.close();

        // A cache file of the same name is overwritten here, which is why onActivityResult asks
        // first when one exists.
        File outFile = new File(getContext().getCacheDir(), filename);
        try (InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
             FileOutputStream outputStream = new FileOutputStream(outFile)) {
            int read = 0;
            // Copies in 1024-byte chunks; read returns -1 at the end of the stream, and write uses
            // only the count read, so the last short chunk is written exactly.
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
            // Errors are logged, the partial copy is removed and null is returned.
            Log.e("Exception", e.getMessage());
            outFile.delete();
            return null;
        }
        return outFile.getPath();
    }

    /**
     * Appends a breadcrumb for the folder, lists its visible subfolders and .mbtiles files into
     * fileItems, and pushes both lists to the adapters. The folder at the app's own storage path
     * is left out of the listing. If listing fails, e.g. listFiles returns null for an unreadable
     * folder and Arrays.sort then throws, fileItems becomes null.
     */
    public final void loadFolder(String title, String address){
        if (pathItems == null)
            pathItems = new ArrayList<DeviceRecord>();
        if (fileItems == null)
            fileItems = new ArrayList<DeviceRecord>();

        // The breadcrumb is added before listing, so it stays even when listing fails.
        pathItems.add(new DeviceRecord(0, title, address));

        ArrayList<DeviceRecord> record = null;
        try {
            File[] apps = new File(address).listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Hidden entries are skipped; only folders and names ending in mbtiles pass.
                    if (pathname.isHidden())
                        return false;
                    if (pathname.isDirectory() || pathname.getName().endsWith("mbtiles")) {
                        return true;
                    }
                    return false;
                }
            });
            // This sort by path is replaced by fileComparator whenever there are at least two
            // records.
            Arrays.sort(apps);

            record = new ArrayList<>();

            for(int i = 0; i < apps.length; i++) {
                File f = apps[i];

                // Folders get number 0 and files number 1, which fileComparator and FolderListener
                // switch on.
                if (f.isDirectory()) {      // folder
                    // The folder whose path equals the app's storage path, compared
                    // case-insensitively, is not listed.
                    if (!f.getPath().equalsIgnoreCase(AppUtils.getAppStoragePath(getActivity())))
                        record.add(new DeviceRecord(0, displayName(f.getName()), f.getPath(), f.lastModified(), f.length(), false));
                } else {      // file
                    record.add(new DeviceRecord(1, f.getName(), f.getPath(), f.lastModified(), f.length(), false));
                }
            }

            // Lists of zero or one record need no sorting.
            if (record.size() > 1)
                Collections.sort(record, fileComparator);

        } catch (Exception e){
            e.printStackTrace();
            record = null;
        }

        // fileItems is replaced rather than filled, so the adapter receives a fresh list or null.
        fileItems = record;

        pathAdapter.items = pathItems;
        pathAdapter.notifyDataSetChanged();
        fileAdapter.items = fileItems;
        fileAdapter.notifyDataSetChanged();

        pathAdapter.notifyDataSetChanged();
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the last slash-separated segment, e.g. a/b/c gives c, and a name without slashes
     * comes back unchanged. For null it returns CustomMap_ followed by the current local time in
     * yyyy-MM-dd_HH:mm:ss form.
     */
    public final String displayName(String path) {
        if (path != null) {
            String[] temp = path.split("/");
            return temp[temp.length - 1];
        }

        return "CustomMap_" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Timestamp(System.currentTimeMillis()));
    }

    // folders (type 0) before files (type 1), then by name
    public final Comparator fileComparator = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            DeviceRecord lde = (DeviceRecord) lhs;
            DeviceRecord rde = (DeviceRecord) rhs;

            // Records with any number other than 0 or 1 leave sortResult at 0 and compare equal.
            int sortResult = 0;
            if (lde.number == 0 && rde.number == 0) {
                sortResult = app.common.AppUtils.compareSearchStrings(lde.name, rde.name);
            }

            if (lde.number == 0 && rde.number == 1)
                sortResult = -1;

            if (lde.number == 1 && rde.number == 1)
                sortResult = app.common.AppUtils.compareSearchStrings(lde.name, rde.name);

            if (lde.number == 1 && rde.number == 0)
                sortResult = 1;

            return sortResult;
        }
    };

    /**
     * Checks that the file, or a folder's .mbtiles files, fit in free external storage, then shows
     * a spinner that cannot be cancelled while FileCopyTask copies in the background. Whichever
     * callback runs dismisses the spinner.
     */
    public final void copyFile(File file) {
        long freeBytesInternal = 0;
        // For a plain file the needed size is its length in bytes.
        long requiredBytes = file.length();

        // For a folder the size is the total of the endTime field over its .mbtiles records.
        if (file.isDirectory()) {
            requiredBytes = 0;
            ArrayList<DeviceRecord> record = listMapFiles(file.getPath());

            // A null or empty listing leaves the needed size at 0, so the check passes on any
            // nonzero free space.
            if (record != null && record.size() != 0) {
                for (DeviceRecord f : record) {
                    requiredBytes += f.endTime;
                }
            }
        }
        // The limit is free bytes on external storage, e.g. 1000 free blocks × 4096 =
        // 4,096,000.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        freeBytesInternal = stat.getFreeBlocksLong() * stat.getBlockSizeLong();

        // Refused when the size reaches the limit.
        if (requiredBytes >= freeBytesInternal) {
            // The too-big dialog only closes itself, and no copy is started.
            AppUtils.showCancelableNegativeBuilder(getActivity(), R.string.alert,
                    R.string.dialog_file_size_big, R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }}, true);
            return;
        }

        // The spinner cannot be cancelled, so both callbacks below must dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.custom_download_msg));
        progressDialog.show();

        // The activity is the task's context, used to send the media scanner broadcast.
        new FileCopyTask(getActivity(), new CopyCallback() {
            @Override
            public void onCopyFailed(Exception exception) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "An error has occurred", Toast.LENGTH_SHORT).show();

                // On Android 11 and later a failure also pops this fragment from the back stack.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getParentFragmentManager().popBackStack();
                }
            }

            @Override
            public void onCopyFinished() {
                progressDialog.dismiss();
                // The completion dialog's OK button runs an SdkGatedClickListener wrapping a new
                // FolderListener.
                AppUtils.showCancelableNegativeBuilder(getActivity(), R.string.alert,
                        R.string.down_complete_msg, R.string.dialog_ok, new SdkGatedClickListener(new FolderListener()), true);
            }
        }).execute(file);
    }

    /**
     * Copies one file, or the .mbtiles files of one folder, off the UI thread and returns the copy
     * or null on failure; onPostExecute turns that result into one CopyCallback call.
     */
    public class FileCopyTask extends AsyncTask<File, Void, File> {

        /**
         * Set on the worker thread in doInBackground and read in onPostExecute on the UI thread.
         */
        public Exception error = null;

        public final Context context;

        public final CopyCallback callback;

        public FileCopyTask(Context context, CopyCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected File doInBackground(File... file) {
            File newFile = null;

            // Only the first argument is used; a null one ends the task with a null result and no
            // recorded error.
            if (file[0] == null)
                return null;

            try {
                if (file[0].isDirectory()) {

                    // A folder is copied into a subfolder of app storage named after it, created
                    // if missing; each .mbtiles file keeps its own name.
                    final String newFileName = AppUtils.getAppStoragePath(getActivity()) + "/" + displayName(file[0].getName());
                    newFile = new File(newFileName);
                    if (!newFile.exists())
                        newFile.mkdirs();

                    // If listMapFiles returns null, the loop below throws and the catch turns that
                    // into a failed copy.
                    ArrayList<DeviceRecord> result = listMapFiles(file[0].getPath());

                    for (DeviceRecord f : result)
                        AppUtils.copyFile(new File(f.address), new File(newFile.getPath() + "/" + f.name));
                } else {
                    // This app-storage path is used only below Android 11.
                    String newFileName = AppUtils.getAppStoragePath(getActivity()) + "/" + file[0].getName();

                    // On Android 11 and later maps are kept in the cache dir: a picked document is
                    // already there, any other file is copied in.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        String newCacheFileName = getContext().getCacheDir() + "/" + file[0].getName();

                        newFile = new File(newCacheFileName);
                        // File.equals compares paths, so a picked document that copyUriToCache
                        // already placed in the cache is kept as is, while a tapped file from
                        // storage is copied in.
                        if (!newFile.equals(file[0]))
                            newFile = AppUtils.copyFile(file[0], newFile);
                    } else {
                        newFile = new File(newFileName);

                        newFile = AppUtils.copyFile(file[0], newFile);
                    }
                }

                // The media scanner is told about the copy, whether a single file or the folder
                // copy.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(newFile));
                context.sendBroadcast(intent);

            } catch (Exception e){
                e.printStackTrace();
                error = e;
                newFile = null;
            }

            return newFile;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            // A null file means the copy failed or had no input.
            if (file == null)
                callback.onCopyFailed(null);
            else if (error != null)
                callback.onCopyFailed(error);
            else
                callback.onCopyFinished();
        }
    }

    /**
     * Called on the UI thread from onPostExecute, with exactly one of the two methods per task.
     */
    public interface CopyCallback {
        void onCopyFailed(Exception exception);

        void onCopyFinished();
    }

    /**
     * Lists the visible .mbtiles files directly inside a folder as number-1 records sorted by
     * fileComparator; subfolders are not searched. Returns null if listing fails, e.g. when
     * listFiles returns null for an unreadable folder and Arrays.sort throws.
     */
    public final ArrayList<DeviceRecord> listMapFiles(String address) {
        ArrayList<DeviceRecord> record = null;
        try {

            File[] files = new File(address).listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.isHidden())
                        return false;

                    if (pathname.getName().endsWith("mbtiles")) {
                        return true;
                    }

                    return false;
                }
            });
            Arrays.sort(files);

            record = new ArrayList<>();
            for(int i = 0; i < files.length; i++) {
                File f = files[i];
                record.add(new DeviceRecord(1, f.getName(), f.getPath(), f.lastModified(), f.length(), false));
            }

            if (record.size() > 1)
                Collections.sort(record, fileComparator);

        } catch (Exception e){
            e.printStackTrace();
            record = null;
        }

        return record;
    }

    /**
     * Handles taps in the file list: a folder (number 0) asks for confirmation with RetryListener
     * on OK, and a file (number 1) is copied at once. The tapped item goes into selectedFile
     * first, since RetryListener reads it from the fragment.
     */
    public class FolderListener implements MapFileAdapter.FileSelectionListener {

        /**
         * Gives the standalone dialog listeners that receive this object access to the enclosing
         * fragment.
         */
        public final StorageFragment fragment = StorageFragment.this;

        @Override
        public void onClick(int position, DeviceRecord item) {
            selectedFile = new File(item.address);

            // Any other number only updates selectedFile.
            switch (item.number) {
                case 0:     // folder
                    AppUtils.showCancelableDialogWithPositiveNegative(
                            getActivity(),
                            R.string.alert,
                            selectedFile.getName() + getString(R.string.extracts_folder),
                            R.string.dialog_ok,
                            new RetryListener(this),
                            R.string.cancel,
                            new CancelDismissListener(this),
                            true);
                    break;

                case 1:     // file

                    copyFile(selectedFile);
                    break;
            }
        }
    }
}
