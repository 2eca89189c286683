/*
 * Holds live figures for one route: how many vehicles are running and their delay. getForRoute
 * sends a StatsRequest and parses the reply through fromJSON. A reply that isn't valid JSON still
 * reaches onResponse, as a blank Stat whose buses stays -1, which RouteCard.fromStat treats as no
 * data.
 */
package ws.dordalix.adrian.portlandbus.models;

import org.json.JSONException;
import org.json.JSONObject;

import ws.dordalix.adrian.portlandbus.requests.BaseRequest;
import ws.dordalix.adrian.portlandbus.requests.StatsRequest;
import ws.dordalix.adrian.portlandbus.utils.Callback;

public class Stat {
	private String routeId;
	/**
	 * -1 marks a Stat that was never filled in. fromJSON overwrites it, and optInt gives 0 when
	 * "buses" is absent.
	 */
	private int buses = -1;
	/**
	 * RouteCard.fromStat divides this by buses and reads the result as seconds, so it holds a
	 * total for all the vehicles.
	 */
	private int delay;

	public static Stat fromJSON(JSONObject jsonObject) {
		Stat stat = new Stat();
		stat.setRouteId(jsonObject.optString("line"));
		stat.setBuses(jsonObject.optInt("buses"));
		stat.setDelay(jsonObject.optInt("delay"));
		return stat;
	}

	public static StatsRequest getForRoute(String routeId, final Callback<Stat> callback) {
		StatsRequest request = new StatsRequest.Builder()
				.setRouteId(routeId)
				.setListener(new BaseRequest.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							callback.onResponse(fromJSON(jsonObject));
						} catch (JSONException e) {
							// Malformed JSON is answered with an empty Stat instead of a failure.
							callback.onResponse(new Stat());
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


	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public int getBuses() {
		return buses;
	}

	public void setBuses(int buses) {
		this.buses = buses;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	@Override
	public String toString() {
		return "Stat{" +
				"routeId='" + routeId + '\'' +
				", buses=" + buses +
				", delay=" + delay +
				'}';
	}
}
