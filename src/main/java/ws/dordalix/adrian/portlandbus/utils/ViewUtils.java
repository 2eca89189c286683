/*
 * Provides touch hit-testing for views and Snackbar feedback for saving and removing a favourite.
 * Both favourite methods change storage at once and offer UNDO, which calls Favorite.undo and then
 * posts an UndoFavoriteEvent. A null favourite changes nothing and shows an error Snackbar
 * instead.
 */
package ws.dordalix.adrian.portlandbus.utils;

import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import ws.dordalix.adrian.portlandbus.events.UndoFavoriteEvent;
import ws.dordalix.adrian.portlandbus.models.Favorite;

public class ViewUtils {
    /**
     * The layout bounds are shifted by the view's translation, rounded by adding 0.5 before the
     * int cast. Edges are inclusive, and x and y must be in the parent's coordinates, as getLeft
     * and the like are. Example: left 10, right 110 and translationX 4.6 give tx 5, so x hits from
     * 15 to 115.
     */
    public static boolean hitTest(View view, int x, int y) {
        if (view == null) return false;
        final int tx = (int) (ViewCompat.getTranslationX(view) + 0.5f);
        final int ty = (int) (ViewCompat.getTranslationY(view) + 0.5f);
        final int left = view.getLeft() + tx;
        final int right = view.getRight() + tx;
        final int top = view.getTop() + ty;
        final int bottom = view.getBottom() + ty;

        return (x >= left) && (x <= right) && (y >= top) && (y <= bottom);
    }

    public static void saveFavoriteMessage(View view, final Favorite fav) {
        String message = "Your favorite has been updated";
        // The lookup must come before fav.save(). Once saved, load would find the stop and the
        // message would always say "updated".
        if (fav != null && Favorite.load(fav.getStopId()) == null) {
            message = "Your favorite has been added to the home screen";
        }
        if (fav != null) {
            fav.save();
            Snackbar.make(view, message,
                    Snackbar.LENGTH_LONG)
                    .setAction("UNDO", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The change is reverted before the undo event makes the home
                            // screen reload the favorites.
                            Favorite.undo();
                            UndoFavoriteEvent.undo().post();
                        }
                    })
                    .show();
        } else {
            // OK has an empty handler, so tapping it only dismisses the Snackbar.
            Snackbar.make(view, "An error has occurred, please try again", Snackbar.LENGTH_LONG)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { }
                    })
                    .show();
        }
    }

    /**
     * Removes the favorite at once. UNDO reverts the removal and then posts an undo event. The
     * removal is also logged as a custom event carrying the stop id and name.
     */
    public static void removeFavoriteMessage(View view, final Favorite fav) {
        if (fav != null) {
            fav.remove();
            Snackbar.make(view, "Your favorite has been removed",
                    Snackbar.LENGTH_LONG)
                    .setAction("UNDO", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Favorite.undo();
                            UndoFavoriteEvent.undo().post();
                        }
                    })
                    .show();
            // Logged as soon as the Snackbar is shown, so it is still recorded if the user later
            // taps UNDO.
            CustomEvent removeEvent = new CustomEvent("RemoveFavorite")
                    .putCustomAttribute("stopId", fav.getStopId())
                    .putCustomAttribute("name", fav.getName());
            Answers.getInstance().logCustom(removeEvent);
        } else {
            Snackbar.make(view, "An error has occurred, please try again", Snackbar.LENGTH_LONG)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { }
                    })
                    .show();
        }
    }
}
