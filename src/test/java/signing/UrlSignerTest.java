package signing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlSignerTest {
    @Test
    public void signsPathAndQueryLikeGooglesExample() throws Exception {
        // The worked example of Google's URL-signing documentation.
        UrlSigner signer = new UrlSigner("vNIXE0xscrmjlyV-12Nj_BvUPaw=");
        assertEquals("/maps/api/geocode/json?address=New+York&client=clientID&signature=chaRF2hTJKOScPr-RQCEhZbSzIE=",
                signer.signRequest("/maps/api/geocode/json", "address=New+York&client=clientID"));
    }
}
