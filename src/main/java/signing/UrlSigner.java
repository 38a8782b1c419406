package signing;

import android.content.Context;
import android.util.Base64;

import com.zenvera.gspathfinder.R;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs Google Static Maps request URLs: an HMAC-SHA1 of path and query under the URL-safe
 * base64 signing secret, appended as the signature parameter.
 */
public class UrlSigner {
    public byte[] key;

    /** Throws IllegalArgumentException when keyString is not URL-safe base64. */
    public UrlSigner(String keyString) {
        this.key = Base64.decode(keyString, Base64.URL_SAFE);
    }

    /** path?query&signature=..., signed with the app's static maps secret. */
    public static String buildPathAndQuery(Context context, String path, String query) throws Exception {
        return new UrlSigner(context.getString(R.string.static_maps_key)).signRequest(path, query);
    }

    public String signRequest(String path, String query) throws Exception {
        String resource = path + '?' + query;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] signature = mac.doFinal(resource.getBytes("UTF-8"));
        return resource + "&signature=" + Base64.encodeToString(signature, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
