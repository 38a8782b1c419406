package app.map;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.model.DeviceRecord;

/**
 * The folder row's "add folder" menu item: asks to copy the folder held in selectedFile.
 */
public class FolderMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final StorageFragment.FolderListener listener;

    public FolderMenuClickListener(StorageFragment.FolderListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        StorageFragment fragment = listener.fragment;
        listener.onClick(0, new DeviceRecord(0, fragment.selectedFile.getName(), fragment.selectedFile.getPath()));
        return true;
    }
}
