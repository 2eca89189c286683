package ws.dordalix.adrian.portlandbus.legacy;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;

/**
 * A favorite of version 1 of the app: one row per stop and line, kept in the pb_favorites table
 * of the app's database until ui/wizards/MigrateFromPB1Activity turns them into Favorites.
 */
public class PBFavorite {

	public static final String TABLE = "pb_favorites";

	private String busStopId;
	private String name;
	private String nameColor;
	private String line;

	/**
	 * Every stored version 1 favorite, in the order they were saved; empty when there are none.
	 */
	public static List<PBFavorite> getFavorites() {
		List<PBFavorite> favorites = new ArrayList<>();
		Cursor cursor = PortlandBusApplication.db().getReadableDatabase().query(TABLE,
				new String[]{"bus_stop_id", "name", "name_color", "line"}, null, null, null, null, "rowid");
		try {
			while (cursor.moveToNext()) {
				PBFavorite fav = new PBFavorite();
				fav.busStopId = cursor.getString(0);
				fav.name = cursor.getString(1);
				fav.nameColor = cursor.getString(2);
				fav.line = cursor.getString(3);
				favorites.add(fav);
			}
		} finally {
			cursor.close();
		}
		return favorites;
	}

	/**
	 * Deletes every version 1 favorite, so the import is offered only once.
	 */
	public static void removeAll() {
		PortlandBusApplication.db().getWritableDatabase().delete(TABLE, null, null);
	}

	public String getBusStopId() {
		return busStopId;
	}

	public String getName() {
		return name;
	}

	/**
	 * The colour as "#RRGGBB" (what Favorite.setColor takes), or null when none was chosen.
	 */
	public String getNameColor() {
		return nameColor;
	}

	public String getLine() {
		return line;
	}
}
