package app.ui;

import com.zenvera.gspathfinder.activity.DownloadMapActivity;

/**
 * Utility for file path operations on DownloadMapActivity.
 */
public final class FilePaths {

    /**
     * Builds a file path by appending the given suffix to the app's files directory path.
     *
     * @param activity   the DownloadMapActivity context
     * @param sb         a reusable StringBuilder
     * @param suffix     the path suffix
     * @return the full file path
     */
    public static String buildPath(DownloadMapActivity activity, StringBuilder sb, String suffix) {
        // Appends to whatever sb already holds, so pass an empty builder. No separator is added,
        // so the suffix must supply one.
        sb.append(activity.getFilesDir());
        sb.append(suffix);
        return sb.toString();
    }
}
