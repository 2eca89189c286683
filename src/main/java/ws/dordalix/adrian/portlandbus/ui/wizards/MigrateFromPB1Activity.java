/*
 * Moves favorites from the legacy PBFavorite store into Favorite records, then clears the legacy
 * store and marks the migration done. Legacy entries are grouped by stop id, and Stop.get fetches
 * each stop once; a successful answer turns its group into one saved Favorite. A counter guarded
 * by the group map counts both answers and failures, and the last of them calls allSet. Without a
 * connection, the user can retry or drop the old favorites.
 */
package ws.dordalix.adrian.portlandbus.ui.wizards;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.events.GeofenceSettingChangeEvent;
import ws.dordalix.adrian.portlandbus.legacy.PBFavorite;
import ws.dordalix.adrian.portlandbus.models.Favorite;
import ws.dordalix.adrian.portlandbus.models.Stop;
import ws.dordalix.adrian.portlandbus.ui.BaseActivity;
import ws.dordalix.adrian.portlandbus.utils.Callback;
import ws.dordalix.adrian.portlandbus.utils.Dialogs;
import ws.dordalix.adrian.portlandbus.utils.Prefs;
import ws.dordalix.adrian.portlandbus.utils.Utils;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class MigrateFromPB1Activity extends BaseActivity {

	private static final Logger LOG = Logger.forTag("MigrateFromPB1Activity");

	@Override protected boolean isEvented() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_migrate_from_1);

		checkConnection();
	}

	/**
	 * Retry calls this method again, so the dialog keeps returning until a connection is found or
	 * the user declines. Declining deletes the legacy favorites without importing them and still
	 * marks the migration as done.
	 */
	private void checkConnection() {
		if (!Utils.isConnected(this)) {
			Dialogs.message(this, "Error", "I need a working internet connection to import your old favorites", "Try again", "Don't import them", new Dialogs.Callback() {
				@Override public void onPositiveClick(DialogInterface dialog, int which) {
					checkConnection();
				}

				@Override public void onNegativeClick(DialogInterface dialog, int which) {
					PBFavorite.removeAll();
					Prefs.setMigratedFrom1(true);
					MigrateFromPB1Activity.this.finish();
				}
			}).show();
		} else {
			List<PBFavorite> favs = PBFavorite.getFavorites();
			// The map is final so the callbacks can read it and lock on it.
			final Map<String, List<PBFavorite>> favsByStop = new HashMap<>();
			for (PBFavorite fav : favs) {
				// For example, legacy favorites at stops A, A and B give group A with two entries
				// and group B with one, so two requests go out.
				if (favsByStop.get(fav.getBusStopId()) == null) {
					favsByStop.put(fav.getBusStopId(), new ArrayList<PBFavorite>());
				}
				favsByStop.get(fav.getBusStopId()).add(fav);
			}


			for (final String busStopId : favsByStop.keySet()) {
				LOG.d("Requesting stop %s", busStopId);
				Stop.get(busStopId, new Callback<Stop>() {
					// A failed stop is counted like an answered one so the import can still
					// finish; its legacy entries are not saved, and allSet deletes them with the
					// rest.
					@Override public void onFailure(Exception exception) {
						LOG.e("Shit", exception);
						synchronized (favsByStop) {
							done++;
							if (done == favsByStop.size()) {
								allSet();
							}
						}
					}

					@Override public void onResponse(Stop stop) {
						LOG.d("Got this stop: %s", stop.toString());
						Favorite favorite = new Favorite();
						// The name and colour come from the group's first legacy entry; the other
						// entries only contribute their line.
						favorite.setName(favsByStop.get(busStopId).get(0).getName());
						favorite.setColor(favsByStop.get(busStopId).get(0).getNameColor());
						favorite.setOriginalName(stop.getDesc());
						favorite.setStopId(busStopId);
						favorite.setLocation(stop.getLatLng());
						favorite.setOriginalLines(stop.getRoutes().toArray(new String[]{}));
						List<String> lines = new ArrayList<>();
						for (PBFavorite fav : favsByStop.get(busStopId)) {
							lines.add(fav.getLine());
						}
						favorite.setLines(lines.toArray(new String[] {}));
						// Answers come on several network threads at once: one at a time, so no
						// save or count is lost.
						synchronized (favsByStop) {
							favorite.save();

							done++;
							if (done == favsByStop.size()) {
								allSet();
							}
						}
					}
				});
			}
			// With no stop to ask about no answer comes, so the import ends here.
			if (favsByStop.isEmpty()) {
				allSet();
			}
		}
	}

	/**
	 * Counts requests that have been answered or have failed. It changes only inside synchronized
	 * (favsByStop), and the == test against the group count lets allSet run once.
	 */
	private int done = 0;

	private void allSet() {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				// The saved favorites get their fences now, as after a change of the setting.
				GeofenceSettingChangeEvent.changed().post();
				// The Handler is created on the UI thread, so the delayed step runs there. The
				// screen stays up for three seconds before the legacy data is cleared and the
				// activity closes.
				new Handler().postDelayed(new Runnable() {
					@Override public void run() {
						PBFavorite.removeAll();
						Prefs.setMigratedFrom1(true);
						MigrateFromPB1Activity.this.finish();
					}
				}, 3000);
			}
		});
	}

	@Override public void onBackPressed() {
		// Back is ignored while the migration runs
	}

}
