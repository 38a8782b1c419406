/*
 * Opens the crop screen, switches it to satellite, and checks that the tile URL it builds is a
 * signed static-map request. The signature is checked against one computed here from the app's key
 * resource. The tile_server preference only sets the scheme and host of the URL, which is compared
 * as text and never fetched here.
 */
package com.zenvera.gspathfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenvera.gspathfinder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.db.DogDatabase;
import app.map2.TrackingController;
import app.model.TrackPoint;

/** The crop screen's satellite tiles come from the static-map service, each request signed. */
@RunWith(RobolectricTestRunner.class)
public class StaticMapTilesTest {
    @Test
    public void satelliteTilesAreSignedStaticMapRequests() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Cleared so the screen does not reuse instances left by another test.
        TrackingController.instance = null;
        DogDatabase.instance = null;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tile_server", "http://127.0.0.1:9").commit();
        // Gives the crop screen a known last location. The finally block clears it so later tests
        // see none.
        MainActivity2.lastLocation2 = new TrackPoint(45.5, 5.5, 0.0, 5.0);
        try {
            CropMapActivity activity = Robolectric.buildActivity(CropMapActivity.class).setup().get();
            // Runs work posted during setup before the satellite button is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.btn_map_satellite).performClick();

            // Asks for one tile at zoom 4. The query is checked for that zoom and for a fixed
            // 256×256 hybrid image.
            URL url = activity.tileProvider.getTileUrl(8, 5, 4);
            assertEquals("/maps/api/staticmap", url.getPath());
            String query = url.getQuery();
            assertTrue(query, query.contains("&zoom=4&maptype=hybrid&size=256x256"));
            // The signature is the HMAC-SHA1 of path and query under the app's URL-safe base64 secret.
            String unsigned = url.getPath() + "?" + query.substring(0, query.indexOf("&signature="));
            Mac mac = Mac.getInstance("HmacSHA1");
            // The key resource is URL-safe base64 and is decoded to raw bytes before being used as
            // the HMAC key.
            mac.init(new SecretKeySpec(Base64.getUrlDecoder().decode(context.getString(R.string.static_maps_key)), "HmacSHA1"));
            String signature = Base64.getUrlEncoder().encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
            // The whole URL must be the tile server, then the signed text, then the URL-safe
            // base64 signature, in that order.
            assertEquals("http://127.0.0.1:9" + unsigned + "&signature=" + signature, url.toString());
        } finally {
            MainActivity2.lastLocation2 = null;
        }
    }
}
