/*
 * Parses alerts from a JSON array and fetches them through an AlertsRequest, optionally keeping
 * only the alerts for one route. getForRoute builds and sends the request. Its listener turns the
 * response text into a list with listFromJSON, which calls fromJSON once per element, then filters
 * by route and hands the result to the callback.
 */
package ws.dordalix.adrian.portlandbus.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.dordalix.adrian.portlandbus.requests.AlertsRequest;
import ws.dordalix.adrian.portlandbus.requests.BaseRequest;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.Strings;

public class Alert {
    private String routeId;
    private String alert;

    /**
     * optString returns an empty string for a missing "line" or "alert" key, so any JSON object
     * yields an Alert and nothing here throws.
     */
    public static Alert fromJSON(JSONObject json) {
        Alert alert = new Alert();
        alert.setRouteId(json.optString("line"));
        alert.setAlert(json.optString("alert"));

        return alert;
    }

    /**
     * getJSONObject throws if an element is not an object, so one bad element fails the whole list
     * instead of being skipped.
     */
    public static List<Alert> listFromJSON(JSONArray json) throws JSONException {
        List<Alert> alerts = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            alerts.add(Alert.fromJSON(json.getJSONObject(i)));
        }

        return alerts;
    }

    public static AlertsRequest getForRoute(final String routeId, final Callback<List<Alert>> callback) {
        AlertsRequest request = new AlertsRequest.Builder()
                .setListener(new BaseRequest.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            List<Alert> alerts = Alert.listFromJSON(new JSONArray(result));
                            // When Strings.isTrimmedNullOrEmpty accepts routeId, every alert is
                            // passed on. Otherwise only exact, case-sensitive matches on the
                            // "line" value are kept: routeId "15" keeps an alert whose line is
                            // "15" but not one whose line is " 15".
                            if (Strings.isTrimmedNullOrEmpty(routeId)) {
                                callback.onResponse(alerts);
                            } else {
                                List<Alert> filteredAlerts = new ArrayList<>();
                                for (Alert alert : alerts) {
                                    if (routeId.equals(alert.getRouteId())) {
                                        filteredAlerts.add(alert);
                                    }
                                }

                                callback.onResponse(filteredAlerts);
                            }
                        } catch (JSONException e) {
                            // Nothing was wrong. No Alerts were found
                            callback.onResponse(new ArrayList<Alert>());
                        } catch (Exception e) {
                            callback.onFailure(e);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Transport errors are wrapped so the callback always receives an
                        // Exception rather than a bare Throwable.
                        callback.onFailure(new Exception(error));
                    }
                })
                .build();
        // The request is sent here, before it is returned, so callers get one that is already
        // under way.
        request.send();
        return request;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    @Override
    public String toString() {
        return "Alert{" +
                "routeId='" + routeId + '\'' +
                ", alert='" + alert + '\'' +
                '}';
    }
}
