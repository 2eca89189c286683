package ws.dordalix.adrian.portlandbus.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.events.TabsEvent;

/**
 * Home screen: a pager with the Favorites, Lines and Nearby tabs. MainActivity's TabLayout follows
 * the pager once the TabsEvent arrives.
 */
public class HomeFragment extends BaseFragment {

    ViewPager viewPager;

    /**
     * Nothing here listens for events, and EventBus refuses to register such an object.
     */
    @Override
    protected boolean isEvented() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        viewPager = (ViewPager) v.findViewById(R.id.fh_pager);
        // Child fragments, so the tabs live and die with this screen.
        viewPager.setAdapter(new TabsAdapter(getChildFragmentManager()));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on resume rather than start: by then MainActivity has registered for events.
        TabsEvent.tabs(viewPager).post();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewPager = null;
    }

    private class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new FavoritesFragment();
                case 1:
                    return new LinesFragment();
                default:
                    return new NearbyFragment();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.home_tab_favorites);
                case 1:
                    return getString(R.string.home_tab_lines);
                default:
                    return getString(R.string.home_tab_nearby);
            }
        }
    }
}
