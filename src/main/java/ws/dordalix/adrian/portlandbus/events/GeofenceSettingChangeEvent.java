package ws.dordalix.adrian.portlandbus.events;

/**
 * The geofence preference (on/off or accuracy) changed, so the geofences must be set again.
 */
public class GeofenceSettingChangeEvent extends BaseEvent {

    private GeofenceSettingChangeEvent() {
    }

    public static GeofenceSettingChangeEvent changed() {
        return new GeofenceSettingChangeEvent();
    }
}
