package ws.dordalix.adrian.portlandbus;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.parse.Parse;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.tumblr.remember.Remember;

import de.greenrobot.event.EventBus;

import ws.dordalix.adrian.portlandbus.events.AddFavoriteEvent;
import ws.dordalix.adrian.portlandbus.events.GeofenceSettingChangeEvent;
import ws.dordalix.adrian.portlandbus.events.RemoveFavoriteEvent;
import ws.dordalix.adrian.portlandbus.events.UndoFavoriteEvent;
import ws.dordalix.adrian.portlandbus.legacy.PBFavorite;
import ws.dordalix.adrian.portlandbus.requests.BaseRequest;
import ws.dordalix.adrian.portlandbus.services.AlarmsManager;
import ws.dordalix.adrian.portlandbus.utils.GeofenceManager;
import ws.dordalix.adrian.portlandbus.utils.LocationManager;

/**
 * The application: sets up storage, Parse, location, alarms and geofences once per process, and
 * gives code without a Context the shared HTTP client, the event bus, the database and the
 * settings.
 */
public class PortlandBusApplication extends Application {

    private static PortlandBusApplication instance;

    /** One client for every request, so they share its connection pool and dispatcher */
    private static final OkHttpClient httpClient = new OkHttpClient();

    private static DBHelper dbHelper;

    private GeofenceManager geofenceManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Remember comes first: Favorite reads its store as soon as the class loads, and the
        // alarms and geofences below load the favorites.
        Remember.init(this, getPackageName());

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(setting(R.string.server_parse_app_id))
                .server(setting(R.string.server_parse_url))
                .build());

        LocationManager.init(this);
        AlarmsManager.init(this);
        geofenceManager = new GeofenceManager();
        geofenceManager.init(this);

        // Below the screens' priority: the screen that saves or removes a favorite on its event
        // does so before the fences follow.
        EventBus.getDefault().register(this, -1);
    }

    /**
     * The geofence preference changed: the fences are registered again with the new setting (or
     * removed when it is off).
     */
    public void onEvent(GeofenceSettingChangeEvent e) {
        geofenceManager.updateGeofences();
    }

    /**
     * The favorites changed (added or edited, removed, or the last change undone): the fences
     * follow them.
     */
    public void onEventMainThread(AddFavoriteEvent e) {
        geofenceManager.updateGeofences();
    }

    public void onEventMainThread(RemoveFavoriteEvent e) {
        geofenceManager.updateGeofences();
    }

    public void onEventMainThread(UndoFavoriteEvent e) {
        geofenceManager.updateGeofences();
    }

    /**
     * Sends the request's HTTP call in the background; its callback gets the answer on OkHttp's
     * thread. The returned Call can cancel it.
     */
    public static Call addRequest(BaseRequest<?> request) {
        Call call = httpClient.newCall(request.getOkHttpRequest());
        call.enqueue(request.getCallback());
        return call;
    }

    public static void addRequest(Request request, Callback callback) {
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Subscribes the object's onEvent... methods to the default EventBus. The object must have at
     * least one, or EventBus throws.
     */
    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * The app's database, opened on first use.
     */
    public static synchronized SQLiteOpenHelper db() {
        if (dbHelper == null) {
            dbHelper = new DBHelper(instance);
        }
        return dbHelper;
    }

    /**
     * A setting (a string resource of res/values/settings.xml), e.g.
     * setting(R.string.server_api_base).
     */
    public static String setting(int resId) {
        return instance.getString(resId);
    }

    /**
     * Lines and stops (filled from the bundled data by ui/wizards/UpdagreDBActivity), their
     * full-text copies, and the favorites of version 1 (legacy/PBFavorite).
     */
    private static class DBHelper extends SQLiteOpenHelper {

        private static final String NAME = "portlandbus.db";
        private static final int VERSION = 1;

        DBHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE routes (id INTEGER PRIMARY KEY, desc TEXT, type TEXT)");
            // A stop served in several directions has one row per direction.
            db.execSQL("CREATE TABLE stops (id INTEGER, desc TEXT, dir TEXT, lat REAL, lng REAL)");
            db.execSQL("CREATE VIRTUAL TABLE routes_fts USING fts3(id, desc)");
            db.execSQL("CREATE VIRTUAL TABLE stops_fts USING fts3(id, desc, dir)");
            db.execSQL("CREATE TABLE " + PBFavorite.TABLE
                    + " (bus_stop_id TEXT, name TEXT, name_color TEXT, line TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is only version 1.
        }
    }
}
