package ws.dordalix.adrian.portlandbus.events;

/**
 * Asks the main screen to bring its floating action menu back.
 */
public class ShowFABEvent extends BaseEvent {

    private ShowFABEvent() {
    }

    public static ShowFABEvent show() {
        return new ShowFABEvent();
    }
}
