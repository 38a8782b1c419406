package app.filedata;

import d1.t_2;

import java.io.File;
import java.util.Objects;

public class FileFetcher implements t_2 {
    public final Object file;

    public FileFetcher(File file) {
        // A null file fails here with NullPointerException rather than later in get.
        this.file = Objects.<File>requireNonNull(file, "Argument must not be null");
    }

    @Override
    public Class d() {
        // The runtime class of the held object, which may be a File subclass.
        return this.file.getClass();
    }

    @Override
    public final Object get() {
        return this.file;
    }

    @Override
    public final int a() {
        return 1;
    }

    @Override
    public void b() {
    }
}
