package ws.dordalix.adrian.portlandbus.models;

import java.util.EnumSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A daily alarm of a favorite stop: a time of day (24-hour), the days of the week it goes off and
 * whether it is on. Stored inside its Favorite's JSON, e.g.
 * {"hour":8,"minute":30,"enabled":true,"days":["MONDAY","FRIDAY"]}.
 */
public class Alarm {

    public enum Day {
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
    }

    private int hour;
    private int minute;
    /**
     * A new alarm is on, every day of the week, so it goes off once its time is set; the user
     * turns it off or takes days away from there.
     */
    private boolean enabled = true;
    private Set<Day> days = EnumSet.allOf(Day.class);

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("hour", hour);
        json.put("minute", minute);
        json.put("enabled", enabled);

        JSONArray jsonDays = new JSONArray();
        for (Day day : days) {
            jsonDays.put(day.name());
        }
        json.put("days", jsonDays);

        return json;
    }

    /**
     * hour, minute, enabled and days are required and throw JSONException if absent; the day names
     * are those toJSON writes.
     */
    public static Alarm fromJSON(JSONObject json) throws JSONException {
        Alarm alarm = new Alarm();
        alarm.setHour(json.getInt("hour"));
        alarm.setMinute(json.getInt("minute"));
        alarm.setEnabled(json.getBoolean("enabled"));

        Set<Day> days = EnumSet.noneOf(Day.class);
        JSONArray jsonDays = json.getJSONArray("days");
        for (int i = 0; i < jsonDays.length(); i++) {
            days.add(Day.valueOf(jsonDays.getString(i)));
        }
        alarm.days = days;

        return alarm;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The alarm's own set, so adding or removing a day changes the alarm.
     */
    public Set<Day> getDays() {
        return days;
    }
}
