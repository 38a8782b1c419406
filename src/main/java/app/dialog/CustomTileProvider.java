package app.dialog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;

/**
 * Serves the tiles of an .mbtiles file (an SQLite database with a "tiles" table in TMS order).
 */
public class CustomTileProvider implements TileProvider {
    public static final int TILE_SIZE = 256;
    public SQLiteDatabase database;

    public CustomTileProvider(File file) {
        database = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        if (database == null || !database.isOpen()) {
            return NO_TILE;
        }
        // MBTiles rows count from the bottom, map tiles from the top.
        int row = (1 << zoom) - 1 - y;
        Cursor cursor = database.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(row)});
        try {
            if (cursor.moveToFirst()) {
                return new Tile(TILE_SIZE, TILE_SIZE, cursor.getBlob(0));
            }
        } finally {
            cursor.close();
        }
        return NO_TILE;
    }
}
