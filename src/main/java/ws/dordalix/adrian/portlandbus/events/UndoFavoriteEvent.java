package ws.dordalix.adrian.portlandbus.events;

/**
 * The last change to the favorites is being undone.
 */
public class UndoFavoriteEvent extends BaseEvent {

    private UndoFavoriteEvent() {
    }

    public static UndoFavoriteEvent undo() {
        return new UndoFavoriteEvent();
    }
}
