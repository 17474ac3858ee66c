// Stand-in for the app's backend server: the place data (countries, states, cities) and the geocoder answer.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Places {

    static final class City { String id, name, state_id; double lat, lon; }
    static final class State { String id, name, country_id, shortName; }
    static final class Country { String id, name, iso; }

    final List<Country> countries = new ArrayList<>();
    final List<State> states = new ArrayList<>();
    final List<City> cities = new ArrayList<>();

    static Places load() {
        try {
            return parse(new String(Files.readAllBytes(find().toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("places.json not readable", e);
        }
    }

    private static File find() throws Exception {
        String prop = System.getProperty("stubserver.places");
        if (prop != null) return new File(prop);
        File f = new File("stubs/server/places.json");
        if (f.exists()) return f;
        File dir = new File(Places.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (; dir != null; dir = dir.getParentFile()) {
            f = new File(dir, "stubs/server/places.json");
            if (f.exists()) return f;
        }
        throw new IllegalStateException("stubs/server/places.json not found");
    }

    private static Places parse(String json) {
        Places p = new Places();
        for (JsonElement ce : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("countries")) {
            JsonObject co = ce.getAsJsonObject();
            Country c = new Country();
            c.id = str(co, "id"); c.name = str(co, "name"); c.iso = str(co, "iso");
            p.countries.add(c);
            for (JsonElement se : co.getAsJsonArray("states")) {
                JsonObject so = se.getAsJsonObject();
                State s = new State();
                s.id = str(so, "id"); s.name = str(so, "name"); s.shortName = str(so, "short"); s.country_id = c.id;
                p.states.add(s);
                for (JsonElement ie : so.getAsJsonArray("cities")) {
                    JsonObject io = ie.getAsJsonObject();
                    City ci = new City();
                    ci.id = str(io, "id"); ci.name = str(io, "name"); ci.state_id = s.id;
                    ci.lat = io.get("lat").getAsDouble(); ci.lon = io.get("lon").getAsDouble();
                    p.cities.add(ci);
                }
            }
        }
        return p;
    }

    private static String str(JsonObject o, String k) {
        return o.get(k).getAsString();
    }

    Country country(String id) {
        for (Country c : countries) if (c.id.equals(id)) return c;
        return null;
    }

    State state(String id) {
        for (State s : states) if (s.id.equals(id)) return s;
        return null;
    }

    City city(String id) {
        for (City c : cities) if (c.id.equals(id)) return c;
        return null;
    }

    static Map<String, Object> json(Country c) {
        return c == null ? null : Store.m("id", c.id, "name", c.name, "iso", c.iso);
    }

    static Map<String, Object> json(State s) {
        return s == null ? null : Store.m("id", s.id, "name", s.name, "country_id", s.country_id);
    }

    static Map<String, Object> json(City c) {
        return c == null ? null : Store.m("id", c.id, "name", c.name, "state_id", c.state_id);
    }

    List<Object> countryList() {
        List<Object> l = new ArrayList<>();
        for (Country c : countries) l.add(json(c));
        return l;
    }

    List<Object> stateList(String countryId) {
        List<Object> l = new ArrayList<>();
        for (State s : states) if (s.country_id.equals(countryId)) l.add(json(s));
        return l;
    }

    List<Object> cityList(String stateId) {
        List<Object> l = new ArrayList<>();
        for (City c : cities) if (c.state_id.equals(stateId)) l.add(json(c));
        return l;
    }

    /** v1/location_lookup: country iso, state short name (or name), city name; null when the country is unknown. */
    Map<String, Object> lookup(String iso, String stateName, String cityName) {
        Country c = null;
        for (Country x : countries) if (x.iso.equalsIgnoreCase(iso == null ? "" : iso)) c = x;
        if (c == null) return null;
        State s = null;
        for (State x : states) {
            if (x.country_id.equals(c.id) && stateName != null
                    && (x.shortName.equalsIgnoreCase(stateName) || x.name.equalsIgnoreCase(stateName))) s = x;
        }
        City ci = null;
        for (City x : cities) {
            if (s != null && x.state_id.equals(s.id) && x.name.equalsIgnoreCase(cityName == null ? "" : cityName)) ci = x;
        }
        return Store.m("country", json(c), "state", json(s), "city", json(ci));
    }

    /** maps/api/geocode/json?latlng=lat,lon: the nearest city (a point result, then its locality), then its state and country. */
    Map<String, Object> geocode(String latlng) {
        double lat, lon;
        try {
            String[] a = latlng.split(",");
            lat = Double.parseDouble(a[0].trim());
            lon = Double.parseDouble(a[1].trim());
        } catch (Exception e) {
            return Store.m("results", new ArrayList<>(), "status", "INVALID_REQUEST");
        }
        City best = null;
        double bestD = Double.MAX_VALUE;
        // Always picks the nearest listed city, however far away the point is, so any point that
        // parses gets status OK. The public Google geocoder answers ZERO_RESULTS where it finds no
        // address.
        for (City c : cities) {
            double d = distance(lat, lon, c.lat, c.lon);
            if (d < bestD) { bestD = d; best = c; }
        }
        State s = state(best.state_id);
        Country c = country(s.country_id);
        Object loc = comp(best.name, best.name, "locality");
        Object st = comp(s.name, s.shortName, "administrative_area_level_1");
        Object co = comp(c.name, c.iso, "country");
        List<Object> results = new ArrayList<>();
        results.add(result(list(loc, st, co), best.name + ", " + s.shortName + ", " + c.name, lat, lon, "street_address"));
        results.add(result(list(loc, st, co), best.name + ", " + s.shortName + ", " + c.name, best.lat, best.lon, "locality"));
        results.add(result(list(st, co), s.name + ", " + c.name, best.lat, best.lon, "administrative_area_level_1"));
        results.add(result(list(co), c.name, best.lat, best.lon, "country"));
        return Store.m("results", results, "status", "OK");
    }

    private static List<Object> list(Object... a) {
        List<Object> l = new ArrayList<>();
        for (Object o : a) l.add(o);
        return l;
    }

    private static Object comp(String longName, String shortName, String type) {
        return Store.m("long_name", longName, "short_name", shortName, "types", list(type, "political"));
    }

    private static Object result(List<Object> comps, String address, double lat, double lon, String type) {
        return Store.m("address_components", comps, "formatted_address", address,
                "geometry", Store.m("location", Store.m("lat", lat, "lng", lon)), "types", list(type, "political"));
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
