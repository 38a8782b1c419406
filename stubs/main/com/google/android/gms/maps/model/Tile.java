// Stand-in for Google Maps' Tile (Play services is not on these machines): one map tile image,
// its size in pixels and its encoded (PNG/JPEG) bytes.
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
