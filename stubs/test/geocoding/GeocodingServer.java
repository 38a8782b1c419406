// Stand-in for the Google Geocoding web service (postal-code and address lookups), which these machines can't reach.
package geocoding;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import server.LoopbackServer;

/**
 * It serves /maps/api/geocode/json on 127.0.0.1 from the places a run or test gives it: "components=
 * postal_code:ZIP|country:CC" finds the places with that postal code and country, "address=TEXT"
 * with "components=country:CC" the places of that country whose address contains the text. The
 * answer has the service's shape (results with formatted_address, address_components and a
 * geometry viewport); no match gives status ZERO_RESULTS. The app reaches it through its
 * "geocoding_server" setting.
 */
public class GeocodingServer extends LoopbackServer {
    public static class Place {
        public final String country, postalCode, address;
        public final double north, east, south, west;

        Place(String country, String postalCode, String address, double north, double east, double south, double west) {
            this.country = country;
            this.postalCode = postalCode;
            this.address = address;
            this.north = north;
            this.east = east;
            this.south = south;
            this.west = west;
        }
    }

    public final List<Place> places = new ArrayList<>();

    public void putPlace(String country, String postalCode, String address, double north, double east, double south, double west) {
        places.add(new Place(country, postalCode, address, north, east, south, west));
    }

    /** "/maps/api/geocode/json?QUERY". */
    @Override
    protected void answer(String target, OutputStream out) throws IOException {
        int mark = target.indexOf('?');
        boolean geocode = target.startsWith("/maps/api/geocode/json");
        String query = mark < 0 ? "" : target.substring(mark + 1);
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        Map<String, String> components = new HashMap<>();
        for (String part : params.getOrDefault("components", "").split("\\|")) {
            int colon = part.indexOf(':');
            if (colon > 0) components.put(part.substring(0, colon), part.substring(colon + 1));
        }
        String address = params.get("address");
        List<Place> found = new ArrayList<>();
        for (Place place : places) {
            if (components.containsKey("country") && !place.country.equalsIgnoreCase(components.get("country"))) continue;
            if (components.containsKey("postal_code") && !place.postalCode.equals(components.get("postal_code"))) continue;
            if (address != null && !place.address.toLowerCase(Locale.ROOT).contains(address.toLowerCase(Locale.ROOT))) continue;
            found.add(place);
        }
        StringBuilder json = new StringBuilder("{\"results\":[");
        for (int i = 0; i < found.size(); i++) {
            Place p = found.get(i);
            if (i > 0) json.append(',');
            json.append("{\"formatted_address\":\"").append(p.address.replace("\"", "\\\"")).append("\",")
                    .append("\"address_components\":[{\"long_name\":\"").append(p.postalCode).append("\",\"types\":[\"postal_code\"]},")
                    .append("{\"long_name\":\"").append(p.country).append("\",\"types\":[\"country\"]}],")
                    .append(String.format(Locale.ROOT, "\"geometry\":{\"viewport\":{\"northeast\":{\"lat\":%f,\"lng\":%f},\"southwest\":{\"lat\":%f,\"lng\":%f}}}}",
                            p.north, p.east, p.south, p.west));
        }
        json.append("],\"status\":\"").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"}");
        respond(out, geocode, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
