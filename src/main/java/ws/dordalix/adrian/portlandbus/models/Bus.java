/*
 * Parses vehicle positions from a JSON response into Bus objects and fetches the buses around a
 * location through a NearbyBusesRequest. get passes the location and distance to the request
 * builder. The listener reads the "vehicle" array under "resultSet" and builds one Bus per element
 * with fromJSON. It then sorts the buses nearest first from the queried location and hands the
 * list to the callback. Parse errors and transport errors both end in the callback's onFailure.
 */
package ws.dordalix.adrian.portlandbus.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.dordalix.adrian.portlandbus.requests.BaseRequest;
import ws.dordalix.adrian.portlandbus.requests.NearbyBusesRequest;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.GeoLocation;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class Bus {
    private static final Logger LOG = Logger.forTag("CheckinBus");

    /**
     * The id fields are Long wrappers, but fromJSON fills them with optLong, which gives 0 for a
     * missing or non-numeric key, so parsed buses carry 0 rather than null.
     */
    private Long vehicleId;
    private String sign;
    private LatLng location;
    private Long routeId;
    private Long lastLocId;
    private Long nextLocId;
    private Long tripId;

    public static Bus fromJSON(JSONObject json) {
        Bus bus = new Bus();
        // Each pair of spaces in the long sign text becomes one space in a single left-to-right
        // pass. Three spaces therefore become two, and four become two.
        bus.setSign(json.optString("signMessageLong").replace("  ", " "));
        bus.setVehicleId(json.optLong("vehicleID"));
        bus.setRouteId(json.optLong("routeNumber"));
        // optDouble returns NaN instead of throwing when a coordinate is missing, and that value
        // goes into the LatLng.
        bus.setLocation(new LatLng(json.optDouble("latitude"), json.optDouble("longitude")));
        bus.setLastLocId(json.optLong("lastLocID"));
        bus.setNextLocId(json.optLong("nextLocID"));
        bus.setTripId(json.optLong("tripID"));

        return bus;
    }

    public static NearbyBusesRequest get(final Location location,
                                         double distance,
                                         final Callback<List<Bus>> callback) {
        NearbyBusesRequest request = new NearbyBusesRequest.Builder()
                .setLocation(location)
                .setDistance(distance)
                .setListener(new BaseRequest.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            List<Bus> buses = new ArrayList<>();
                            JSONObject json = new JSONObject(result);
                            // getJSONObject throws if "resultSet" is absent, which sends the error
                            // to onFailure. A missing "vehicle" array only leaves the list empty.
                            JSONArray busArray = json.getJSONObject("resultSet").optJSONArray("vehicle");
                            if (busArray != null) {
                                for (int i = 0; i < busArray.length(); i++) {
                                    buses.add(Bus.fromJSON(busArray.getJSONObject(i)));
                                }
                            }

                            // The query point is converted to a LatLng once, so the comparator
                            // reuses it for every comparison.
                            final LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                            // Sorts by distance from the query point, ascending. Collections.sort
                            // is stable, so buses at equal distance keep their response order.
                            Collections.sort(buses, new Comparator<Bus>() {
                                @Override
                                public int compare(Bus bus1, Bus bus2) {
                                    return Float.compare(
                                            GeoLocation.distFrom(bus1.getLocation(), currentLocation),
                                            GeoLocation.distFrom(bus2.getLocation(), currentLocation)
                                    );
                                }
                            });
                            callback.onResponse(buses);
                        } catch (JSONException e) {
                            LOG.e("Error parsing bus", e);
                            callback.onFailure(e);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Transport errors are wrapped so the callback always gets an Exception.
                        callback.onFailure(new Exception(error));
                    }
                })
                .build();
        // The request is sent before it is returned.
        request.send();
        return request;
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public Long getRouteId() {
        return routeId;
    }

    public void setRouteId(Long routeId) {
        this.routeId = routeId;
    }

    public Long getLastLocId() {
        return lastLocId;
    }

    public void setLastLocId(Long lastLocId) {
        this.lastLocId = lastLocId;
    }

    public Long getNextLocId() {
        return nextLocId;
    }

    public void setNextLocId(Long nextLocId) {
        this.nextLocId = nextLocId;
    }

    public Long getTripId() {
        return tripId;
    }

    public void setTripId(Long tripId) {
        this.tripId = tripId;
    }

    @Override
    public String toString() {
        return "Bus{" +
                "vehicleId='" + vehicleId + '\'' +
                ", routeId='" + routeId + '\'' +
                ", sign='" + sign + '\'' +
                ", location=" + location +
                ", lastLocId=" + lastLocId +
                ", nextLocId=" + nextLocId +
                ", tripId='" + tripId + '\'' +
                '}';
    }
}
