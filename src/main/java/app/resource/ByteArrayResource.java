package app.resource;

import d1.t_2;

import java.util.Objects;

/**
 * Holds a non-null byte array; a() reports its length and get() returns the same array.
 */
public class ByteArrayResource implements t_2<byte[]> {
    public final byte[] data;

    public ByteArrayResource(byte[] data) {
        // A null argument fails here with NullPointerException, so data is never null afterwards.
        this.data = Objects.requireNonNull( data, "Argument must not be null");
    }

    @Override
    public int a() {
        return data.length;
    }

    @Override
    public Class<byte[]> d() {
        return byte[].class;
    }

    @Override
    public Object get() {
        return data;
    }

    @Override
    public void b() {

    }
}
