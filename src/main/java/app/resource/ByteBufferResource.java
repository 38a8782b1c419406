/*
 * Glide DataRewinder for ByteBuffer data. rewindAndGet moves the same buffer back to position 0 so
 * it can be read from the start again. The nested factory wraps each incoming buffer in a new
 * rewinder.
 */
package app.resource;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferResource implements DataRewinder<ByteBuffer> {
    public final ByteBuffer buffer;
    public ByteBufferResource(ByteBuffer buffer) {
        this.buffer = buffer;
    }
    @Override
    public ByteBuffer rewindAndGet() {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * Nothing is released; the buffer is neither cleared nor dropped.
     */
    @Override
    public void cleanup() {
    }

    public static class ByteBufferFactory implements DataRewinder.Factory<ByteBuffer> {
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public DataRewinder<ByteBuffer> build(ByteBuffer data) {
            // The buffer is wrapped without copying, so the rewinder and the caller share its
            // position.
            ByteBuffer byteBuffer = (ByteBuffer) data;
            return new ByteBufferResource(byteBuffer);
        }
    }
}
