// Stand-in for Google Maps' TileProvider (Play services is not on these machines): the source a
// tile overlay asks for the tile at x, y and zoom.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned where there is no tile, so none is drawn. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
