/*
 * Holds Option-to-value pairs that serve as a cache key. Map equality and hash define Options
 * equality, and update feeds each pair to a MessageDigest through that Option's updater, walking
 * entries in map index order. get falls back to the Option's default value when none is set.
 */
package image.codec;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

/**
 * A set of {@link Option} values that also serves as a cache key.
 */
public final class Options implements Key {

  /**
   * Options are matched here by Option equality, which compares only their key strings.
   */
  public final ArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

 
  // Public API.
  @SuppressWarnings("unchecked")
  public <T> T get(Option<T> option) {
    // containsKey is used instead of a null check, so a value explicitly stored as null is
    // returned as null rather than as the default.
    return values.containsKey(option) ? (T) values.get(option) : option.value;
  }


  @Override
  @SuppressWarnings("unchecked")
  public void update(MessageDigest digest) {
    for (int i = 0; i < values.size(); i++) {
      Option<?> key = values.keyAt(i);
      Object value = values.valueAt(i);
      Option.CacheKeyUpdater<Object> keyUpdater = (Option.CacheKeyUpdater<Object>) key.updater;
      if (key.cachedKeyBytes == null) {
        // The key is encoded to UTF-8 once and stored on the Option itself, so every Options
        // holding that Option reuses the bytes.
        key.cachedKeyBytes = key.key.getBytes(CHARSET);
      }
      keyUpdater.update(key.cachedKeyBytes, value, digest);
    }
  }

  public void putAll(Options other) {
    // Entries from the other Options overwrite any existing values for equal Option keys.
    values.putAll((SimpleArrayMap<Option<?>, Object>) other.values);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Options) {
      Options other = (Options) o;
      return values.equals(other.values);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return "Options{" + "values=" + values + '}';
  }
}
