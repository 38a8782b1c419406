/*
 * Drives AddCustomMapActivity under Robolectric by clicking its source rows and checks the
 * fragment pages it shows over the source list. Each page must fill the content frame with an
 * opaque background, and the help page's expandable topics must open their guide. The Dropbox page
 * must first start Dropbox sign-in, then, once a token and a network are present, end its folder
 * listing on an error toast. Static singletons are cleared before each test, and the main looper
 * is idled after each click so posted fragment work runs before anything is checked.
 */
package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.dropbox.core.android.AuthActivity;
import com.zenvera.gspathfinder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.dropbox.DropboxSession;
import app.map.HelpFragment;
import app.map2.TrackingController;

/**
 * The add-custom-map screen as the custom maps tab opens it: its source list and the pages it
 * lays over that list.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCustomMapTest {

    /**
     * TrackingController.instance and DropboxSession.client are statics that outlive a single
     * test, so they are cleared so that each test starts from nothing.
     */
    @Before
    public void reset() {
        TrackingController.instance = null;
        DropboxSession.client = null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the screen fresh, clicks the source row with the given view id and idles, so the page
     * it shows is attached before the caller looks at it.
     */
    AddCustomMapActivity open(int source) {
        AddCustomMapActivity activity = Robolectric.buildActivity(AddCustomMapActivity.class).setup().get();
        activity.findViewById(source).performClick();
        idle();
        return activity;
    }

    @Test
    public void eachPageCoversTheSourceList() {
        AddCustomMapActivity activity = Robolectric.buildActivity(AddCustomMapActivity.class).setup().get();
        View frame = activity.findViewById(R.id.content_frame);
        // The tags of the pages that select can show; each one is shown, checked, then popped with
        // back before the next tag is tried.
        for (String tag : new String[] {"acms", "acmd", "htacm"}) {
            activity.select(tag);
            idle();
            View page = activity.fragmentManager.findFragmentByTag(tag).getView();
            // A page as tall as the frame with an opaque background means the source list beneath
            // it cannot show through.
            assertEquals(tag, frame.getHeight(), page.getHeight());
            assertEquals(tag, PixelFormat.OPAQUE, page.getBackground().getOpacity());
            activity.onBackPressed();
            idle();
        }
    }

    @Test
    public void helpTopicExpandsAndItsRowOpensTheGuide() {
        AddCustomMapActivity activity = open(R.id.lin_help);
        HelpFragment help = activity.helpFragment;
        ExpandableListView topics = help.expandableList;
        // Clicks the group at position 1 the way a list tap would, passing its view, position and
        // id.
        topics.performItemClick(topics.getChildAt(1), 1, topics.getItemIdAtPosition(1));
        idle();
        assertTrue(topics.isGroupExpanded(1));
        // Rows: topic 0, topic 1, its description, then its first guide.
        topics.getChildAt(3).performClick();
        assertEquals(View.VISIBLE, help.infoContainer.getVisibility());
        // The topic's first guide is section 0.
        assertEquals(0, help.currentSection);
    }

    @Test
    public void dropboxPageStartsSignInAndWithATokenReachesItsListErrorPath() throws Exception {
        AddCustomMapActivity activity = open(R.id.lin_dropbox);
        // With no stored token, the page shows a sign-in dialog, and its positive button starts
        // Dropbox's AuthActivity.
        AlertDialog login = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());

        // Signed in: with its token stored and a network, the page lists the root folder. Dropbox's
        // servers are out of reach here, so the listing takes its error path.
        Context context = RuntimeEnvironment.getApplication();
        // Stores a token under dropbox_token and marks Wi-Fi connected, then the screen is
        // reopened so the page takes its signed-in path.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dropbox_token", "token").commit();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity = open(R.id.lin_dropbox);
        // The listing answers off the main thread, so the test polls up to 100 times at 100 ms
        // (about 10 seconds), idling the looper until a toast appears.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("An error has occurred", ShadowToast.getTextOfLatestToast());
        Fragment page = activity.fragmentManager.findFragmentByTag("acmd");
        // After the error, the page hides its progress bar.
        assertEquals(View.GONE, page.getView().findViewById(R.id.progressBar).getVisibility());
    }
}
