package font;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's typefaces by key ("Normal", "Bold"), filled once by BaseApplication.
 */
public final class FontRegistry {
    public static final FontRegistry instance = new FontRegistry();
    public final Map<String, Typeface> fonts = new HashMap<>();
}
