package app.resource;

import app.fetch.ResourceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Wraps a ByteBuffer without copying it. Every get() hands back the same buffer, rewound to
 * position zero.
 */
public class ByteBufferResource implements ResourceHolder {
    public final ByteBuffer buffer;
    public ByteBufferResource(ByteBuffer buffer) {
        this.buffer = buffer;
    }
    @Override
    public Object get() {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    @Override
    public void recycle() {
    }

    public static class ByteBufferFactory implements ResourceHolder.ResourceFactory {
        @Override
        public Class<ByteBuffer> getResourceClass() {
            return ByteBuffer.class;
        }

        @Override
        public ResourceHolder build(Object data) {
            ByteBuffer byteBuffer = (ByteBuffer) data;
            return new ByteBufferResource(byteBuffer);
        }
    }
}
