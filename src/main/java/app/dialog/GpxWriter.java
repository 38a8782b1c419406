/*
 * Writes the tracker paths to a GPX 1.0 file, all inside the constructor. For each key of
 * dogLabels it writes a trk element named by that tracker's label, then one trkpt for each
 * TrackPoint in the list that segments holds under the same key, and finally closes the root
 * element. On API 30 and up the file goes into the app-private "tmp" directory; on older versions
 * it goes into a folder named after the app under external storage. The static gpxFile is set to
 * the path written.
 */
package app.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import app.model.DogMarkerTracker;
import app.model.TrackPoint;
import com.zenvera.gspathfinder.R;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class GpxWriter {
	public HashMap segments;
	public FileWriter writer;
	public static File gpxFile;

	public GpxWriter(Context context, HashMap dogLabels, HashMap segments, int serviceNum, String fileLabel, int timeFormat) {
		if(writer != null) {
			try {
				writer.append("\n</gpx>\n");
				writer.close();
			} catch (Exception e) { }
			writer = null;
		}
		// If external storage is not mounted, the constructor writes nothing and leaves gpxFile
		// unchanged, even on API 30 where the private directory would be used.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		try {
			this.segments = segments;
			
			if (android.os.Build.VERSION.SDK_INT >= 30) {
				String writePath = context.getDir("tmp", Context.MODE_PRIVATE).getPath()+"/";
				writer = new FileWriter(writePath +
					"Sample_tracker_" +
					"GPX_" + serviceNum + "_" + fileLabel + ".gpx");
				gpxFile = new File(writePath, "Sample_tracker_GPX_" + serviceNum + "_" + fileLabel + ".gpx");
			} else {
				writer = new FileWriter(
					Environment.getExternalStorageDirectory()
					+ "/" + context.getResources().getString(R.string.app_name) +
					"/Sample_tracker_" +
					"GPX_" + serviceNum + "_" + fileLabel + ".gpx");
				gpxFile = new File(
					Environment.getExternalStorageDirectory()
					+ "/" + context.getResources().getString(R.string.app_name) +
					"/Sample_tracker_" +
					"GPX_" + serviceNum + "_" + fileLabel + ".gpx");
			}												
			writer.write("<?xml version='1.0' encoding='Utf-8' standalone='yes' ?>" +
							"<gpx xmlns=\"http://www.topografix.com/GPX/1/0\" version=\"1.0\" creator=\"org.example.tracklogger\">\n");    
			// The trackers come from dogLabels's keys. If segments has no list under one of those
			// keys, the loop below throws; that is caught below, so the writer is set to null and
			// the file is never closed.
			for(int tracker : (Set<Integer>)dogLabels.keySet()) {
				String trackDesc = String.format(
					"\"<trk>\n" +
					"<name>%s</name>\n" +
					"<trkseg>\n" +
					"<desc>Test Track description</desc>\"",
					((DogMarkerTracker)dogLabels.get(tracker)).label
				);
				writer.write(trackDesc);
				for (TrackPoint trackPoint : (ArrayList<TrackPoint>)this.segments.get(tracker)) {
					// Points at (-1, -1) carry no position
					if (trackPoint.position.latitude == -1 && trackPoint.position.longitude == -1) continue;
					// The timestamp is built by AppUtils.formatIsoTime from the point's radius
					// field and the timeFormat argument.
					String time = AppUtils.formatIsoTime(trackPoint.radius, timeFormat);
					// Altitude is always written as 0.0.
					writer.append(formatPoint(
									trackPoint.position.latitude, 
									trackPoint.position.longitude, 
									0.0, 
									time
								));
				}
				writer.append("\"</trkseg>\n</trk>\n");
			}

		} catch (Exception e) {
			writer = null;
		}

		// The closing tag is appended and the stream closed only when no exception cleared the
		// writer.
		if(writer != null) {
			try {
				writer.append("\n</gpx>\n");
				writer.close();
			} catch (Exception e) { }
			writer = null;
		}
	}
 
	/**
	 * Builds a single trkpt element with lon and lat attributes and ele and time children, each
	 * number written with Double.toString. For example, latitude 51.5 gives lat="51.5", and
	 * altitude 0.0 gives <ele>0.0</ele>.
	 */
	public String formatPoint(double latitude, double longitude, double altitude, String time) {
        StringBuilder sb= new StringBuilder();
		sb.append("<trkpt");
		sb.append(" lon=\"").append(Double.valueOf(longitude).toString()).append("\"");
		sb.append(" lat=\"").append(Double.valueOf(latitude).toString()).append("\"");
		sb.append(">\n");
		sb.append("  <ele>").append(Double.valueOf(altitude).toString()).append("</ele>\n");
		sb.append("  <time>").append(time).append("</time>\n");
		sb.append("</trkpt>\n");
		return sb.toString();
	}	
}
