/*
 * Collects independent static helpers: identity text for debugging, argument guards that throw, a
 * permission check that also notes the app op, a comparator that ranks character classes in search
 * strings, a blocking page scrape, size and URI predicates, hint copying into an EditorInfo, a
 * matrix-vector product and an int clamp. The helpers share no state with each other, so call
 * order does not matter.
 */
package app.common;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.WithHint;

import org.jsoup.Jsoup;

import java.lang.reflect.Method;
import java.util.Objects;

public class AppUtils {

    public static Method cachedMethod;

    public static boolean initialized = false;

    /**
     * Output is the simple class name, then '{', then the identity hash in hex, e.g.
     * "ArrayList{ff" for hash 255; a null object gives "null".
     */
    public static void appendIdentity(Object obj, StringBuilder sb) {
        if (obj == null)
            sb.append("null");
        else {
            String s = obj.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the full name is cut after its last
            // '.', turning a.b.Foo$1 into Foo$1.
            if (s.length() <= 0) {
                s = obj.getClass().getName();
                int i = s.lastIndexOf('.');
                if (i > 0) {
                    s = s.substring(i + 1);
                }
            }
            sb.append(s);
            sb.append('{');
            sb.append(Integer.toHexString(System.identityHashCode(obj)));
        }
    }

    public static void checkArgument(boolean z, String str) {
        if (!z) {
            throw new IllegalArgumentException(str);
        }
    }

    public static int checkNonNegative(int i) {
        if (i >= 0) {
            return i;
        }
        throw new IllegalArgumentException();
    }

    /**
     * A null obj gives the message "null".
     */
    public static <T> T checkNotNull(T t, Object obj) {
        if (t != null)
            return t;
        else
            throw new NullPointerException(String.valueOf(obj));
    }

    // Returns 0 when granted, -1 when denied and -2 when the app op is refused.
    public static int checkPermissionOp(Context context, String str) {

        int pid = Process.myPid();
        int uid = Process.myUid();
        String pkg = context.getPackageName();
        // A denial by the plain check for this process returns -1 before app ops are consulted; a
        // permission with no app op is then granted outright.
        int result = context.checkPermission(str, pid, uid);
        if (result == PackageManager.PERMISSION_DENIED)
            return PackageManager.PERMISSION_DENIED;

        String op = AppOpsManager.permissionToOp(str);
        if (op == null)
            return PackageManager.PERMISSION_GRANTED;
        // Without a package name, the first package sharing this uid is used; if there is none,
        // the result is denied.
        String pkg2;
        if (pkg != null)
            pkg2 = pkg;
        else {
            String[] packages = context.getPackageManager().getPackagesForUid(uid);
            if (packages != null && packages.length > 0)
                pkg2 = packages[0];
            else
                return PackageManager.PERMISSION_DENIED;
        }
        // Any mode other than MODE_ALLOWED, including MODE_IGNORED and MODE_DEFAULT, yields -2.
        return context.getSystemService(AppOpsManager.class)
                .noteProxyOpNoThrow(op, pkg2) != AppOpsManager.MODE_ALLOWED
                ? -2 : PackageManager.PERMISSION_GRANTED;
    }

    // Mixed character classes compare in reverse; punctuation sorts after letters and digits.
    public static int compareSearchStrings(String a, String b) {

        // Only plain spaces are dropped, so "a b" equals "AB" but a tab still counts.
        a = a.toUpperCase().replaceAll(" ", "");
        b = b.toUpperCase().replaceAll(" ", "");
        int aLength = a.length();
        int bLength = b.length();
        int resultLength = Math.min(aLength, bLength);
        for (int i = 0; i < resultLength; i++) {
            char aChar = a.charAt(i);
            char bChar = b.charAt(i);
            if (aChar != bChar) {
                // Negating the difference between classes puts the higher code point first, which
                // orders Hangul, then letters, then digits; 'A' against '가' returns (65 - 44032) *
                // -1 = 43967, so the Hangul string sorts first.
                if ((isAsciiLetter(aChar) && isHangulSyllable(bChar))
                        || (isHangulSyllable(aChar) && isAsciiLetter(bChar)))
                    return (aChar - bChar) * -1;
                else if ((isAsciiDigit(aChar) && isHangulSyllable(bChar))
                        || (isHangulSyllable(aChar) && isAsciiDigit(bChar)))
                    return (aChar - bChar) * -1;
                else if ((isAsciiDigit(aChar) && isAsciiLetter(bChar))
                        || (isAsciiLetter(aChar) && isAsciiDigit(bChar)))
                    return (aChar - bChar) * -1;
                else if ((isHangulSyllable(aChar) && isAsciiPunctuation(bChar))
                        || (isAsciiPunctuation(aChar) && isHangulSyllable(bChar)))
                    return (aChar - bChar) * -1;
                else if ((isAsciiLetter(aChar) && isAsciiPunctuation(bChar))
                        || (isAsciiPunctuation(aChar) && isAsciiLetter(bChar)))
                    return !isAsciiLetter(aChar) && !isAsciiDigit(aChar) ? 1 : -1;
                else if ((isAsciiDigit(aChar) && isAsciiPunctuation(bChar))
                        || (isAsciiPunctuation(aChar) && isAsciiDigit(bChar)))
                    return !isAsciiLetter(aChar) && !isAsciiDigit(aChar) ? 1 : -1;
                else
                    return aChar - bChar;
            }
        }
        // When one string is a prefix of the other, the shorter one sorts first.
        return aLength - bLength;
    }

    /**
     * The range is 44032 to 55203 inclusive, the precomposed Hangul syllables; the bounds are
     * parsed again on each call.
     */
    public static boolean isHangulSyllable(char c) {
        int start = Integer.parseInt("AC00", 16);
        int end = Integer.parseInt("D7A3", 16);
        return c >= start && c <= end;
    }

    public static boolean isAsciiLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    public static boolean isAsciiDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * The ranges 33–47, 58–64, 91–96 and 123–126 cover each printable ASCII character other than
     * letters, digits and space.
     */
    public static boolean isAsciiPunctuation(char c) {
        return (c >= '!' && c <= '/') || (c >= ':' && c <= '@')
                || (c >= '[' && c <= '`')
                || (c >= '{' && c <= '~');
    }

    // Scrapes a field from the app's Play Store page; null on failure.
    public static String fetchAppTitle(Context context, final String packageName) {
        // On Android's main thread the request throws NetworkOnMainThreadException, which is
        // caught below, so the result is null.
        try {
            // 30000 ms, so 30 seconds.
            // Only the first element matching the selector is read.
            // The "store_server" setting points the lookup at another server, such as a local one.
            return Jsoup.connect(PreferenceManager.getDefaultSharedPreferences(context).getString("store_server", "https://play.google.com") + "/store/apps/details?id=" + packageName + "&hl=en")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get().select(".hAyfc:nth-child(4) .htlgb span").get(0).text();
        } catch (RuntimeException e) {

            // An empty selection makes get(0) throw IndexOutOfBoundsException, which also lands
            // here.
            e.printStackTrace();
        } catch (Exception e) {

            // Checked failures, such as an IOException or a read timeout, also give null.
            e.printStackTrace();
        }
        return null;

    }
    public static boolean isValidSize(final int w, final int h) {

        // Besides the MIN_VALUE check, only upper bounds apply: 512 by 384 passes, 513 by 1 fails
        // and -5 by -5 passes.
        return (w != Integer.MIN_VALUE) && (h != Integer.MIN_VALUE) && (w <= 512) && (h <= 384);
    }
    /**
     * A null URI gives false rather than throwing.
     */
    public static boolean isMediaContentUri(Uri uri) {
        return uri != null
                && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && MediaStore.AUTHORITY.equals(uri.getAuthority());
    }
    public static InputConnection applyHintText(final InputConnection baseConnection,
                                                EditorInfo editorInfo, View editText) {

        // The same connection always comes back; only editorInfo changes, and only when the
        // connection is non-null and no hint is set yet.
        if (baseConnection == null || editorInfo.hintText != null) {
            return baseConnection;
        } else {
            ViewParent parent = editText.getParent();
            // The walk stops at the view root, whose parent is not a View. The nearest
            // WithHint wins.
            while (parent instanceof View) {
                if (parent instanceof WithHint) {
                    editorInfo.hintText = ((WithHint) parent).getHint();
                    return baseConnection;
                }
                parent = parent.getParent();
            }
            return baseConnection;
        }
    }

    // Multiplies a square matrix, stored row by row, with a vector.
    public static float[] multiplyMatrices(float[] WMatrices, float[] HMatrices) {
        // W needs n squared entries for an H of n, e.g. 9 for 3; any mismatch or null gives null,
        // while two empty arrays give an empty result.
        if ((WMatrices != null) && (HMatrices != null) && (WMatrices.length == Math.pow(HMatrices.length, 2))) {
            int count = HMatrices.length;
            float[] returnArray = new float[count];
            // k walks W in storage order, so W {1,2,3,4} with H {5,6} gives {1*5+2*6, 3*5+4*6} =
            // {17, 39}.
            for (int i = 0, k = 0; i < count; i++) {
                returnArray[i] = 0;
                for (int j = 0; j < count; j++) {
                    returnArray[i] = returnArray[i] + WMatrices[k] * HMatrices[j];
                    k++;
                }
            }
            return returnArray;
        }
        return null;
    }
    public static int clamp(final int current, final int min, final int max) {

        // clamp(5, 0, 3) is 3 and clamp(-1, 0, 3) is 0; when min is above max the min test runs
        // first, so clamp(5, 10, 3) is 10 while clamp(20, 10, 3) is 3.
        return current < min ? min : (current > max ? max : current);
    }
}
