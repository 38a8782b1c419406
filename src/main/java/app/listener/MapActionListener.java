package app.listener;

import app.model.DeviceRecord;

/**
 * Implemented by the screens that open a custom .mbtiles map (DeviceRecord: name, address = file
 * path, endTime = file size) for preview.
 */
public interface MapActionListener {
    void openOfflineMap(DeviceRecord deviceRecord);
}
