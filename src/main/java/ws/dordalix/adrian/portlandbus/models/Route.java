/*
 * Models a transit route read from the Parse class "Route", with a route number, an R or B type, a
 * description and two map URLs. get and getAll each build a ParseQuery, run it in the background,
 * turn each result into a Route through fromParseObject, and report to the Callback through
 * onResponse or onFailure. Both queries read the local cache first and go to the network only when
 * nothing cached is younger than 48 hours. The running query is returned so the caller keeps a
 * handle on it.
 */
package ws.dordalix.adrian.portlandbus.models;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ws.dordalix.adrian.portlandbus.utils.Callback;

public class Route {
	/**
	 * Parse class name that both get and getAll query.
	 */
	private static final String PARSE_KEY = "Route";

	/**
	 * Parsed with Type.valueOf, so the "type" column must hold exactly R or B.
	 */
	public enum Type {
		R, B
	}

	private String id;
	private String routeNumber;
	private Type type;
	private String desc;
	private String mapUrl;
	private String mapSimpleUrl;

	/**
	 * The Parse "code" column becomes the id, which is the column get matches on. Type.valueOf
	 * throws IllegalArgumentException for any other type string and NullPointerException when the
	 * column is empty; both are thrown inside the background callback, past the e == null check.
	 */
	private static Route fromParseObject(ParseObject parse) {
		Route route = new Route();
		route.setId(parse.getString("code"));
		route.setRouteNumber(parse.getString("route"));
		route.setDesc(parse.getString("desc"));
		route.setType(Type.valueOf(parse.getString("type")));
		route.setMapUrl(parse.getString("map"));
		route.setMapSimpleUrl(parse.getString("mapSimple"));
		return route;
	}

	public static ParseQuery get(String id, final Callback<Route> callback) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(PARSE_KEY);
		// 48 hours is 172,800,000 ms.
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		query.setMaxCacheAge(TimeUnit.HOURS.toMillis(48));
		query.whereEqualTo("code", id);
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject parseObject, ParseException e) {
				if (e == null) {
					callback.onResponse(fromParseObject(parseObject));
				} else {
					callback.onFailure(e);
				}
			}
		});
		return query;
	}

	public static ParseQuery getAll(final Callback<List<Route>> callback) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(PARSE_KEY);
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		query.setMaxCacheAge(TimeUnit.HOURS.toMillis(48));
		// The result list is filled in iteration order, so routes keep this ascending "position"
		// order.
		query.orderByAscending("position");
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> parseObjects, ParseException e) {
				if (e == null) {
					List<Route> routes = new ArrayList<>();
					for (ParseObject parse : parseObjects) {
						routes.add(fromParseObject(parse));
					}
					callback.onResponse(routes);
				} else {
					callback.onFailure(e);
				}
			}
		});

		return query;
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(String routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}


	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}


	public String getMapUrl() {
		return mapUrl;
	}

	public void setMapUrl(String mapUrl) {
		this.mapUrl = mapUrl;
	}


	public String getMapSimpleUrl() {
		return mapSimpleUrl;
	}

	public void setMapSimpleUrl(String mapSimpleUrl) {
		this.mapSimpleUrl = mapSimpleUrl;
	}

	@Override
	public String toString() {
		return "Route{" +
				"id='" + id + '\'' +
				", routeNumber='" + routeNumber + '\'' +
				", type=" + type +
				", desc='" + desc + '\'' +
				", mapUrl='" + mapUrl + '\'' +
				", mapSimpleUrl='" + mapSimpleUrl + '\'' +
				'}';
	}
}
