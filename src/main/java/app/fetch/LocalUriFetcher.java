package app.fetch;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

/**
 * Loads a local Uri through a ContentResolver. Subclasses decide how the data is opened and
 * closed; this class decides when.
 */
public abstract class LocalUriFetcher<T> implements DataFetcher<T> {
    public final Uri uri;
    public final ContentResolver resolver;
    public T data;

    public LocalUriFetcher(ContentResolver resolver, Uri uri) {
        this.resolver = resolver;
        this.uri = uri;
    }

    /**
     * Opens the data for the given Uri.
     *
     * @param uri      The {@link android.net.Uri} to load.
     * @param resolver The {@link android.content.ContentResolver} to open the Uri with.
     * @return The data obtained from the given uri.
     * @throws FileNotFoundException This exception will be caught and passed to the {@link
     *                               DataCallback} for handling.
     */
    public abstract T openData(Uri uri, ContentResolver resolver)
            throws FileNotFoundException;

    /**
     * Closes the data object if necessary (for example if the data object is an {@link
     * java.io.InputStream}).
     *
     * @param data The data to close.
     * @throws IOException If the data fails to close.
     */
    public abstract void closeData(T data) throws IOException;

    @Override
    public final void loadData(Priority priority, DataCallback<? super T> callback) {
        T result;
        try {
            // Only FileNotFoundException is routed to onLoadFailed. Any other exception from
            // openData leaves loadData uncaught.
            result = openData(uri, resolver);
        } catch (FileNotFoundException e) {
            if (Log.isLoggable("LocalUriFetcher", Log.DEBUG)) {
                Log.d("LocalUriFetcher", "Failed to open Uri", e);
            }
            callback.onLoadFailed(e);
            return;
        }
        // Stored only on success, so cleanup has something to close. After a failed open, data
        // stays null and cleanup does nothing.
        data = result;
        callback.onDataReady(data);
    }

    @Override
    public void cleanup() {
        if (data != null) {
            try {
                // A failure while closing is swallowed, so cleanup never throws.
                closeData(data);
            } catch (IOException e) {
                // Ignored.
            }
        }
    }

    @Override
    public void cancel() {
        // Do nothing.
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
