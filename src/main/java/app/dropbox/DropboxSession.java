/*
 * Holds one shared Dropbox client statically; non-null counts as linked.
 */
package app.dropbox;

import com.dropbox.core.v2.DbxClientV2;

public class DropboxSession {
    public static DbxClientV2 client = null;
    public static boolean isLinked() {return  client!=null; }
}
