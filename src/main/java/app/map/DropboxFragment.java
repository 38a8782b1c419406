/*
 * Browses a Dropbox account folder by folder in a RecyclerView and downloads a chosen file. The
 * access token lives in TrackingController's prefs under "dropbox_token". If it is absent, it is
 * taken from Auth.getOAuth2Token() after the login dialog's OAuth flow. initClient builds the
 * shared DropboxSession.client, and loadFiles then lists currentPath through FolderListTask.
 * onResume, network broadcasts, folder taps and the back row all run the same token-then-load
 * sequence. Logout clears the token, the auth result and the client, then shows the login dialog
 * again. onCreateView must run first, since it sets prefs and the views the other methods use.
 */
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

public class DropboxFragment extends Fragment implements View.OnClickListener {

    /**
     * Built lazily by showLoginDialog, then reused for later calls.
     */
    public AlertDialog loginDialog;

    public RecyclerView filesList;
    public LinearLayout backLayout;
    public ProgressBar progressBar;
    /**
     * Reset to null on each view creation; DownloadClickListener hands it to downloadFile.
     */
    public FileMetadata selectedFile;

    public FileListAdapter adapter;

    public Menu menu;
    public TrackingController prefs;
    /**
     * "" stands for the account root. setCurrentPath maps null to "", and a folder tap stores the
     * folder's lowercase path.
     */
    public String currentPath;

    /**
     * On "network_changed" with the network up, this reruns the token flow. It is registered in
     * onCreateView and unregistered in onDestroy.
     */
    public final BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent != null){

                String action = intent.getAction();

                if("network_changed".equals(action)){

                    // While offline the broadcast is ignored, and a later "network_changed"
                    // broadcast tries again.
                    if(AppUtils.isNetworkAvailable(getActivity())){

                        String accessToken = prefs.prefs.getString("dropbox_token",null);

                        // With no stored token, Auth.getOAuth2Token() is tried. Only a non-null result is saved
                        // and used; otherwise nothing loads. The same flow repeats in
                        // onFolderSelected, onResume and onClick.
                        if(accessToken == null){
                            accessToken = Auth.getOAuth2Token();
                            if (accessToken != null) {
                                prefs.prefs.edit().putString("dropbox_token", accessToken).apply();
                                initClient(accessToken);
                            }

                        } else {
                            // When a token exists, a linked session only reloads the list; an
                            // unlinked one goes through initClient, which builds the client first.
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
     * The client is created only while DropboxSession.client is null, so a call with a different
     * token reuses the existing client. Logout nulls the client so that the next token gets a
     * fresh one. loadFiles runs in both cases.
     */
    public final void initClient(String accessToken){

        if(DropboxSession.client == null){
            // Create Dropbox client
            OkHttp3Requestor requestor = new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient());

            DbxRequestConfig dbxRequestConfig = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(requestor)
                    .build();

            // DropboxSession.client is static, so every instance of this fragment and downloadFile
            // share it.
            DbxClientV2 client = new DbxClientV2(dbxRequestConfig, accessToken);
            DropboxSession.client = client;
        }

        loadFiles();
    }

    public void loadFiles(){

        // While offline, only an alert is shown and the views keep their current state.
        if (!AppUtils.isNetworkAvailable(getActivity())) {

            AppUtils.showDialogWithNegativeButton(getActivity(), R.string.alert, R.string.dialog_network_check, R.string.dialog_ok);

        } else {

            // Hiding the back row and list and showing the spinner marks a listing in progress;
            // onOptionsItemSelected checks this spinner to refuse logout meanwhile.
            backLayout.setVisibility(View.GONE);
            filesList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // Callers must reach this only after initClient or an earlier session has set the
            // static client.
            if (DropboxSession.client == null) {
                throw new IllegalStateException("Client not initialized.");
            }

            // A new ListFolderHolder for each listing ties the result to this fragment instance.
            FolderListTask.ListCallback callback = new ListFolderHolder();

            // Start Async Task to load files
            new FolderListTask(DropboxSession.client, callback).execute(currentPath);
        }
    }

    /**
     * With a token, setHasOptionsMenu(true) runs. Without one, setHasOptionsMenu(false) runs and a non-cancelable login dialog
     * appears, built once and reused. It is never shown twice at once.
     */
    public void showLoginDialog() {

        // Only the presence of a token is checked here, not whether it is still accepted by the
        // server.
        String accessToken = prefs.prefs.getString("dropbox_token", null);

        if(accessToken != null) {
            // The menu_drive options are offered only while a token is stored.
            setHasOptionsMenu(true);
        }
        else {
            setHasOptionsMenu(false);
            // Built on first need, so the listeners capture the activity current at that time.
            if (loginDialog == null) {

                final FragmentActivity activity = getActivity();

                // The token is not returned here. It is read later through Auth.getOAuth2Token() in onResume() or on
                // a network change.
                DialogInterface.OnClickListener connectListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Start the remote authentication
                        Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropbox_api_key));
                    }
                };

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling login leaves the screen by sending a back press to the
                        // activity.
                        getActivity().onBackPressed();
                    }
                };

                // The dialog uses the Holo Light dialog theme; DialogThemeTwoButtonListenerCopy
                // styles it when it is shown.
                ContextThemeWrapper tc = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);
                AlertDialog dialog = new TitledDialogBuilder(tc, R.string.alert, R.string.dropbox_account_title)
                        .setPositiveButton(R.string.dropbox_connect, connectListener)
                        .setNegativeButton(R.string.cancel, cancelListener)
                        .setCancelable(false)
                        .create();
                dialog.setOnShowListener(new DialogThemeTwoButtonListenerCopy(dialog, activity));

                loginDialog = dialog;
            }

            // onResume calls this on every resume, so the guard stops a second show while the
            // dialog is already up.
            if (!loginDialog.isShowing()) {
                loginDialog.show();
            }
        }
    }

    /**
     * Mapping null to "" keeps currentPath non-null, which onClick and FolderListTask rely on for
     * the root.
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
        // Clearing first removes items added earlier, so only menu_drive's items remain.
        menu.clear();
        inflater.inflate(R.menu.menu_drive, menu);
        // Kept so other code in this fragment can reach the inflated items later.
        this.menu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        IntentFilter filter = new IntentFilter();
        filter.addAction("network_changed");
        // Every onCreateView registers the receiver, so each one needs a matching onDestroy.
        getActivity().registerReceiver(networkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // prefs must be set here, before onResume or any receiver callback reads prefs.prefs.
        prefs = TrackingController.getInstance(getActivity());
        View view = inflater.inflate(R.layout.frag_dropbox, container, false);

        backLayout = (LinearLayout) view.findViewById(R.id.lin_back);
        backLayout.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        filesList = (RecyclerView) view.findViewById(R.id.files_list);

        // Taps on list rows come back through ItemClickCallback.
        adapter = new FileListAdapter(getActivity(), new ItemClickCallback());

        filesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        filesList.addItemDecoration(new DividerItemDecoration(getActivity(), null, true, true));
        filesList.setAdapter(adapter);
        // Each new view starts at the root with no file selected.
        selectedFile = null;
        setCurrentPath((String) null);

        return view;
    }

    /**
     * The file list's click handler; FileListAdapter reaches this fragment through it.
     */
    public class ItemClickCallback implements FileListAdapter.ActionListener {
        /**
         * Exposes the enclosing fragment to code that holds only this callback.
         */
        public final DropboxFragment fragment = DropboxFragment.this;

            public void onFileSelected(FileMetadata file) {
            }

            public void onFolderSelected(FolderMetadata folder) {

                // The path is updated before the token check, so the next listing shows the tapped
                // folder.
                setCurrentPath(folder.getPathLower());

                // This is the same token-then-load sequence as onResume. Without a stored or
                // pending token, the path still changes but nothing loads.
                String accessToken = prefs.prefs.getString("dropbox_token", null);
                if (accessToken == null) {
                    accessToken = Auth.getOAuth2Token();
                    if (accessToken != null) {
                        prefs.prefs.edit().putString("dropbox_token", accessToken).apply();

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
    }

    /**
     * The folder listing's callback; FolderListTask fills this fragment's list through it.
     */
    public class ListFolderHolder implements FolderListTask.ListCallback {
        /**
         * Gives FolderListTask's callback access to the fragment whose list it fills.
         */
        public final DropboxFragment fragment = DropboxFragment.this;
    }

    /**
     * The download's callback; DownloadTask closes the spinner and reports through it.
     */
    public class FragmentCallback implements DownloadTask.DownloadCallback {
        public final DropboxFragment fragment = DropboxFragment.this;
        /**
         * The spinner from downloadFile, handed to the callback so that it can be closed when the
         * download ends.
         */
        public final ProgressDialog dialog;

        public FragmentCallback(ProgressDialog dialog) {
            this.dialog = dialog;
        }
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Logout clears the list, token, auth result and client, in that order, before prompting
        // for login again.
        if(item.getItemId() == R.id.action_logout){
            // Switching account is not allowed while files are loading
            if(!progressBar.isShown()) {
                FileListAdapter fileListAdapter = adapter;
                if(fileListAdapter != null){
                    // The adapter is emptied so that the previous account's files disappear
                    // immediately.
                    fileListAdapter.items.clear();
                    fileListAdapter.notifyDataSetChanged();
                }
                // putString with null removes the key. commit writes synchronously, so
                // showLoginDialog below already reads no token.
                prefs.prefs.edit().putString("dropbox_token",null).commit();
                // Clears the SDK's last authentication result, so a later Auth.getOAuth2Token()
                // cannot hand back the previous account's token.
                AuthActivity.result = null;
                // With the client nulled, initClient builds a new one for the next token instead
                // of reusing the old account's client.
                DropboxSession.client = null;
                showLoginDialog();
            }
            // The logout item is consumed even when it is ignored during loading.
            return true;
        }
        // Any other item is left to other handlers.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        String accessToken = prefs.prefs.getString("dropbox_token",null);
        // Logs only whether a token exists, never its value.
        Log.d("Dev ", " accessToken : " + (accessToken != null));

        if(accessToken == null){
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.prefs.edit().putString("dropbox_token", accessToken).apply();
                initClient(accessToken);
            }

        } else {
            if(DropboxSession.isLinked()){
                loadFiles();
            } else {
                initClient(accessToken);
            }
        }

        // The SDK's user id is saved under "user-id" only when it is non-null and differs from the
        // stored one.
        String userID = Auth.getUid();

        String user = prefs.prefs.getString("user-id",null);

        if(userID != null && !userID.equals(user)){
            prefs.prefs.edit().putString("user-id",userID).apply();
        }

        // Runs after any token has been saved above, so a finished login turns the options menu on
        // instead of showing the dialog again.
        showLoginDialog();
    }

    @Override
    public void onClick(View v) {

        // The back row works only below the root, that is, when currentPath is non-empty.
        if(v.getId() == R.id.lin_back && currentPath != null && !currentPath.isEmpty()) {
            // Drops the last path segment: "/a/b" gives index 2, hence "/a"; "/a" gives index 0,
            // hence "" (the root).
            int index = currentPath.lastIndexOf("/");
            setCurrentPath(currentPath.substring(0,index));

            // The same token-then-load sequence runs for the parent folder.
            String accessToken = prefs.prefs.getString("dropbox_token", null);
            if (accessToken == null) {
                accessToken = Auth.getOAuth2Token();
                if (accessToken != null) {
                    prefs.prefs.edit().putString("dropbox_token", accessToken).apply();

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
     * The spinner cannot be cancelled and stays until DownloadTask closes it and reports the
     * result.
     */
    public final void downloadFile(FileMetadata file) {

            // The spinner is shown before the client check, as soon as the download is requested.
            final ProgressDialog progressDialog= new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.custom_download_msg));
            progressDialog.show();

            FragmentActivity context = getActivity();

            // A download needs a client already built by initClient.
            if (DropboxSession.client == null) {
                throw new IllegalStateException("Client not initialized.");
            }

            DownloadTask.DownloadCallback callback = new FragmentCallback(progressDialog);

            // Start Async Task to download file
            new DownloadTask(context, DropboxSession.client, callback).execute(file);
    }

    public enum PermissionGroup {
        /**
         * The DOWNLOAD list is chosen once when the enum loads. On Android 13 and later it holds
         * the three media-read permissions; on earlier versions it holds external storage write
         * and read.
         */
        DOWNLOAD(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                new String[] {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO",
                        "android.permission.READ_MEDIA_VIDEO"} :
                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}),
        UPLOAD("android.permission.READ_EXTERNAL_STORAGE");

        public final String[] permissions;

        /**
         * The varargs parameter receives DOWNLOAD's array as is, and receives UPLOAD's single
         * string as a one-element array.
         */
        PermissionGroup(String... permissions) {
            this.permissions = permissions;
        }
    }
}
