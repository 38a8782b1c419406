// Stand-in for Google Maps' RuntimeRemoteException (Play services is not on these machines): a
// failed call to the map host, unchecked.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {
    public RuntimeRemoteException(RemoteException e) {
        super(e);
    }
}
