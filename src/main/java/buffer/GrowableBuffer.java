/*
 * Byte array that grows as writes go past its end; length is the highest end offset written, or
 * the initial array size, kept separate from the capacity data.length.
 */
package buffer;

import java.nio.ByteBuffer;

public class GrowableBuffer {
    public byte[] data;
    public long length;

    public GrowableBuffer(byte[] buffer) {
        length = buffer.length;
        data = buffer;
    }

    /**
     * Copies buffer.capacity() bytes starting at the buffer's current position, so the buffer must
     * have that many bytes remaining, and address plus capacity must fit in an int.
     */
    public void writeAt(ByteBuffer buffer, long address) {
        if (address + buffer.capacity() > data.length) {
            int minIncrease = 4096;
            long incresedBufferIncrease = (long) (data.length * 0.25);
            long bufferIncrease = address + buffer.capacity() - data.length;

            // Growth is the larger of the shortfall and a quarter of the current size, but never
            // below 4096: writing 100 bytes at the end of a 10,000-byte array adds 4096, while a
            // 40,000-byte array gains 10,000.
            if ((bufferIncrease < minIncrease) && (incresedBufferIncrease < minIncrease)) bufferIncrease = minIncrease;
            else if (incresedBufferIncrease > bufferIncrease) bufferIncrease = incresedBufferIncrease;
            byte[] expandedBuffer = new byte[(int) (data.length + bufferIncrease)];

            // Only the first length bytes are copied; the rest of the new array starts as zeros.
            System.arraycopy(data, 0, expandedBuffer, 0, (int) length);
            data = expandedBuffer;
        }

        buffer.get(data, (int) address , buffer.capacity());
        if (address + buffer.capacity() > length) length = address + buffer.capacity();
    }
}
