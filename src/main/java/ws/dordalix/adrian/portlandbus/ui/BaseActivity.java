package ws.dordalix.adrian.portlandbus.ui;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

/**
 * A quasi base activity that will allow us to at least have somewhat consistent logging
 */
public class BaseActivity extends AppCompatActivity {

    Logger LOG = Logger.forTag(getClass().getSimpleName()).andFeature(Logger.Feature.UI);

    /**
     * Subclasses return false to opt out of event registration.
     */
    protected boolean isEvented() {

        return true;
    }

    @Override
    protected void onStart() {

        super.onStart();
        if(isEvented()) {
            // Registered only between onStart and onStop, so events arrive only while the activity
            // is started.
            PortlandBusApplication.register(this);
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        if(isEvented()) {
            PortlandBusApplication.unregister(this);
        }
    }

    /**
     * Do some font bidness with global shared font
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        // Wrapping the base context lets Calligraphy apply the shared font to views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
