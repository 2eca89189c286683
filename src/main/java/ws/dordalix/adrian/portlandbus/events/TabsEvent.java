package ws.dordalix.adrian.portlandbus.events;

import android.support.v4.view.ViewPager;

/**
 * Posted by a screen that shows tabs, with the pager the tabs follow. A null pager means the
 * screen has no tabs.
 */
public class TabsEvent extends BaseEvent {

    private ViewPager viewPager;

    private TabsEvent() {
    }

    public static TabsEvent tabs(ViewPager viewPager) {
        TabsEvent ev = new TabsEvent();
        ev.viewPager = viewPager;
        return ev;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }
}
