/*
 * Shows a five-slide intro built on AppIntro2, logs a "Welcome" content view to Answers on each
 * start, and on Done records through Prefs that the welcome was seen before closing.
 */
package ws.dordalix.adrian.portlandbus.ui.welcome;

import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.github.paolorotolo.appintro.AppIntro2;

import ws.dordalix.adrian.portlandbus.utils.Prefs;

public class WelcomeActivity extends AppIntro2 {

	@Override
	public void init(Bundle bundle) {
		// Slides are shown in the order they are added here.
		addSlide(new WelcomeSlide1Fragment(), this);
		addSlide(new WelcomeSlide2Fragment(), this);
		addSlide(new WelcomeSlide3Fragment(), this);
		addSlide(new WelcomeSlide4Fragment(), this);
		addSlide(new WelcomeSlide5Fragment(), this);
	}

	@Override protected void onStart() {
		super.onStart();
		Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Welcome"));
	}

	@Override
	public void onDonePressed() {
		// The flag is saved before finishing, so later launches can skip the intro.
		Prefs.seenWelcome();
		this.finish();
	}
}
