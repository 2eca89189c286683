/*
 * Models a transit stop and fetches stops from the remote request classes. Each public request
 * method builds a request with a listener, sends it right away and returns it. The listener parses
 * the response string with the JSON parser for that response shape and hands the result to the
 * Callback. Which fields are set depends on the source: direction comes only from nearby results,
 * position only from route listings, and routes from nearby and arrivals responses.
 */
package ws.dordalix.adrian.portlandbus.models;

import android.content.res.Resources;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.dordalix.adrian.portlandbus.requests.BaseRequest;
import ws.dordalix.adrian.portlandbus.requests.NearbyStopsRequest;
import ws.dordalix.adrian.portlandbus.requests.StopArrivalsRequest;
import ws.dordalix.adrian.portlandbus.requests.StopsRequest;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class Stop {
	private static final Logger LOG = Logger.forTag("Stop");

	private String id;
	private String desc;
	private LatLng latLng;
	private String direction;
	private int position;
	/**
	 * Route ids serving this stop. fromJSON leaves this null, while the other parsers always set a
	 * list, which may be empty.
	 */
	private List<String> routes;

	/**
	 * Parses one stop entry from a route listing. A missing "lat" or "lng" gives NaN from
	 * optDouble, and a missing "seq" gives position 0.
	 */
	public static Stop fromJSON(JSONObject jsonObject) {
		Stop stop = new Stop();
		stop.setId(jsonObject.optString("locid"));
		stop.setDesc(jsonObject.optString("desc"));
		stop.setLatLng(new LatLng(jsonObject.optDouble("lat"), jsonObject.optDouble("lng")));
		stop.setPosition(jsonObject.optInt("seq"));

		return stop;
	}

	/**
	 * Uses only the first element of the "location" array. A missing or empty array throws
	 * JSONException, which is logged, and null is returned, so get then passes null to onResponse.
	 */
	private static Stop fromArrivalsJSON(JSONObject jsonObject) {
		Stop stop = null;

		try {
			JSONObject locationJson = jsonObject.getJSONArray("location").getJSONObject(0);
			stop = new Stop();
			stop.setId(locationJson.optString("id"));
			stop.setDesc(locationJson.optString("desc"));
			stop.setLatLng(new LatLng(locationJson.optDouble("lat"), locationJson.optDouble("lng")));

			List<String> routes = new ArrayList<>();
			// A missing "arrival" key gives an empty list. Each arrival adds its route, so a route
			// with several arrivals appears several times.
			if (jsonObject.has("arrival")) {
				JSONArray arrivalsArray = jsonObject.getJSONArray("arrival");
				for (int i = 0; i < arrivalsArray.length(); i++) {
					routes.add(arrivalsArray.getJSONObject(i).getString("route"));
				}
			}
			stop.setRoutes(routes);
		} catch (JSONException e) {
			LOG.e("Error parsing JSON from arrivals", e);
			stop = null;
		}

		return stop;
	}

	/**
	 * Each "dir" entry becomes a Direction named by its "desc", with its stops in array order. A
	 * missing "dir" or "stop" array throws to the caller.
	 */
	public static List<Stop.Direction> directionsFromJSON(JSONObject jsonObject) throws JSONException {
		List<Stop.Direction> dirs = new ArrayList<>();

		JSONArray arrayDirs = jsonObject.getJSONArray("dir");
		for (int i = 0; i < arrayDirs.length(); i++) {
			JSONObject dirJson = arrayDirs.getJSONObject(i);

			Stop.Direction dir = new Stop.Direction();
			dir.name = dirJson.optString("desc");
			dir.stops = new ArrayList<>();
			JSONArray stops = dirJson.getJSONArray("stop");
			for (int j = 0; j < stops.length(); j++) {
				dir.stops.add(fromJSON(stops.getJSONObject(j)));
			}

			dirs.add(dir);
		}

		return dirs;
	}

	/**
	 * getString throws JSONException when a route entry has no "route" key, and that exception
	 * passes up to the listener's catch.
	 */
	private static Stop fromNearbyJSON(JSONObject jsonObject) throws JSONException {
		Stop stop = new Stop();
		stop.setId(jsonObject.optString("locid"));
		stop.setDesc(jsonObject.optString("desc"));
		stop.setDirection(jsonObject.optString("dir"));
		stop.setLatLng(new LatLng(jsonObject.optDouble("lat"), jsonObject.optDouble("lng")));

		List<String> routes = new ArrayList<>();
		if (jsonObject.has("route")) {
			JSONArray routesArray = jsonObject.getJSONArray("route");
			for (int i = 0; i < routesArray.length(); i++) {
				routes.add(routesArray.getJSONObject(i).getString("route"));
			}
		}
		stop.setRoutes(routes);

		return stop;
	}

	public static NearbyStopsRequest nearby(Location location, double distance, final Callback<List<Stop>> callback) {
		NearbyStopsRequest request = new NearbyStopsRequest.Builder()
				.setLocation(location)
				.setDistance(distance)
				.setListener(new BaseRequest.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							List<Stop> nearbyStops = new ArrayList<>();
							JSONObject jsonObject = new JSONObject(response);
							// A missing "resultSet" throws and goes to onFailure. A missing
							// "location" array gives null and so leads to an empty list in
							// onResponse.
							JSONArray stopsArray = jsonObject.getJSONObject("resultSet").optJSONArray("location");

							if (stopsArray != null) {
								for (int i = 0; i < stopsArray.length(); i++) {
									nearbyStops.add(fromNearbyJSON(stopsArray.getJSONObject(i)));
								}
							}

							callback.onResponse(nearbyStops);
						} catch (JSONException e) {
							callback.onFailure(e);
						}
					}

					@Override
					public void onError(Throwable th) {
						callback.onFailure(new Exception(th));
					}
				})
				.build();
		request.send();
		return request;
	}

	public static NearbyStopsRequest nearby(LatLngBounds boundingBox, double distance, final Callback<List<Stop>> callback) {
		// Uses the bounding box instead of a location, and parses the response exactly as the
		// location overload does.
		NearbyStopsRequest request = new NearbyStopsRequest.Builder()
				.setBoundingBox(boundingBox)
				.setListener(new BaseRequest.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							List<Stop> nearbyStops = new ArrayList<>();
							JSONObject jsonObject = new JSONObject(response);
							JSONArray stopsArray = jsonObject.getJSONObject("resultSet").optJSONArray("location");

							if (stopsArray != null) {
								for (int i = 0; i < stopsArray.length(); i++) {
									nearbyStops.add(fromNearbyJSON(stopsArray.getJSONObject(i)));
								}
							}

							callback.onResponse(nearbyStops);
						} catch (JSONException e) {
							callback.onFailure(e);
						}
					}

					@Override
					public void onError(Throwable throwable) {
						if (throwable instanceof SocketException) {
							// Socket errors are not reported to the callback
						} else {
							callback.onFailure(new Exception(throwable));
						}
					}
				})
				.build();
		request.send();
		return request;
	}

	public static StopsRequest getForRoute(String routeId, final Callback<List<Stop.Direction>> callback) {
		StopsRequest request = new StopsRequest.Builder()
				.setRouteId(routeId)
				.setListener(new BaseRequest.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// Reads only the first "route" entry. Any exception, including a
							// missing key, goes to onFailure.
							callback.onResponse(directionsFromJSON(jsonObject.getJSONObject("resultSet").getJSONArray("route").getJSONObject(0)));
						} catch (Exception e) {
							callback.onFailure(e);
						}
					}

					@Override
					public void onError(Throwable th) {
						callback.onFailure(new Exception(th));
					}
				})
				.build();
		request.send();

		return request;
	}

	/**
	 * Looks a stop up through an arrivals request for that single id.
	 */
	public static BaseRequest get(String stopId, final Callback<Stop> callback) {
		StopArrivalsRequest request = new StopArrivalsRequest.Builder()
				.setStopsId(new String[]{stopId})
				.setListener(new BaseRequest.Listener<String>() {
					@Override
					public void onResponse(String result) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							callback.onResponse(fromArrivalsJSON(jsonObject.getJSONObject("resultSet")));
						} catch (JSONException e) {
							LOG.e("Error retrieving stop", e);
							// A missing top-level "resultSet" is reported as
							// Resources.NotFoundException.
							callback.onFailure(new Resources.NotFoundException());
						}
					}

					@Override
					public void onError(Throwable th) {
						callback.onFailure(new Exception(th));
					}
				})
				.build();
		request.send();
		return request;
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public void setLatLng(LatLng latLng) {
		this.latLng = latLng;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public List<String> getRoutes() {
		return routes;
	}

	public void setRoutes(List<String> routes) {
		this.routes = routes;
	}

	@Override
	public String toString() {
		return "Stop{" +
				"id='" + id + '\'' +
				", desc='" + desc + '\'' +
				", latLng=" + latLng +
				", direction='" + direction + '\'' +
				", position=" + position +
				", routes=" + routes +
				'}';
	}


	/**
	 * One direction of travel on a route, with its stops in the order the response lists them.
	 */
	public static class Direction {
		public String name;
		public List<Stop> stops;

		@Override
		public String toString() {
			return "Direction{" +
					"name='" + name + '\'' +
					", stops=" + stops +
					'}';
		}
	}
}
