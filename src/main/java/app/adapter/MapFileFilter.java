/*
 * Accepts visible entries whose names end in "mbtiles", matched case-sensitively and without
 * requiring a dot before it.
 */
package app.adapter;

import java.io.File;
import java.io.FileFilter;

public class MapFileFilter implements FileFilter {

    public MapFileFilter(MapFileAdapter.FileViewHolder fileViewHolder) {
    }

    @Override
    public boolean accept(File file) {
        return file.getName().endsWith("mbtiles")
                && !file.isHidden();
    }

}
