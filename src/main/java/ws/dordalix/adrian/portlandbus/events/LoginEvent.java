package ws.dordalix.adrian.portlandbus.events;

/**
 * The user has just logged in (or signed up), so views showing the user can refresh.
 */
public class LoginEvent extends BaseEvent {

    private LoginEvent() {
    }

    public static LoginEvent login() {
        return new LoginEvent();
    }
}
