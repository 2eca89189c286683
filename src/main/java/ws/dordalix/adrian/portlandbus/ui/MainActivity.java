/*
 * Runs the app's main screen: a navigation drawer, a tab strip, a floating action menu and a
 * container that swaps between the home, commuter center and settings fragments. onCreate wires
 * the views and menu buttons, then may stack setup screens over the activity. onStart installs the
 * home fragment once and rebuilds the drawer so login changes appear. The onEventMainThread
 * handlers let other code show or hide the tabs, slide the menu, post snackbars and refresh the
 * drawer header. setFragment is the one place that swaps fragments, and it resets the menu, tabs
 * and overlay before each swap.
 */
package ws.dordalix.adrian.portlandbus.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import ws.dordalix.adrian.portlandbus.PortlandBusApplication;
import ws.dordalix.adrian.portlandbus.R;
import ws.dordalix.adrian.portlandbus.events.HideFABEvent;
import ws.dordalix.adrian.portlandbus.events.LoginEvent;
import ws.dordalix.adrian.portlandbus.events.ShowFABEvent;
import ws.dordalix.adrian.portlandbus.events.SnackbarEvent;
import ws.dordalix.adrian.portlandbus.events.TabsEvent;
import ws.dordalix.adrian.portlandbus.legacy.PBFavorite;
import ws.dordalix.adrian.portlandbus.ui.parseloginui.LoginActivity;
import ws.dordalix.adrian.portlandbus.ui.welcome.WelcomeActivity;
import ws.dordalix.adrian.portlandbus.ui.wizards.MigrateFromPB1Activity;
import ws.dordalix.adrian.portlandbus.ui.wizards.UpdagreDBActivity;
import ws.dordalix.adrian.portlandbus.utils.ImagesUtils;
import ws.dordalix.adrian.portlandbus.utils.Prefs;
import ws.dordalix.adrian.portlandbus.utils.UserUtils;
import ws.dordalix.adrian.portlandbus.utils.Utils;

public class MainActivity extends BaseActivity {

	/**
	 * One decelerating curve shared by the show and hide slide animations of the floating menu.
	 */
	private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

	Toolbar toolbar;
	NavigationView navigationView;
	DrawerLayout mDrawerLayout;
	TabLayout tabLayout;
	FloatingActionsMenu fab;
	FrameLayout container;
	FrameLayout blurryContainer;

	/**
	 * True until onStart first installs the home fragment, so coming back from another activity
	 * keeps whatever fragment was showing.
	 */
	boolean firstTime = true;
	/**
	 * The header currently attached to the drawer, kept so setupDrawerHeader can remove it before
	 * adding a new one; without this, each rebuild would stack another header.
	 */
	View headerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setHomeAsUpIndicator(R.drawable.ic_menu);
		ab.setDisplayHomeAsUpEnabled(true);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		// The drawer is also rebuilt in every onStart, so its login item and header follow the
		// login state after returning from LoginActivity.
		setupDrawerContent();
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		fab = (FloatingActionsMenu) findViewById(R.id.fab);
		container = (FrameLayout) findViewById(R.id.container);
		blurryContainer = (FrameLayout) findViewById(R.id.blurry_container);

		// The overlay is visible only while the menu is expanded. Tapping it collapses the menu,
		// and the collapse listener below then hides the overlay.
		blurryContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fab.collapse();
			}
		});

		fab.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
			@Override
			public void onMenuExpanded() {
				blurHomeScreen();
			}

			@Override
			public void onMenuCollapsed() {
				unblurHomeScreen();
			}
		});

		// Each sub-button collapses the menu before acting, so the overlay is already hidden when
		// the user returns.
		final FloatingActionButton trimet = (FloatingActionButton) fab.findViewById(R.id.fab_trimet);
		trimet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fab.collapse();
				Utils.launchTrimetTickets(v.getContext());
			}
		});

		final FloatingActionButton checkin = (FloatingActionButton) fab.findViewById(R.id.fab_checkin);
		checkin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fab.collapse();
				startActivity(new Intent(MainActivity.this, CheckinActivity.class));
			}
		});

		final FloatingActionButton post = (FloatingActionButton) fab.findViewById(R.id.fab_post);
		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fab.collapse();
				// Posting needs a logged-in user; a guest is sent to login and must tap post again
				// afterwards.
				if (UserUtils.isLoggedIn()) {
					startActivity(new Intent(MainActivity.this, NewMessageActivity.class));
				} else {
					startActivity(new Intent(MainActivity.this, LoginActivity.class));
				}
			}
		});

		final FloatingActionButton feedback = (FloatingActionButton) fab.findViewById(R.id.fab_feedback);
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fab.collapse();
				sendEmail();
			}
		});

		// The last one started shows first: the welcome, then the import, then the database fill.
		if (DatabaseUtils.queryNumEntries(PortlandBusApplication.db().getReadableDatabase(), "routes") == 0)
			startActivity(new Intent(this, UpdagreDBActivity.class));
		// The import is offered only while no migration is recorded and the legacy favorites list
		// is non-empty.
		if (!Prefs.isMigratedFrom1() && !PBFavorite.getFavorites().isEmpty())
			startActivity(new Intent(this, MigrateFromPB1Activity.class));
		if (!Prefs.hasSeenWelcome())
			startActivity(new Intent(this, WelcomeActivity.class));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The fragment is set here rather than in onCreate, and only once per instance, so later
		// starts keep the current fragment.
		if (firstTime) {
			setFragment(getString(R.string.fragment_home), new HomeFragment());
			firstTime = false;
		}
		setupDrawerContent();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				mDrawerLayout.openDrawer(GravityCompat.START);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
		// Back on home leaves the activity; from any other fragment, or none, it returns to home.
		// setFragment never adds to the back stack, so there is nothing to pop.
		if (currentFragment != null && currentFragment instanceof HomeFragment) {
			finish();
			return;
		}

		setFragment(getString(R.string.fragment_home), new HomeFragment());
	}

	private void setupDrawerContent() {
		if (UserUtils.isLoggedIn()) {
			// The login item is shown exactly when no user is logged in.
			navigationView.getMenu().findItem(R.id.nav_login).setVisible(false);
		} else {
			navigationView.getMenu().findItem(R.id.nav_login).setVisible(true);
		}

		navigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						// The item is checked even for nav_login, which opens an activity and
						// leaves the current fragment unchanged.
						menuItem.setChecked(true);

						switch (menuItem.getItemId()) {
							case R.id.nav_home:
								setFragment(menuItem.getTitle(), new HomeFragment());
								break;
							case R.id.nav_cc:
								setFragment(menuItem.getTitle(), new CommuterCenterFragment());
								break;
							case R.id.nav_settings:
								setFragment(menuItem.getTitle(), new SettingsFragment());
								break;
							case R.id.nav_login:
								startActivity(new Intent(navigationView.getContext(), LoginActivity.class));
								break;
						}

						// The drawer closes for every item, and returning true keeps the tapped
						// item shown as selected.
						mDrawerLayout.closeDrawers();
						return true;
					}
				});
		setupDrawerHeader();
	}

	private void setupDrawerHeader() {
		// headerView is null only on the first call; later calls drop the old header first.
		if (headerView != null)
			navigationView.removeHeaderView(headerView);

		headerView = LayoutInflater.from(navigationView.getContext())
				.inflate(UserUtils.isLoggedIn() ? R.layout.nav_header : R.layout.nav_header_guest,
						navigationView, false);

		navigationView.addHeaderView(headerView);

		// User is not logged in
		if (!UserUtils.isLoggedIn()) {
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(v.getContext(), LoginActivity.class));
				}
			});
		}
		// User is logged in
		else {
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(v.getContext(), MyAccountActivity.class));
				}
			});

			TextView username = (TextView) headerView.findViewById(R.id.nh_username);
			username.setText(UserUtils.getCurrentUserName());

			final CircleImageView profilePicture = (CircleImageView) headerView.findViewById(R.id.nh_picture);
			// The picture is fetched in the background. On a fetch error nothing is set, so the
			// image from the layout stays.
			if (ParseUser.getCurrentUser().has("profilePicture")) {
				ParseUser.getCurrentUser().getParseFile("profilePicture").getDataInBackground(new GetDataCallback() {
					@Override
					public void done(byte[] data, ParseException e) {
						if (e == null)
							profilePicture.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
					}
				});
			} else {
				profilePicture.setImageDrawable(getResources().getDrawable(R.drawable.portlandday));
			}
		}

		// The background is applied to both the guest header and the user header.
		headerView.setBackgroundDrawable(ImagesUtils.getHeaderDrawable(this));
	}

	private void blurHomeScreen() {
		blurryContainer.setVisibility(View.VISIBLE);
	}

	private void unblurHomeScreen() {
		blurryContainer.setVisibility(View.GONE);
	}

	/**
	 * A TabsEvent with a null ViewPager hides the strip; a non-null one binds the tabs to that
	 * pager's pages and shows them.
	 */
	public void onEventMainThread(TabsEvent ev) {
		if (ev.getViewPager() == null) {
			tabLayout.setVisibility(View.GONE);
		} else {
			tabLayout.setupWithViewPager(ev.getViewPager());
			tabLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves the menu back to its layout position. When the menu is disabled in prefs, this does
	 * nothing, which matches setFragment keeping it GONE.
	 */
	public void onEventMainThread(ShowFABEvent ev) {
		if (Prefs.isFABEnabled()) {
			fab.animate()
					.translationY(0)
					.setDuration(500)
					.setStartDelay(100)
					.setInterpolator(INTERPOLATOR);
		}
	}

	/**
	 * Slides the menu 100 dp down, out of the way. The same prefs check applies.
	 */
	public void onEventMainThread(HideFABEvent ev) {
		if (Prefs.isFABEnabled()) {
			fab.animate()
					.translationY(Utils.dpToPx(this, 100))
					.setDuration(500)
					.setStartDelay(100)
					.setInterpolator(INTERPOLATOR);
		}
	}

	public void onEventMainThread(SnackbarEvent ev) {
		// Anchored to the floating menu's view. An action button is added only when the event
		// carries one.
		Snackbar snack = Snackbar.make(fab, ev.getMessage(), Snackbar.LENGTH_LONG);
		if (ev.getAction() != null) {
			snack.setAction(ev.getAction().message, ev.getAction().onClickListener);
		}
		snack.show();
	}

	/**
	 * Only the header is rebuilt here; the login item's visibility is updated at the next onStart.
	 */
	public void onEventMainThread(LoginEvent ev) {
		setupDrawerHeader();
	}

	private void setFragment(CharSequence title, Fragment fragment) {
		// The menu can appear only on the home fragment, and only when enabled in prefs.
		if (fragment instanceof HomeFragment) {
			fab.setVisibility(Prefs.isFABEnabled() ? View.VISIBLE : View.GONE);
		} else {
			fab.setVisibility(View.GONE);
		}
		// The menu is collapsed and the overlay hidden explicitly, because a hidden menu would
		// otherwise leave the overlay covering the new fragment.
		fab.collapse();
		if (tabLayout != null) tabLayout.setVisibility(View.GONE);
		unblurHomeScreen();
		// replace runs without addToBackStack, so each switch discards the previous fragment;
		// onBackPressed handles Back by hand.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment)
				.commit();
		setTitle(title);
	}

	private void sendEmail() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String[] aEmailList = {"feedback@mail.example"};
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
		try {
			// The subject ends with the installed versionName. If the package lookup throws
			// NameNotFoundException, the fallback below uses the app name alone.
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Feedback about " + getResources().getString(R.string.app_name)
							+ " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Feedback about " + getResources().getString(R.string.app_name));
		}
		// The message/rfc822 type asks for an email-capable handler for the ACTION_SEND intent.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Tell me how I can improve PortlandBus");
		// startActivity throws when no app can handle the intent; the error is only logged, so the
		// tap gives the user no visible result.
		try {
			startActivity(emailIntent);
		} catch (Exception e) {
			LOG.e("Error initiating email app for feedback", e);
		}
	}

}
