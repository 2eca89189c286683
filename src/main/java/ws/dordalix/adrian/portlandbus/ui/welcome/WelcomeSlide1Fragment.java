package ws.dordalix.adrian.portlandbus.ui.welcome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ws.dordalix.adrian.portlandbus.R;

public class WelcomeSlide1Fragment extends Fragment {
	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment manager attaches the view to the container, so attachToRoot is false.
		return inflater.inflate(R.layout.welcome_fragment1, container, false);
	}
}
