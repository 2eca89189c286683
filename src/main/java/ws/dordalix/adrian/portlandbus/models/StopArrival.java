/*
 * Represents one scheduled or predicted vehicle arrival at a stop. forStop and forStops hand off
 * to forStopAndLine, which sends a StopArrivalsRequest for the given stop ids. It parses each
 * "arrival" entry with fromJSON, keeps only the listed routes when a route filter is given, sorts
 * the list by time and passes it to the Callback. Any exception thrown while parsing, filtering or
 * sorting goes to onFailure.
 */
package ws.dordalix.adrian.portlandbus.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.dordalix.adrian.portlandbus.requests.BaseRequest;
import ws.dordalix.adrian.portlandbus.requests.StopArrivalsRequest;
import ws.dordalix.adrian.portlandbus.utils.Arrays;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class StopArrival {
	private static final Logger LOG = Logger.forTag("StopArrival");

	private String stopId;
	private String routeId;
	private String vehicleId;
	private boolean inCongestion;
	private boolean departed;
	private Date scheduled;
	private Date estimated;
	private String shortSign;
	private String longSign;

	/**
	 * "scheduled" and "estimated" are read as epoch milliseconds. When a key is absent its field
	 * stays null, which the sort in forStopAndLine uses to fall back from estimated to scheduled.
	 * The "fullSign" value is stored as longSign.
	 */
	public static StopArrival fromJSON(JSONObject jsonObject) {
		StopArrival arrival = new StopArrival();
		arrival.setStopId(jsonObject.optString("locid"));
		arrival.setRouteId(jsonObject.optString("route"));
		arrival.setVehicleId(jsonObject.optString("vehicleID"));
		arrival.setInCongestion(jsonObject.optBoolean("inCongestion"));
		arrival.setDeparted(jsonObject.optBoolean("departed"));
		if (jsonObject.has("scheduled")) {
			Date date = new Date();
			date.setTime(jsonObject.optLong("scheduled"));
			arrival.setScheduled(date);
		}
		if (jsonObject.has("estimated")) {
			Date date = new Date();
			date.setTime(jsonObject.optLong("estimated"));
			arrival.setEstimated(date);
		}
		arrival.setShortSign(jsonObject.optString("shortSign"));
		arrival.setLongSign(jsonObject.optString("fullSign"));

		return arrival;
	}

	public static StopArrivalsRequest forStop(String stopId, final Callback<List<StopArrival>> callback) {
		// A null route list means no route filter.
		return forStopAndLine(new String[]{stopId}, null, callback);
	}

	public static StopArrivalsRequest forStops(String[] stopsId, Callback<List<StopArrival>> callback) {
		return forStopAndLine(stopsId, null, callback);
	}

	public static StopArrivalsRequest forStopAndLine(String[] stopsId, final String[] routesId, final Callback<List<StopArrival>> callback) {
		StopArrivalsRequest request = new StopArrivalsRequest.Builder()
				.setStopsId(stopsId)
				.setListener(new BaseRequest.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							List<StopArrival> arrivals = new ArrayList<>();
							JSONObject jsonObject = new JSONObject(response);
							// getJSONArray throws when "arrival" is absent, so such a response
							// goes to onFailure rather than to an empty list.
							JSONArray arrivalsArray = jsonObject.getJSONObject("resultSet").getJSONArray("arrival");
							for (int i = 0; i < arrivalsArray.length(); i++) {
								StopArrival arrival = StopArrival.fromJSON(arrivalsArray.getJSONObject(i));
								// Route ids are compared as strings through Arrays.contains.
								if (routesId == null || Arrays.contains(routesId, arrival.getRouteId())) {
									arrivals.add(arrival);
								}
							}

							// Sorts by the estimated time when there is one, otherwise by the
							// scheduled time. For A (estimated 1500, scheduled 1000) and B
							// (scheduled 1200 only), B comes first because 1200 is less than 1500.
							// An arrival with neither time causes a NullPointerException, which
							// the outer catch sends to onFailure.
							Collections.sort(arrivals, new Comparator<StopArrival>() {
								@Override
								public int compare(StopArrival lhs, StopArrival rhs) {
									Date lhsTime;
									if (lhs.getEstimated() != null) {
										lhsTime = lhs.getEstimated();
									} else {
										lhsTime = lhs.getScheduled();
									}
									return lhsTime.compareTo(rhs.getEstimated() != null ? rhs.getEstimated() : rhs.getScheduled());
								}
							});

							callback.onResponse(arrivals);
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

	public String getStopId() {
		return stopId;
	}

	public void setStopId(String stopId) {
		this.stopId = stopId;
	}

	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public String getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(String vehicleId) {
		this.vehicleId = vehicleId;
	}

	public boolean isInCongestion() {
		return inCongestion;
	}

	public void setInCongestion(boolean inCongestion) {
		this.inCongestion = inCongestion;
	}

	public boolean isDeparted() {
		return departed;
	}

	public void setDeparted(boolean departed) {
		this.departed = departed;
	}

	public Date getScheduled() {
		return scheduled;
	}

	public void setScheduled(Date scheduled) {
		this.scheduled = scheduled;
	}

	public Date getEstimated() {
		return estimated;
	}

	public void setEstimated(Date estimated) {
		this.estimated = estimated;
	}

	public String getShortSign() {
		return shortSign;
	}

	public void setShortSign(String shortSign) {
		this.shortSign = shortSign;
	}

	public String getLongSign() {
		return longSign;
	}

	public void setLongSign(String longSign) {
		this.longSign = longSign;
	}

	@Override
	public String toString() {
		return "StopArrival{" +
				"stopId='" + stopId + '\'' +
				", routeId='" + routeId + '\'' +
				", vehicleId='" + vehicleId + '\'' +
				", inCongestion=" + inCongestion +
				", departed=" + departed +
				", scheduled=" + scheduled +
				", estimated=" + estimated +
				", shortSign='" + shortSign + '\'' +
				", longSign='" + longSign + '\'' +
				'}';
	}
}
