package ws.dordalix.adrian.portlandbus.events;

import ws.dordalix.adrian.portlandbus.models.Favorite;

/**
 * A favorite was added or edited. A null favorite means it could not be made.
 */
public class AddFavoriteEvent extends BaseEvent {

    private Favorite favorite;

    private AddFavoriteEvent() {
    }

    public static AddFavoriteEvent fav(Favorite favorite) {
        AddFavoriteEvent ev = new AddFavoriteEvent();
        ev.favorite = favorite;
        return ev;
    }

    public Favorite getFavorite() {
        return favorite;
    }
}
