/*
 * A Key that turns a Resource into another Resource for a given output width and height.
 */
package image.codec;

import android.content.Context;

import com.bumptech.glide.load.engine.Resource;

public interface Transformation<T> extends Key {

  Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight);
}
