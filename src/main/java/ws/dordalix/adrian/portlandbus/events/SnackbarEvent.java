package ws.dordalix.adrian.portlandbus.events;

import android.view.View;

/**
 * Asks the main screen to show a message in a Snackbar, with an optional action button.
 */
public class SnackbarEvent extends BaseEvent {

    private String message;
    private Action action;

    private SnackbarEvent() {
    }

    /**
     * A null action shows the message alone.
     */
    public static SnackbarEvent message(String message, Action action) {
        SnackbarEvent ev = new SnackbarEvent();
        ev.message = message;
        ev.action = action;
        return ev;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null when the Snackbar has no action button.
     */
    public Action getAction() {
        return action;
    }

    /**
     * The action button: its text and what a tap on it does.
     */
    public static class Action {
        public final String message;
        public final View.OnClickListener onClickListener;

        public Action(String message, View.OnClickListener onClickListener) {
            this.message = message;
            this.onClickListener = onClickListener;
        }
    }
}
