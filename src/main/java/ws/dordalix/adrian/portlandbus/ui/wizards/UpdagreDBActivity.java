/*
 * Fills the routes and stops tables from the bundled data/routes.json asset on a background task,
 * showing percent progress as it goes. It then copies both tables into their full-text search
 * tables and closes. Each route holds nested directions with stops, and every stop row is stored
 * with its direction's description. Back is ignored, so the screen stays until the task ends,
 * whatever its result.
 */
package ws.dordalix.adrian.portlandbus.ui.wizards;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.ui.BaseActivity;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class UpdagreDBActivity extends BaseActivity {

	/**
	 * Percentage label, written only from onProgressUpdate on the UI thread.
	 */
	TextView progress;

	@Override protected boolean isEvented() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade_db);
		this.progress = (TextView) findViewById(R.id.aud_progress);
		new PopulateDBTask().execute();
	}

	@Override public void onBackPressed() {
		// it's fine, just don't Activity#finish()
	}

	private class PopulateDBTask extends AsyncTask<Void, Integer, Boolean> {

		private final Logger LOG = Logger.forTag("PopulateDBTask");

		@Override protected void onProgressUpdate(Integer... values) {
			// values are (index, total) from publishProgress; item 5 of 20 gives 5*100/20 = 25%.
			// Multiplying first stops integer division from giving 0. Because the index starts at
			// 0, the last value shown is below 100%.
			int percentage = (values[0] * 100) / values[1];
			UpdagreDBActivity.this.progress.setText(percentage + "%");
		}

		@Override protected Boolean doInBackground(Void... params) {
			JSONArray json = this.getJSONFromAssets();
			if (json == null) {
				return false;
			}

			boolean everythingOk = true;

			// One ContentValues is reused for every row, so it is cleared before each route and
			// each stop; otherwise a stop row would carry the route's "type" key.
			ContentValues cv = new ContentValues();
			for (int i = 0; i < json.length(); i++) {
				publishProgress(i, json.length());
				cv.clear();
				// A parse error abandons only the rest of this route, keeping the rows it already
				// inserted, and makes the result false; the loop continues with the next route.
				try {
					JSONObject item = json.getJSONObject(i);
					cv.put("id", item.getInt("route"));
					cv.put("desc", item.getString("desc"));
					cv.put("type", item.getString("type"));
					PortlandBusApplication.db().getWritableDatabase().insert("routes", null, cv);

					JSONArray dirArray = item.getJSONArray("dir");
					for (int j = 0; j < dirArray.length(); j++) {
						JSONObject dirInfo = dirArray.getJSONObject(j);
						String dir = dirInfo.getString("desc");
						// optJSONArray yields null when "stop" is absent, so a direction without
						// stops is allowed and skipped.
						JSONArray stopsArray = dirInfo.optJSONArray("stop");
						if (stopsArray != null) {
							for (int k = 0; k < stopsArray.length(); k++) {
								cv.clear();
								JSONObject stop = stopsArray.getJSONObject(k);
								cv.put("id", stop.getInt("locid"));
								cv.put("desc", stop.getString("desc"));
								cv.put("dir", dir);
								cv.put("lat", stop.getDouble("lat"));
								cv.put("lng", stop.getDouble("lng"));
								PortlandBusApplication.db().getWritableDatabase().insert("stops", null, cv);
							}
						}
					}
				} catch (JSONException e) {
					LOG.e("Error parsing this", e);
					everythingOk = false;
				}
			}
			// Runs once after every insert, so the search tables get all inserted rows, including
			// those from routes that failed partway.
			PortlandBusApplication.db().getWritableDatabase().execSQL("INSERT INTO routes_fts(id,desc) SELECT id,desc FROM routes;");
			PortlandBusApplication.db().getWritableDatabase().execSQL("INSERT INTO stops_fts(id,desc,dir) SELECT id,desc,dir FROM stops;");

			return everythingOk;
		}

		@Override protected void onPostExecute(Boolean ok) {
			// The result is not checked; the activity closes after success or failure.
			UpdagreDBActivity.this.finish();
		}

		/**
		 * Reads the whole asset as UTF-8 and returns resultSet.route. It returns null if the file
		 * can't be read or parsed, in which case doInBackground returns false before touching the
		 * database.
		 */
		private JSONArray getJSONFromAssets() {
			String json = null;
			try {
				InputStream is = getAssets().open("data/routes.json");

				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				json = new String(buffer, "UTF-8");
			} catch (IOException e) {
				LOG.e("Error opening routes file from assets", e);
				return null;
			}

			JSONArray array = null;
			try {
				array = new JSONObject(json)
						.getJSONObject("resultSet")
						.getJSONArray("route");
			} catch (JSONException e) {
				LOG.e("Error parsing JSON from assets", e);
			}
			return array;
		}
	}

}
