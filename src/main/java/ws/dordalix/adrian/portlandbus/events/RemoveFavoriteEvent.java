/*
 * Carries the favorite to remove through the default EventBus; the application's lower-priority
 * handler updates the geofences after the screens have acted on it.
 */
package ws.dordalix.adrian.portlandbus.events;

import ws.dordalix.adrian.portlandbus.models.Favorite;

/**
 * The user asked to remove this favorite.
 */
public class RemoveFavoriteEvent extends BaseEvent {

    private Favorite favorite;

    private RemoveFavoriteEvent() {
    }

    public static RemoveFavoriteEvent fav(Favorite favorite) {
        RemoveFavoriteEvent ev = new RemoveFavoriteEvent();
        ev.favorite = favorite;
        return ev;
    }

    public Favorite getFavorite() {
        return favorite;
    }
}
