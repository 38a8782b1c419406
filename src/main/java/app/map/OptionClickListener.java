package app.map;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/**
 * Hands the option's permissions to ActivityCompat.requestPermissions, with its enum ordinal as the number, so reordering
 * PermissionGroup changes that number.
 */
public class OptionClickListener implements DialogInterface.OnClickListener {

    private final DropboxFragment host;

    private final DropboxFragment.PermissionGroup option;

    public OptionClickListener(DropboxFragment host, DropboxFragment.PermissionGroup option){
        this.host = host;
        this.option = option;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(host.getActivity(), option.permissions, option.ordinal());
    }
}
