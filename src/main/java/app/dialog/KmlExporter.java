/*
 * Builds a KML document from recorded routes and writes it to a file. The constructor prepares the
 * root element and namespaces and stores the inputs. writeKml adds one Style per route and one
 * Folder of four placemarks per track point list, moves every unqualified element into the default
 * KML namespace, and serializes the result. Call writeKml once per instance, because it appends to
 * elements held in fields.
 */
package app.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import app.model.DogMarkerTracker;
import app.model.TrackPoint;

import com.zenvera.gspathfinder.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.filter.ElementFilter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class is used to export a KML file
 * encoded to the standard.
 */
public class KmlExporter {

    public Context context;

    /**
    * Fields used to hold the
    * "header" data for the KML file.
    */
    public Element kmlRoot;
    public Namespace kmlNamespace;
    public Namespace gxNamespace;
    public Namespace atomNamespace;
    public Element documentElement;

    public Document document;

    /**
     * Routes keyed by route id; each entry supplies the colour, label, total distance and max
     * speed used for that route.
     */
    public HashMap<Integer, DogMarkerTracker> routes;
    /**
     * Raw map from Integer route id to an ArrayList of TrackPoint, cast on read; each key must
     * also be a key of routes.
     */
    public HashMap trackPoints;
    /**
     * One location, printed in the description of the start and end point placemarks of every
     * route.
     */
    public LatLng location;
    /**
     * Used only to build the output file name.
     */
    public int routeId;
    /**
     * Goes into the file name with colons replaced by underscores.
     */
    public String timestamp;
    /**
     * Passed to AppUtils.formatIsoTime for every date and every when element.
     */
    public int timeZoneOffset = 0;
    /**
     * Only stores its inputs; nothing is converted or checked until writeKml runs.
     */
    public KmlExporter(Context context, HashMap<Integer, DogMarkerTracker> routes, HashMap trackPoints, LatLng location, int routeId, String timestamp, String filePath, int timeZoneOffset)
    {
        /**
        * Creates a new KmlExporter class
        * used for converting session data into
        * a file encoded by the KML standard.
        */
        this.context = context;

        /**
        * Document constructor
        */
        document = new Document();

        /**
        * Initialize all of the required namespaces
        * we'll need to create the KML document
        */
        kmlRoot = new Element("kml", Namespace.getNamespace("", "http://www.opengis.net/kml/2.2"));
        // Created without a namespace; the pass near the end of writeKml gives it and every other
        // unqualified element the root's default namespace.
        documentElement = new Element("Document");
        // These prefixes are declared on the root so that Track and coord, which set gxNamespace,
        // serialize with the gx prefix.
        gxNamespace = Namespace.getNamespace("gx", "http://www.google.com/kml/ext/2.2");
        kmlNamespace = Namespace.getNamespace("kml", "http://www.opengis.net/kml/2.2");
        atomNamespace = Namespace.getNamespace("atom", "http://www.w3.org/2005/Atom");

        /**
        * Add the namespaces to the top level of the
        * kml document
        */
        kmlRoot.addNamespaceDeclaration(gxNamespace);
        kmlRoot.addNamespaceDeclaration(kmlNamespace);
        kmlRoot.addNamespaceDeclaration(atomNamespace);
        this.routes = routes;
        this.trackPoints = trackPoints;
        this.location = location;
        this.routeId = routeId;
        this.timestamp = timestamp;
        this.timeZoneOffset = timeZoneOffset;
    }

    /**
     * Returns the written file, or null if creating or writing it raised an IOException. Requires
     * each route colour to have at least eight characters after the "#" is removed, each track
     * point list to be non-empty, and each track point key to exist in routes; otherwise an
     * unchecked exception escapes.
     */
    public File writeKml()
    {
        for(int key : routes.keySet()) {
            DogMarkerTracker marker = routes.get(key);
            // KML colors have no leading "#" and are ordered alpha, blue, green, red, so
            // "#FFDDDE21" becomes "ff21dedd".
            String colorCode = marker.markerType.colorName.toLowerCase().replace("#", "");
            // Keeps the first pair and reverses the pairs at offsets 2, 4 and 6, turning AARRGGBB
            // into AABBGGRR.
            colorCode = colorCode.substring(0, 2) + colorCode.substring(6, 8) + colorCode.substring(4, 6) + colorCode.substring(2, 4);
            // The label becomes the style id and placemarks point back to it with "#" plus the
            // label, so two routes with the same label produce two styles with one id.
            String styleName = marker.label;
            Element Style = new Element("Style");
            Style.setAttribute("id", styleName);
            // IconStyle
            Element IconStyle = new Element("IconStyle");
            Element IconScale = new Element("scale");
            IconScale.setText("1");
            Element Icon = new Element("Icon");
            Element IconHref = new Element("href");
            // Tints the white paddle icon referenced below with the route colour.
            Element color  = new Element("color");
            color.setText(colorCode);
            Icon.addContent(IconHref);
            IconHref.setText("http://maps.google.com/mapfiles/kml/paddle/wht-blank.png");
            IconStyle.addContent(IconScale);
            IconStyle.addContent(color);
            Log.d("Dev",  " color : " + color.getText());
            IconStyle.addContent(Icon);

            // Line Style
            Element LineStyle = new Element("LineStyle");
            // Route lines use the same colour as the icon, drawn three pixels wide.
            Element lineWidth = new Element("width");
            Element lineColor = new Element("color");
            lineColor.setText(colorCode);
            lineWidth.setText("3.000000");
            LineStyle.addContent(lineColor);
            LineStyle.addContent(lineWidth);

            Style.addContent(IconStyle);
            Style.addContent(LineStyle);
            documentElement.addContent(Style);
        }
        // The raw key set yields Objects, so each key is cast to int; this local routeId hides the
        // field of the same name.
        Iterator iterator = this.trackPoints.keySet().iterator();
        while(iterator.hasNext()) {
            int routeId = (int) iterator.next();
            ArrayList<TrackPoint> dirPoints = (ArrayList<TrackPoint>) this.trackPoints.get(routeId);
            // Must not be null, since its label, distance and speed fill every placemark in this
            // folder.
            DogMarkerTracker marker = routes.get(routeId);

            Element folder = new Element("Folder");
            Element folderName = new Element("name");
            folderName.setText(marker.label);
            folder.addContent(folderName);
            // Builds four placemarks per route. Indexes 0 and 1 are the start and end points and
            // carry the whole track; indexes 2 and 3 are the start and end markers and carry only
            // the first or last point.
            for(int x = 0; x < 4; x++) {
                String path = "";
                if(x == 0) {
                    path = String.format("%s Start_Point", marker.label);
                } else if( x == 1) {
                    path = String.format("%s End_Point", marker.label);
                } else if (x == 2) {
                    path = String.format("%s Start_Marker", marker.label);
                }else{
                    path = String.format("%s End_Marker", marker.label);
                }
                Element Placemark = new Element("Placemark");
                Element placemarkName = new Element("name");
                placemarkName.setText(path);
                Placemark.addContent(placemarkName);

                Element description = new Element("description");
                if(x == 3) {
                    String startDate = String.format("End Marker : %s", marker.label);
                    description.setText(startDate);
                }else if(x == 2) {
                    String startDate = String.format("Start Marker : %s", marker.label);
                    description.setText(startDate);
                }else if(x == 1) {
                    // The end date comes from the last point's radius field; the start date below
                    // comes from the first point's.
                    String endDate = String.format("End Date : %s\n",
                            AppUtils.formatIsoTime(dirPoints.get(dirPoints.size() - 1).radius, timeZoneOffset));
                    // The location here is the shared field, so the descriptions of every route
                    // show the same place.
                    description.setText(endDate+String.format("Name : %s\nLocation : %s\nTotal Distance : %s\nMax Speed : %s",
                            marker.label,  AppUtils.formatLatLngDms(this.location), AppUtils.formatDistance(marker.totalLegDistance, true),
                            AppUtils.formatSpeed(marker.maxSpeed,true, false)));
                } else {
                    String startDate = String.format("Start Date : %s\n",
                            AppUtils.formatIsoTime(dirPoints.get(0).radius, timeZoneOffset));
                    description.setText(startDate+String.format("Name : %s\nLocation : %s\nTotal Distance : %s\nMax Speed : %s",
                            marker.label,  AppUtils.formatLatLngDms(this.location) , AppUtils.formatDistance(marker.totalLegDistance, true),
                            AppUtils.formatSpeed(marker.maxSpeed, true, false)));
                }

                Placemark.addContent(description);

                Element styleURL = new Element("styleUrl");
                // Links to the Style built in the first loop for this label.
                styleURL.setText("#" + marker.label);
                Placemark.addContent(styleURL);
                // gx:Track lists all when elements first, then all coord elements, paired by
                // position. Both loops skip the same points, so the counts match. For example,
                // three points with the middle one at -1,-1 give two when and two coord elements.
                if(x < 2) {
                    Element gxTrack = new Element("Track");
                    gxTrack.setNamespace(gxNamespace);
                    for (TrackPoint waypoint : dirPoints) {
                        // Points whose latitude and longitude are both -1 are left out of the track.
                        if(waypoint.position.latitude == -1 && waypoint.position.longitude == -1) continue;
                        Element when = new Element("when");
                        when.setText(AppUtils.formatIsoTime(waypoint.radius, timeZoneOffset));
                        gxTrack.addContent(when);
                    }

                    for (TrackPoint waypoint : dirPoints) {
                        if(waypoint.position.latitude == -1 && waypoint.position.longitude == -1) continue;
                        Element coord = new Element("coord");
                        coord.setNamespace(gxNamespace);
                        // Space separated, longitude before latitude, with a fixed third value of 0.000000.
                        coord.setText(waypoint.position.longitude + "  " + waypoint.position.latitude + "  " + "0.000000");
                        gxTrack.addContent(coord);
                    }
                    Placemark.addContent(gxTrack);
                } else {
                    // The markers use the first and last list entries directly, without the -1
                    // check, written as longitude,latitude with no altitude.
                    Element Point = new Element("Point");
                    Element coordinate = new Element("coordinates");
                    if(x == 2) {
                        String s = "";
                        s += dirPoints.get(0).position.longitude;
                        s += ",";
                        s += dirPoints.get(0).position.latitude;
                        Text data1 = new Text(s);
                        coordinate.addContent(data1);
                    } else if( x == 3) {
                        String s = "";
                        s += dirPoints.get(dirPoints.size() -1).position.longitude;
                        s += ",";
                        s += dirPoints.get(dirPoints.size()-1).position.latitude;
                        Text data1 = new Text(s);
                        coordinate.addContent(data1);
                    }
                    Point.addContent(coordinate);
                    Placemark.addContent(Point);
                }
                folder.addContent(Placemark);
            }
            documentElement.addContent(folder);
        }
        // Attach the document element before the namespace pass so that getDescendants reaches
        // every element.
        kmlRoot.addContent(documentElement);
        Iterator descendants = kmlRoot.getDescendants(new ElementFilter());
        while (descendants.hasNext()) {
            Element element = (Element) descendants.next();
            // Elements built without a namespace take the root's default KML namespace; Track and
            // coord already carry gx and are left alone.
            if (Namespace.NO_NAMESPACE.equals(element.getNamespace())) {
                element.setNamespace(kmlRoot.getNamespace());
            }
        }
        document.setRootElement(kmlRoot);
        // At this point, everything is ready to write/save KML data
        // to a file as a document
        File file = null;
        try {
            // Makes the timestamp usable in a file name, for example 10:42:07 becomes 10_42_07.
            String time = this.timestamp.replaceAll(":", "_");
            File directory = context.getDir("tmp", Context.MODE_PRIVATE);
            String newPath = directory.getPath();
            // From API level 30 the file goes in the app-private tmp directory, which getDir
            // creates if needed. Earlier versions write under external storage in a folder named
            // after the app, which this code does not create; if that folder is missing,
            // FileOutputStream fails and the method returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                file = new File(newPath, "Zenvera_pathfinder_" + this.routeId + "_" + time + ".kml");
            } else {
                newPath = Environment.getExternalStorageDirectory() + "/" +
                        context.getResources().getString(R.string.app_name);
                file = new File(newPath, "Zenvera_pathfinder_" + this.routeId + "_" + time + ".kml");
            }
            Log.d("Dev ", " file path : " + file.getPath());
            // Closed in the finally block even when output throws; that exception still reaches
            // the outer catch.
            FileOutputStream os = new FileOutputStream(file);
            try {
                // Serialize the document to the file
                XMLOutputter outputter = new XMLOutputter();
                Format format = outputter.getFormat();
                format.setEncoding("UTF-8");
                format.setIndent(" ");
                format.setLineSeparator("\r\n");

                // NORMALIZE trims text and collapses runs of whitespace, newlines included, to
                // single spaces. The double spaces in coord text and the line breaks in
                // descriptions are therefore written as single spaces.
                format.setTextMode(Format.TextMode.NORMALIZE);
                outputter.setFormat(format);
                outputter.output(document, new BufferedWriter(new OutputStreamWriter(new BufferedOutputStream(os), format.getEncoding())));
                os.flush();
            } finally {
                os.close();
            }

            // A second, pretty-printed serialization goes only to standard output; its IOException
            // is ignored and does not change the returned file.
            Format consoleFormat = Format.getPrettyFormat();
            consoleFormat.setEncoding("UTF-8");
            XMLOutputter xmlOutput = new XMLOutputter(consoleFormat);
            StringWriter writer = new StringWriter();
            try {
                xmlOutput.output(document, writer);
            } catch (IOException ignored) {
            }
            System.out.println(writer.toString());
        } catch (IOException e){
            // An IOException from creating or writing the file ends here with a null result.
            e.printStackTrace();
            System.err.println(e);
            return null;
        }
        return file;
    }
}
