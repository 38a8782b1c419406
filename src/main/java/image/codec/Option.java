package image.codec;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.Objects;

/**
 * A keyed option with a default value.
 *
 * @param <T> The type of the data that will be used to update messages digests when
 *            key uniqueness is calculated for caching.
 */
public final class Option<T> {
  public final T value;
  public final String key;
  public final CacheKeyUpdater<T> updater;

  /**
   * Options.update fills this lazily with the key's UTF-8 bytes. It is volatile so other threads
   * see the array once it is set.
   */
  public volatile byte[] cachedKeyBytes;

  /** Returns a new {@link Option} for the given key and default value. */
  @SuppressWarnings("unchecked")
  public static <T> Option<T> of(String key, T value) {
    // The cast cannot fail at use, because EMPTY_UPDATER never reads its arguments.
    return new Option<>(key, value, (CacheKeyUpdater<T>) EMPTY_UPDATER);
  }

  public Option(String key, T value, CacheKeyUpdater<T> updater) {
    // A null or empty key is rejected; the key alone identifies the option.
    if (TextUtils.isEmpty(key)) {
      throw new IllegalArgumentException("Must not be null or empty");
    }

    this.key = key;
    this.value = value;
    this.updater = Objects.requireNonNull(updater, "Argument must not be null");
  }

  /**
   * Equality and hash use only the key, so options with the same key but different defaults are
   * equal map keys.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof Option) {
      Option<?> other = (Option<?>) o;
      return key.equals(other.key);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Override
  public String toString() {
    return "Option{" + "key='" + key + '\'' + '}';
  }

  /**
   * An interface for updating digests with the value of an {@link Option}.
   *
   * @param <T> The type of the value that will be used to update the digest.
   */
  public interface CacheKeyUpdater<T> {

    /**
     * Optionally updates the given digest.
     *
     * @param keyBytes The bytes of the {@link Option#key}.
     * @param value The current value of the {@link Option} or the
     *              {@link Option#value}.
     * @param messageDigest The {@link MessageDigest} that can be updated.
     */
    void update(byte[] keyBytes, T value, MessageDigest messageDigest);
  }
  /**
   * The default updater adds nothing to the digest, so the option's value never changes the cache
   * key.
   */
  public static final CacheKeyUpdater<Object> EMPTY_UPDATER =  new CacheKeyUpdater<Object>() {
    @Override
    public void update(byte[] keyBytes, Object value, MessageDigest theMessageDigest) {
      // Do nothing.
    }
  };
}
