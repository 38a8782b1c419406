package app.map;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvera.gspathfinder.R;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.http.SSLConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import androidx.appcompat.view.ContextThemeWrapper;
import app.dialog.AppUtils;
import app.dialog.DialogThemeTwoButtonListenerCopy;
import app.dialog.DividerItemDecoration;
import app.dropbox.DownloadTask;
import app.dropbox.DropboxSession;
import app.dropbox.FileListAdapter;
import app.dropbox.FolderListTask;
import app.list.TitledDialogBuilder;
import app.map2.TrackingController;

/**
 * Browses Dropbox folders and downloads a chosen file. The token lives under "dropbox_token", and
 * no value means signed out. currentPath "" is the root.
 */
public class DropboxFragment extends Fragment implements View.OnClickListener {

    public AlertDialog loginDialog;

    public RecyclerView filesList;
    public LinearLayout backLayout;
    public ProgressBar progressBar;
    public FileMetadata selectedFile;

    public FileListAdapter adapter;

    public Menu menu;
    public TrackingController prefs;
    public String currentPath;

    /**
     * On "network_changed" with the network up, this reruns the token flow. It is registered in
     * onCreateView and unregistered in T().
     */
    public final BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent != null){

                String action = intent.getAction();

                if("network_changed".equals(action)){

                    if(AppUtils.isNetworkAvailable(i())){

                        String accessToken = prefs.preferences.getString("dropbox_token",null);

                        // With no stored token, Auth.b() is tried. Only a non-null result is saved
                        // and used; otherwise nothing loads. The same flow repeats in
                        // onFolderSelected, b0 and onClick.
                        if(accessToken == null){
                            accessToken = Auth.b();
                            if (accessToken != null) {
                                prefs.preferences.edit().putString("dropbox_token", accessToken).apply();
                                initClient(accessToken);
                            }

                        } else {
                            // initClient lists on its own after building, so only one of the two
                            // calls is needed.
                            if(DropboxSession.isLinked()){
                                loadFiles();
                            } else {
                                initClient(accessToken);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Builds the shared client only once. Later calls keep it even when accessToken differs, and
     * then always list the folder.
     */
    public final void initClient(String accessToken){

        if(DropboxSession.client == null){
            // Create Dropbox client
            DbxRequestConfig.Builder builder
                    = new DbxRequestConfig.Builder("examples-v2-demo", null);
            i3.t_2.b_2 okHttpBuilder = new i3.t_2.b_2();

            long connectTimeoutMillis = HttpRequestor.a;
            TimeUnit unit = TimeUnit.MILLISECONDS;
            okHttpBuilder.u = j3.c_2.c("timeout", connectTimeoutMillis, unit);
            long readTimeoutMillis = HttpRequestor.b;
            okHttpBuilder.v = j3.c_2.c("timeout", readTimeoutMillis, unit);
            okHttpBuilder.w = j3.c_2.c("timeout", readTimeoutMillis, unit);

            final SSLSocketFactory sSLSocketFactory = SSLConfig.b;
            X509TrustManager x509TrustManager = SSLConfig.a;
            // Fails with a named message before the client is built if SSLConfig supplies no
            // socket factory or trust manager.
            Objects.requireNonNull(sSLSocketFactory, "sslSocketFactory == null");
            Objects.requireNonNull(x509TrustManager, "trustManager == null");
            okHttpBuilder.j = sSLSocketFactory;
            okHttpBuilder.k = p3.e_2.a.c(x509TrustManager);

            i3.t_2 okHttpClient = new i3.t_2(okHttpBuilder);
            OkHttp3Requestor requestor = new OkHttp3Requestor(okHttpClient);

            builder.b = requestor;

            DbxRequestConfig dbxRequestConfig = new DbxRequestConfig("examples-v2-demo", null, requestor, 0, null);

            DbxClientV2 client = new DbxClientV2(dbxRequestConfig, accessToken);
            DropboxSession.client = client;
        }

        loadFiles();
    }

    /**
     * Needs the views from onCreateView. Without a network only the alert dialog appears. Both
     * callbacks hide the progress bar.
     */
    public void loadFiles(){

        if (!AppUtils.isNetworkAvailable(i())) {

            AppUtils.showDialogWithNegativeButton(i(), R.string.alert, R.string.dialog_network_check, R.string.dialog_ok);

        } else {

            backLayout.setVisibility(View.GONE);
            filesList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // Listing needs the shared client, which initClient sets before calling here.
            if (DropboxSession.client == null) {
                throw new IllegalStateException("Client not initialized.");
            }

            FolderListTask.ListCallback callback = new FolderListTask.ListCallback() {

                @Override
                public void onList(ListFolderResult result) {

                    List<Metadata> newHolder = new ArrayList<>();
                    newHolder.addAll(result.getEntries());

                    // On an empty folder the adapter keeps its previous entries; only the views
                    // are restored.
                    if (newHolder.size() == 0) {
                        Toast.makeText(i(), "No file found", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        backLayout.setVisibility(View.VISIBLE);
                        filesList.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Folders first, then by name
                    Collections.sort(newHolder, new Comparator<Metadata>() {

                        // Within one class, names compare case-sensitively, so "B" sorts before
                        // "a" (66 < 97). Folders always precede other kinds. The case-insensitive
                        // compare is reached only for two different non-folder classes.
                        public int compare(Metadata e1, Metadata e2) {

                            if (e1.getClass() == e2.getClass()) {
                                return e1.getName().compareTo(e2.getName());
                            } else if (e1 instanceof FolderMetadata) {
                                return -1;
                            } else if (e2 instanceof FolderMetadata) {
                                return 1;
                            }

                            return e1.getName().toLowerCase().compareTo(e2.getName().toLowerCase());
                        }
                    });

                    adapter.setFiles(newHolder);
                    progressBar.setVisibility(View.GONE);
                    backLayout.setVisibility(View.VISIBLE);
                    filesList.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(Exception e) {

                    // The list and back bar stay hidden after an error until another load
                    // succeeds.
                    progressBar.setVisibility(View.GONE);
                    AppUtils.showDialogWithNegativeButton(i(), R.string.alert, R.string.dropbox_load_file_msg, R.string.dialog_ok);
                }
            };

            // Start Async Task to load files
            new FolderListTask(DropboxSession.client, callback).execute(currentPath);
        }
    }

    /**
     * With a token, s0(true) runs. Without one, s0(false) runs and a non-cancelable login dialog
     * appears, built once and reused. It is never shown twice at once.
     */
    public void showLoginDialog() {

        String accessToken = prefs.preferences.getString("dropbox_token", null);

        if(accessToken != null) {
            s0(true);
        }
        else {
            s0(false);
            if (loginDialog == null) {

                final FragmentActivity activity = i();

                // The token is not returned here. It is read later through Auth.b() in b0() or on
                // a network change.
                DialogInterface.OnClickListener connectListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Start the remote authentication
                        Auth.c(i(), C(R.string.dropbox_api_key));
                    }
                };

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Since the dialog is not cancelable, this button is the only way out and
                        // leaves the screen.
                        i().onBackPressed();
                    }
                };

                ContextThemeWrapper tc = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);
                AlertDialog dialog = new TitledDialogBuilder(tc, R.string.alert, R.string.dropbox_account_title)
                        .setPositiveButton(R.string.dropbox_connect, connectListener)
                        .setNegativeButton(R.string.cancel, cancelListener)
                        .setCancelable(false)
                        .create();
                dialog.setOnShowListener(new DialogThemeTwoButtonListenerCopy(dialog, activity));

                loginDialog = dialog;
            }

            if (!loginDialog.isShowing()) {
                loginDialog.show();
            }
        }
    }

    /**
     * null becomes "", the root, so currentPath is never null once the view is created.
     */
    public final void setCurrentPath(String path) {
        if(path == null) {
            currentPath = "";
        }
        else {
            currentPath = path;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears earlier items so only menu_drive's entries show.
        menu.clear();
        inflater.inflate(R.menu.menu_drive, menu);
        this.menu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        IntentFilter filter = new IntentFilter();
        filter.addAction("network_changed");
        // Every onCreateView registers the receiver, so each one needs a matching T().
        i().registerReceiver(networkReceiver,filter);

        prefs = TrackingController.getInstance(i());
        View view = inflater.inflate(R.layout.frag_dropbox, container, false);

        backLayout = (LinearLayout) view.findViewById(R.id.lin_back);
        backLayout.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        filesList = (RecyclerView) view.findViewById(R.id.files_list);

        adapter = new FileListAdapter(i(), new FileListAdapter.ActionListener() {
            public void onFileSelected(FileMetadata file) {
            }

            // Opening a folder moves currentPath to its lowercase path and relists through the
            // usual token flow.
            public void onFolderSelected(FolderMetadata folder) {

                setCurrentPath(folder.getPathLower());

                String accessToken = prefs.preferences.getString("dropbox_token", null);
                if (accessToken == null) {
                    accessToken = Auth.b();
                    if (accessToken != null) {
                        prefs.preferences.edit().putString("dropbox_token", accessToken).apply();

                        initClient(accessToken);
                    }

                } else {
                    if (DropboxSession.isLinked()) {
                        loadFiles();
                    } else {
                        initClient(accessToken);
                    }
                }
            }

            public void onFolderSelected(FolderMetadata folder, boolean listAll) {
            }
        });

        filesList.setLayoutManager(new LinearLayoutManager(i()));
        filesList.h(new DividerItemDecoration(i(), null, true, true));
        filesList.setAdapter(adapter);
        selectedFile = null;
        // Each new view starts at the root with no file selected.
        setCurrentPath((String) null);

        return view;
    }

    @Override
    public void T() {
        i().unregisterReceiver(networkReceiver);
        G = true;
    }

    @Override
    public boolean Y(MenuItem item) {

        if(item.getItemId() == R.id.action_logout){
            // Switching account is not allowed while files are loading
            if(!progressBar.isShown()) {
                FileListAdapter fileListAdapter = adapter;
                if(fileListAdapter != null){
                    fileListAdapter.items.clear();
                    fileListAdapter.a.a();
                }
                // A null value removes the key, so showLoginDialog then finds no token. commit()
                // writes this synchronously.
                prefs.preferences.edit().putString("dropbox_token",null).commit();
                showLoginDialog();
            }
            // Logout is consumed even when a load in progress makes it a no-op.
            return true;
        }
        return false;
    }

    @Override
    public void b0() {
        // Picks up a newly granted token and records a changed Dropbox "UID" under "user-id". It
        // then shows or hides the login dialog to match.
        String accessToken = prefs.preferences.getString("dropbox_token",null);
        // Logs only whether a token exists, never its value.
        Log.d("Dev ", " accessToken : " + (accessToken != null));

        if(accessToken == null){
            accessToken = Auth.b();
            if (accessToken != null) {
                prefs.preferences.edit().putString("dropbox_token", accessToken).apply();
                initClient(accessToken);
            }

        } else {
            if(DropboxSession.isLinked()){
                loadFiles();
            } else {
                initClient(accessToken);
            }
        }

        String userID = Auth.a() == null ? null: AuthActivity.s.getStringExtra("UID");

        String user = prefs.preferences.getString("user-id",null);

        if(userID != null && !userID.equals(user)){
            prefs.preferences.edit().putString("user-id",userID).apply();
        }

        showLoginDialog();
        G = true;
    }

    @Override
    public void onClick(View v) {

        // "/a/b" gives lastIndexOf 2, so the parent is "/a". "/a" gives 0, so the parent is "",
        // the root. At the root, back does nothing.
        if(v.getId() == R.id.lin_back && currentPath != null && !currentPath.isEmpty()) {
            int index = currentPath.lastIndexOf("/");
            setCurrentPath(currentPath.substring(0,index));

            String accessToken = prefs.preferences.getString("dropbox_token", null);
            if (accessToken == null) {
                accessToken = Auth.b();
                if (accessToken != null) {
                    prefs.preferences.edit().putString("dropbox_token", accessToken).apply();

                    initClient(accessToken);
                }

            } else {
                if (DropboxSession.isLinked()) {
                    loadFiles();
                } else {
                    initClient(accessToken);
                }
            }
        }
    }

    /**
     * The spinner cannot be cancelled and stays until the callback runs. Only "success", in any
     * case, notifies m(); any other message shows the failure dialog.
     */
    public final void downloadFile(FileMetadata file) {

            final ProgressDialog progressDialog= new ProgressDialog(i());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(C(R.string.custom_download_msg));
            progressDialog.show();

            FragmentActivity context = i();

            if (DropboxSession.client == null) {
                throw new IllegalStateException("Client not initialized.");
            }

            DownloadTask.DownloadCallback callback = new DownloadTask.DownloadCallback() {

                @Override
                public void onDownLoadComplete(String msg) {

                    progressDialog.dismiss();

                    if (msg.equalsIgnoreCase("success")) {
                        final MapLoadedListener mapLoadedListenerObj = m();
                        if(mapLoadedListenerObj != null){
                            mapLoadedListenerObj.e();
                        }
                    } else {
                        AppUtils.showDialogWithNegativeButton(i(), R.string.alert, R.string.dropbox_load_failed_msg, R.string.dialog_ok);
                    }
                }
            };

            // Start Async Task to download file
            new DownloadTask(context, DropboxSession.client, callback).execute(file);
    }

    /**
     * From API 33 on, storage permissions no longer cover media files, so DOWNLOAD asks for the
     * READ_MEDIA_* set instead. The SDK check runs once, at enum initialisation.
     */
    public enum PermissionGroup {
        DOWNLOAD(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                new String[] {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO",
                        "android.permission.READ_MEDIA_VIDEO"} :
                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}),
        UPLOAD("android.permission.READ_EXTERNAL_STORAGE");

        public final String[] permissions;

        PermissionGroup(String... permissions) {
            this.permissions = permissions;
        }
    }
}
