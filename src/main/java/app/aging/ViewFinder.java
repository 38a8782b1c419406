/*
 * Writes the eleven fields of one AgingRow into a new row at the end of the sheet held in
 * activity.session, in a fixed column order.
 */
package app.aging;

import com.zenvera.gspathfinder.test.AgingTestActivity;

import org.apache.poi.ss.usermodel.Row;

import app.test.adapter.AgingRow;

/**
 * Appends one AgingRow to the running test's sheet, which the stop button exports as .xls.
 */
public class ViewFinder implements Runnable {
    public final AgingTestActivity activity;
    public final AgingRow row;

    public ViewFinder(AgingTestActivity activity, AgingRow row) {
        this.activity = activity;
        this.row = row;
    }

    @Override
    public void run() {
        // No sheet before the first start.
        if (activity.session == null) {
            return;
        }
        // The physical row count appends a row only while rows have no gaps from 0; for example, a
        // header plus 5 rows gives index 6.
        Row line = activity.session.createRow(activity.session.getPhysicalNumberOfRows());
        // Columns 0 to 10 keep this order; moving one shifts that column in every exported row.
        line.createCell(0).setCellValue(row.time);
        line.createCell(1).setCellValue(row.dogId);
        line.createCell(2).setCellValue(row.lat);
        line.createCell(3).setCellValue(row.lng);
        line.createCell(4).setCellValue(row.distance);
        line.createCell(5).setCellValue(row.speed);
        line.createCell(6).setCellValue(row.valid);
        line.createCell(7).setCellValue(row.action);
        line.createCell(8).setCellValue(row.rssi);
        line.createCell(9).setCellValue(row.receiveRate);
        line.createCell(10).setCellValue(row.gpsRate);
    }
}
