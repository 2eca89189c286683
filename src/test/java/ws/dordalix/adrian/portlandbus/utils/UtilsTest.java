/*
 * Checks how Utils.colorForArrival colours an arrival parsed from JSON: with only a scheduled time
 * it gives 0, with an estimate half a minute late it gives green, and five minutes late it gives
 * red.
 */
package ws.dordalix.adrian.portlandbus.utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.models.StopArrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

  private static StopArrival arrival(String json) throws Exception {
    return StopArrival.fromJSON(new JSONObject(json));
  }

  @Test public void anArrivalsColourFollowsItsEstimateAndDelay() throws Exception {
    // A time in milliseconds; adding 30000 and 300000 gives estimates 30 seconds and 5 minutes
    // after the schedule.
    long at = 1800000000000L;
    assertEquals(0, Utils.colorForArrival(arrival("{\"scheduled\":" + at + "}")));
    int onTime = Utils.colorForArrival(arrival("{\"scheduled\":" + at + ",\"estimated\":" + (at + 30000) + "}"));
    int late = Utils.colorForArrival(arrival("{\"scheduled\":" + at + ",\"estimated\":" + (at + 300000) + "}"));
    assertEquals(R.color.md_green_800, onTime);
    assertEquals(R.color.md_red_900, late);
    assertNotEquals(onTime, late);
  }
}
