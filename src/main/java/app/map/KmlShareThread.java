/*
 * Runs on its own thread to write a KML file for one history entry, build a GPX file, and share
 * both through a send-multiple intent. It reads the entry's id, times, GMT offset, polylines and
 * GPS map from the host history fragment. It signals the host's uiHandler with message 1 before
 * the work and message 2 after it. The host's savingFile flag is raised at the start and cleared
 * once the share activity is started. An existing KML file is reused, while GpxWriter is
 * constructed every run and its static gpxFile then supplies the GPX path.
 */
package app.map;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.zenvera.gspathfinder.R;

import app.dialog.AppUtils;
import app.dialog.GpxWriter;
import app.dialog.KmlExporter;

import java.io.File;
import java.util.ArrayList;

public class KmlShareThread extends Thread {

    private final HistoryMapFragment host;

    public KmlShareThread(HistoryMapFragment host){
        this.host = host;
    }

    @Override
    public void run() {
        super.run();

        // savingFile is checked again before sharing, so if the host clears it meanwhile no share
        // intent is started.
        host.savingFile = true;
        host.uiHandler.sendEmptyMessage(1);

        String startTime = AppUtils.formatIsoTime(host.startTime, host.gmtOffset);
        String endTime = AppUtils.formatIsoTime(host.endTime, host.gmtOffset);
        // Colons in the ISO start time become underscores so the time can sit in a file name, e.g.
        // 10:15:30 becomes 10_15_30.
        String dispTime = startTime.replaceAll(":", "_");

        File fileSave;
        // On Android 11 (R) and later the file goes in the app-private tmp dir; earlier versions
        // use a folder named after the app on external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            fileSave = new File(host.context.getDir("tmp", host.context.MODE_PRIVATE).getPath(), "Zenvera_pathfinder_" + host.historyId + "_" + dispTime + ".kml");
        else
            fileSave = new File(Environment.getExternalStorageDirectory() + "/" + host.context.getResources().getString(R.string.app_name), "Zenvera_pathfinder_" + host.historyId + "_" + dispTime + ".kml");

        if (!fileSave.exists())     // export file if file not exist
            fileSave = new KmlExporter(host.context, host.dogPolylines, host.dogGpsMap, host.lastLatLng, host.historyId, startTime, endTime, host.gmtOffset).writeKml();

        new GpxWriter(host.context, host.dogPolylines, host.dogGpsMap, host.historyId, dispTime, host.gmtOffset);

        // When fileSave is null after the export, no intent is built, though message 2 is still
        // sent below.
        if (fileSave != null) {
            if (host.savingFile) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("text/plain");
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Send KML File & GPX File");
                // The names in this text are rebuilt from historyId and dispTime, not read from
                // the saved files.
                intent.putExtra(Intent.EXTRA_TEXT, "KML File name : " + "Zenvera_pathfinder_" + host.historyId + "_" + dispTime + ".kml" +
                        "\nGPX File name : " + "Zenvera_pathfinder_GPX_" + host.historyId + "_" + dispTime + ".gpx");
                ArrayList<Uri> files = new ArrayList<Uri>();
                ArrayList<String> paths = new ArrayList<String>();
                paths.add(fileSave.getPath());
                paths.add(GpxWriter.gpxFile.getPath());

                for (String file : paths) {
                    File fileIn = new File(file);
                    // Each path becomes a content URI under the provider authority; getUriForFile
                    // throws for a file outside the provider's configured paths.
                    Uri u = FileProvider.getUriForFile(host.getContext(), "com.zenvera.gspathfinder", fileIn);
                    files.add(u);
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                // pendingMenuReset is raised before startActivity, so it is already set when the
                // share screen opens.
                host.pendingMenuReset = true;
                host.context.startActivity(intent);
                host.savingFile = false;
            }
        }
        // When run finishes without an exception, message 2 is sent whether or not a share was
        // started.
        host.uiHandler.sendEmptyMessage(2);
    }
}
