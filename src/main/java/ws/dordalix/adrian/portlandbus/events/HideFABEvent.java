package ws.dordalix.adrian.portlandbus.events;

/**
 * Asks the main screen to slide its floating action menu out of sight.
 */
public class HideFABEvent extends BaseEvent {

    private HideFABEvent() {
    }

    public static HideFABEvent hide() {
        return new HideFABEvent();
    }
}
