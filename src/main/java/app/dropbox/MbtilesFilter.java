/*
 * Accepts non-hidden files whose names end in "mbtiles", dot not required.
 */
package app.dropbox;

import java.io.File;
import java.io.FileFilter;

class MbtilesFilter implements FileFilter {
    MbtilesFilter(FileListAdapter.ItemViewHolder ivh){

    };
    public boolean accept(File file) {
        String fileName = file.getName();
        if(fileName.endsWith("mbtiles")){
            if(!file.isHidden()){
                return true;
            }
        }
        return false;
    }
}
