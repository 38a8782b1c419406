package app.fetch;

import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

/**
 * Lets one InputStream be read more than once: it is wrapped in a buffered stream that is marked
 * at its start, and rewindAndGet() resets to that mark.
 */
public final class StreamRewinder implements DataRewinder<InputStream> {

  public static final class Factory implements DataRewinder.Factory<InputStream> {
    public final ArrayPool pool;
    public Factory(ArrayPool pool) {
      this.pool = pool;
    }

    @Override
    public DataRewinder<InputStream> build(InputStream data) {
      return new StreamRewinder(data, pool);
    }

    @Override
    public Class<InputStream> getDataClass() {
      return InputStream.class;
    }
  }

  public final RecyclableBufferedInputStream stream;

  public StreamRewinder(InputStream is, ArrayPool byteArrayPool) {
    stream = new RecyclableBufferedInputStream(is, byteArrayPool);
    // Mark the beginning of the stream so that resets can read from the beginning.
    stream.mark(5242880);
  }

  /**
   * Rewinds the stream to its mark and returns it.
   *
   * @throws IOException If there is an error resetting the stream.
   */
  @Override
  public InputStream rewindAndGet() throws IOException {
    // By the InputStream mark/reset contract, the reset can fail once more bytes than the mark
    // limit have been read since construction.
    stream.reset();
    return stream;
  }

  @Override
  public void cleanup() {
    stream.release();
  }
}
