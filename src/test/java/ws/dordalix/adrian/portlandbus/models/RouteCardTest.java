/*
 * Tests the messages RouteCard builds from a route's statistics, parsed first through
 * Stat.fromJSON, and from its list of alerts. Each case checks only the message text or that no
 * card is made at all.
 */
package ws.dordalix.adrian.portlandbus.models;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RouteCardTest {

  /**
   * With 450 s over 3 vehicles the average is 150 s, shown as minutes and seconds, 02:30.
   */
  @Test public void infoCardAveragesTheDelayOverTheRunningVehicles() throws Exception {
    assertEquals("<b>3</b> vehicles running right now with an average delay of <b>02:30</b>",
        RouteCard.fromStat(stat("{\"line\":\"100\",\"buses\":3,\"delay\":450}")).getMessage());
    // Early counts as late, and the average is truncated: -450 / 4 = -112 s.
    assertEquals("<b>4</b> vehicles running right now with an average delay of <b>01:52</b>",
        RouteCard.fromStat(stat("{\"line\":\"100\",\"buses\":4,\"delay\":-450}")).getMessage());
    // No vehicle running, no "buses" or no readable answer: no card (the route screen says
    // "No info available").
    assertNull(RouteCard.fromStat(stat("{\"line\":\"203\",\"buses\":0,\"delay\":0}")));
    assertNull(RouteCard.fromStat(stat("{\"line\":\"203\"}")));
    assertNull(RouteCard.fromStat(new Stat()));
  }

  @Test public void alertsCardJoinsTheAlertsOrSaysThereAreNone() {
    // Unlike a route with no vehicles, no alerts still gives a card; several alerts are joined by
    // two line breaks.
    assertEquals("No alerts for this route right now", RouteCard.fromAlerts(new ArrayList<Alert>()).getMessage());
    assertEquals("A<br><br>B", RouteCard.fromAlerts(Arrays.asList(alert("A"), alert("B"))).getMessage());
  }

  private static Stat stat(String json) throws Exception {
    return Stat.fromJSON(new JSONObject(json));
  }

  private static Alert alert(String text) {
    Alert alert = new Alert();
    alert.setAlert(text);
    return alert;
  }
}
