/*
 * Wraps a StorageFragment.FolderListener in an object that can be passed wherever a
 * DialogHelper.Callback is expected.
 */
package app.map;

import app.dialog.DialogHelper;

public class DialogCallbackHolder implements DialogHelper.Callback {
        public final StorageFragment.FolderListener listener;
        public DialogCallbackHolder(StorageFragment.FolderListener listener) {
            this.listener = listener;
        }

    }
