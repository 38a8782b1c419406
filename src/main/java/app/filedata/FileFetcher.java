/*
 * Glide Resource holding one non-null File. It reports the file's runtime class, returns that same
 * object from get, reports a size of 1, and does nothing on recycle.
 */
package app.filedata;

import com.bumptech.glide.load.engine.Resource;

import java.io.File;
import java.util.Objects;

public class FileFetcher implements Resource {
    public final Object file;

    public FileFetcher(File file) {
        this.file = Objects.<File>requireNonNull(file, "Argument must not be null");
    }

    @Override
    public Class getResourceClass() {
        return this.file.getClass();
    }

    @Override
    public final Object get() {
        return this.file;
    }

    @Override
    public final int getSize() {
        return 1;
    }

    @Override
    public void recycle() {
    }
}
