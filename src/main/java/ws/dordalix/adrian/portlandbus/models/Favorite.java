/*
 * Keeps the user's favorite stops in Remember storage under one key, as a JSON array whose
 * elements are each a favorite's JSON string, and reads, sorts, edits and reorders that list.
 * save, remove and moveTo each reload the whole stored list, change it, and write the whole list
 * back. A Favorite object's fields therefore reach storage only through those calls. save and
 * remove copy the list they loaded into the shared static previous before changing it, and undo
 * writes that copy back. Favorites are identified by stopId, which equals, hashCode and every
 * lookup use. Alarms are serialized inside their favorite.
 */
package ws.dordalix.adrian.portlandbus.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.tumblr.remember.Remember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.dordalix.adrian.portlandbus.services.AlarmsManager;
import ws.dordalix.adrian.portlandbus.utils.GeoLocation;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class Favorite {
    private static final Logger LOG = Logger.forTag("Favorite");

    private String name;
    private String originalName; // Original name given when it was added to favorites
    private String color;
    private String stopId;
    private String[] lines;
    private String[] originalLines; // Original lines given when it was added to favorites
    /**
     * Starts as an empty mutable list so addAlarm works on a new Favorite. fromJSON replaces it
     * with the parsed list.
     */
    private List<Alarm> alarms = new ArrayList<>();
    private LatLng location;

    private static final String PREF_KEY = "PortlandBusFavorites";
    /**
     * Filled once when the class initializes. Until the first save or remove, undo rewrites the
     * list as it was stored at that moment.
     */
    private static List<Favorite> previous = Favorite.load();

    // JSON methods

    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("originalName", originalName);
            json.put("color", color);
            json.put("stopId", stopId);

            JSONArray jsonLines = new JSONArray();
            for (String line : lines) {
                jsonLines.put(line);
            }
            json.put("lines", jsonLines);

            JSONArray jsonOriginalLines = new JSONArray();
            for (String line : originalLines) {
                jsonOriginalLines.put(line);
            }

            JSONArray jsonAlarms = new JSONArray();
            for (Alarm alarm : alarms) {
                jsonAlarms.put(alarm.toJSON());
            }
            json.put("alarms", jsonAlarms);

            json.put("originalLines", jsonOriginalLines);
            // The location is stored as two separate numeric keys, which fromJSON reads back with
            // getDouble.
            json.put("latitude", location.latitude);
            json.put("longitude", location.longitude);
        } catch (JSONException e) {
            LOG.wtf("Error creating JSON from favorite");
        }

        return json.toString();
    }

    /**
     * originalName, stopId, latitude, longitude and lines are required: the getX calls throw when
     * they are missing, and that stops load. name and color fall back to null. Entries stored
     * without originalLines or alarms get empty ones.
     */
    private static Favorite fromJSON(String jsonStr) throws JSONException {
        JSONObject json = new JSONObject(jsonStr);
        Favorite fav = new Favorite();
        fav.setName(json.optString("name", null));
        fav.setOriginalName(json.getString("originalName"));
        fav.setColor(json.optString("color", null));
        fav.setStopId(json.getString("stopId"));
        fav.setLocation(new LatLng(json.getDouble("latitude"), json.getDouble("longitude")));

        List<String> lines = new ArrayList<>();
        JSONArray jsonLines = json.getJSONArray("lines");
        for (int i = 0; i < jsonLines.length(); i++) {
            lines.add((String) jsonLines.get(i));
        }
        fav.setLines(lines.toArray(new String[0]));

        // originalLines passes through a HashSet, so duplicates are dropped and stored order is
        // lost, unlike lines. For example, ["4","4","9"] comes back as two entries in unspecified
        // order.
        Set<String> originalLines = new HashSet<>();
        JSONArray jsonOriginalLines = json.optJSONArray("originalLines");
        if (jsonOriginalLines != null) {
            for (int i = 0; i < jsonOriginalLines.length(); i++) {
                originalLines.add((String) jsonOriginalLines.get(i));
            }
        }
        fav.setOriginalLines(originalLines.toArray(new String[0]));

        List<Alarm> alarms = new ArrayList<>();
        JSONArray jsonAlarms = json.optJSONArray("alarms");
        if (jsonAlarms != null) {
            for (int i = 0; i < jsonAlarms.length(); i++) {
                alarms.add(Alarm.fromJSON(jsonAlarms.getJSONObject(i)));
            }
        }
        fav.setAlarms(alarms);

        return fav;
    }

    /**
     * Each favorite goes in as a string holding its JSON, not as a nested object, which is why
     * load reads entries with getString.
     */
    private static String toJSON(List<Favorite> favorites) {
        JSONArray json = new JSONArray();
        for (Favorite favorite : favorites) {
            json.put(favorite.toJSON());
        }
        return json.toString();
    }

    public static List<Favorite> load() {
        List<Favorite> favorites = new ArrayList<>();
        // When nothing is stored yet, the null default is returned and load gives an empty list.
        String favoritesJSON = Remember.getString(PREF_KEY, null);
        if (favoritesJSON != null) {
            try {
                JSONArray json = new JSONArray(favoritesJSON);
                for (int i = 0; i < json.length(); i++) {
                    favorites.add(fromJSON(json.getString(i)));
                }
            } catch (JSONException e) {
                LOG.e("Error loading favorites", e);
            }
        }
        return favorites;
    }

    /**
     * Sorts nearest first from the given location. A null location leaves the stored order
     * unchanged.
     */
    public static List<Favorite> load(Location currentLocation) {
        List<Favorite> favs = Favorite.load();
        if (currentLocation != null) {
            final LatLng latLng = new LatLng(
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude()
            );
            Collections.sort(favs, new Comparator<Favorite>() {
                @Override
                public int compare(Favorite fav1, Favorite fav2) {
                    return Float.compare(
                            GeoLocation.distFrom(latLng, fav1.getLocation()),
                            GeoLocation.distFrom(latLng, fav2.getLocation())
                    );
                }
            });
        }

        return favs;
    }

    /**
     * Returns the first stored favorite with this stopId, as a freshly parsed object, or null when
     * none matches.
     */
    public static Favorite load(String stopId) {
        List<Favorite> favorites = load();
        for (Favorite fav : favorites) {
            if (fav.getStopId().equals(stopId)) {
                return fav;
            }
        }

        return null;
    }

    /**
     * The loop keeps the last match. Because save replaces by stopId, there is normally only one.
     * The snapshot for undo is taken, and the list rewritten, even when no favorite matches.
     */
    public static void remove(String stopId) {
        List<Favorite> favorites = load();
        previous = new ArrayList<>(favorites);
        Favorite remove = null;
        for (Favorite fav : favorites) {
            if (fav.getStopId().equals(stopId)) {
                remove = fav;
            }
        }

        if (remove != null) {
            favorites.remove(remove);
            // The alarms are dropped only when a matching favorite was found.
            AlarmsManager.shared().removeAlarmForFav(remove);
        }

        Remember.putString(PREF_KEY, toJSON(favorites));
    }

    /**
     * Replaces the stored entry with the same stopId in its current position, or appends when none
     * exists. Saving B' with B's stopId into [A, B, C] gives [A, B', C].
     */
    public void save() {
        List<Favorite> favorites = load();
        previous = new ArrayList<>(favorites);

        int existing = -1;
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).getStopId().equals(stopId)) {
                existing = i;
            }
        }

        if (existing >= 0) {
            favorites.set(existing, this);
        } else {
            favorites.add(this);
        }

        Remember.putString(PREF_KEY, toJSON(favorites));
    }

    /**
     * remove(this) finds the stored copy through equals on stopId, even though this is a different
     * object. this, not the stored copy, is reinserted before the element at newPosition in the
     * shortened list. For example, moving A to 2 in [A, B, C, D] leaves [B, C, D], and the loop
     * adds A before D, giving [B, C, A, D]. previous is not updated.
     */
    public void moveTo(int newPosition) {
        List<Favorite> favorites = load();
        favorites.remove(this);
        List<Favorite> newFavs = new ArrayList<>();
        for (int i = 0; i < favorites.size(); i++) {
            if (i == newPosition) {
                newFavs.add(this);
            }
            newFavs.add(favorites.get(i));
        }

        // We want to insert it at the last point
        if (newPosition == favorites.size()) {
            newFavs.add(this);
        }

        Remember.putString(PREF_KEY, toJSON(newFavs));
    }

    /**
     * Saves the whole favorite, so any other unsaved field changes are stored too, and previous is
     * reset.
     */
    public void addAlarm(Alarm alarm) {
        alarms.add(alarm);
        save();
    }

    /**
     * index must lie within alarms, or set throws before anything is saved.
     */
    public void saveAlarm(Alarm alarm, int index) {
        alarms.set(index, alarm);
        save();
    }

    public void remove() {
        remove(getStopId());
    }

    /**
     * Writes back the list saved before the last save or remove. undo leaves previous unchanged,
     * so a second call writes the same list.
     */
    public static void undo() {
        Remember.putString(PREF_KEY, toJSON(previous));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStopId() {
        return stopId;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String[] getLines() {
        return lines;
    }

    public void setLines(String[] lines) {
        this.lines = lines;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String[] getOriginalLines() {
        return originalLines;
    }

    public void setOriginalLines(String[] originalLines) {
        this.originalLines = originalLines;
    }

    public List<Alarm> getAlarms() {
        return alarms;
    }

    public void setAlarms(List<Alarm> alarms) {
        this.alarms = alarms;
    }

    @Override
    public String toString() {
        return "Favorite{" +
                "name='" + name + '\'' +
                ", originalName='" + originalName + '\'' +
                ", color='" + color + '\'' +
                ", stopId='" + stopId + '\'' +
                ", lines=" + Arrays.toString(lines) +
                ", originalLines=" + Arrays.toString(originalLines) +
                ", location=" + location +
                '}';
    }

    @Override
    public boolean equals(Object fav) {
        // Favorites are considered equal when they share the stopId
        if (fav == null) {
            return false;
        } else {
            return this.stopId.equals(((Favorite) fav).getStopId());
        }
    }

    @Override
    public int hashCode() {
        // Matches equals, so hash-based collections treat favorites with the same stopId as one.
        return this.stopId.hashCode();
    }
}
