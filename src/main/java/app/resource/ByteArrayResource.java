package app.resource;

import com.bumptech.glide.load.engine.Resource;

import java.util.Objects;

/**
 * Holds a non-null byte array; getSize() reports its length and get() returns the same array.
 */
public class ByteArrayResource implements Resource<byte[]> {
    public final byte[] data;

    public ByteArrayResource(byte[] data) {
        // A null argument fails here with NullPointerException, so data is never null afterwards.
        this.data = Objects.requireNonNull( data, "Argument must not be null");
    }

    @Override
    public int getSize() {
        return data.length;
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        return data;
    }

    @Override
    public void recycle() {

    }
}
