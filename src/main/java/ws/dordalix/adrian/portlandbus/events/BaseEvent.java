package ws.dordalix.adrian.portlandbus.events;

import de.greenrobot.event.EventBus;

/**
 * Every event goes through the default EventBus; subscribers get it in their onEvent or
 * onEventMainThread method for the event's class.
 */
public abstract class BaseEvent {

    public void post() {
        EventBus.getDefault().post(this);
    }
}
