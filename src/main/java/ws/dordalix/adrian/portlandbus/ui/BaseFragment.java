/*
 * Registers each started fragment with the application-wide event registry in onStart and
 * unregisters it in onStop. This happens only when isEvented returns true, so registration lasts
 * only while the fragment is started.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.support.v4.app.Fragment;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.utils.log.Logger;

public class BaseFragment extends Fragment {

    Logger LOG = Logger.forTag(getClass().getSimpleName()).andFeature(Logger.Feature.UI);

    /**
     * Subclasses override this to return false so they are never registered. The value is read
     * again in onStop, so it must not change between start and stop.
     */
    protected boolean isEvented() {

        return true;
    }

    @Override
    public void onStart() {

        super.onStart();
        if(isEvented()) {
            PortlandBusApplication.register(this);
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        if(isEvented()) {
            PortlandBusApplication.unregister(this);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
