/*
 * Runs the main screen of a phone signal app: a five-page swipeable pager of fragments, a
 * navigation drawer whose rows jump to pages or launch other screens and actions, and a toolbar
 * whose title follows the visible page. onCreate wires these up in a fixed order, asks about
 * location settings and permission, then starts a Handler loop that creates the SignalState
 * listener once location permission is held. Much state lives in static fields (current activity,
 * application context, pager, toolbar, cached screen and version facts) so the static helpers can
 * reach it without an instance. Build flavour comes from substring checks on BuildConfig, and pro
 * builds run a Play licensing check whose denial, for one reason code, makes isUnlocked return
 * false.
 */
package com.velrilia.andsignal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
	public static ViewPager pager;
	/**
	 * shortScreen is only ever set to true, in onCreate, so once set it stays set for the life of
	 * the process.
	 */
	public static boolean isActive = true, isReady , hasTelephony, shortScreen;
	/**
	 * Starts at 34 and is replaced in release builds by ModeResolver.resolve; onDrawerItemSelected
	 * compares it against 76 to choose what the first drawer entry does.
	 */
	public static int launchCode = 34;
	public static Activity currentActivity;
	public static Context appContext;
	RatingHelper ratingPrompt = null;
	public static String versionLabel = "";
	/**
	 * Shared by the location-settings dialog and the rate prompt; the rate prompt's buttons cancel
	 * whatever dialog this field holds when they are clicked.
	 */
	public static Dialog dialog;
	/**
	 * Static, so the rate prompt can appear at most once per process even if the activity is
	 * recreated.
	 */
	private static boolean rateDialogShown = false;
	/**
	 * metricsCached and smallScreen form a one-time cache filled by isSmallScreen; licenseDenied
	 * is set only by LicenseCallback and read by isUnlocked.
	 */
	static boolean monitorStarted, lowMemoryMode, metricsCached, smallScreen, licenseDenied;
	static SignalState cellMonitor;
	Runnable monitorPoller;
	static Toolbar toolbar;
	Handler handler;
	/**
	 * currentSection holds a section number as used by showSection, not a pager index, so the
	 * network page (index 2) records 3. lteRsrpThreshold stays Integer.MAX_VALUE unless onCreate
	 * reads a value from the system resources.
	 */
	static int currentSection, lteRsrpThreshold = Integer.MAX_VALUE;

	SimpleAdapter drawerAdapter;
	String[] drawerTitles;
	DrawerLayout drawerLayout;
	ListView drawerList;
	public static PermissionHandler permissionHandler;
	ActionBarDrawerToggle drawerToggle;

	private PagerAdapter pagerAdapter;
	private LicenseChecker licenseChecker;
	private LicenseCheckerCallback licenseCallback;

	/**
	 * The label is built once and cached in versionLabel; when versionName is null or empty
	 * nothing is cached and every call falls back to the plain app name. Any package lookup
	 * failure also yields the plain name.
	 */
	public static String getAppTitle(Context context) {
		try {
			String version;
			if (versionLabel.length() > 0)
				return versionLabel;

			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
			if (version != null && version.length() > 0) {
				if (isProBuild())
					versionLabel = context.getString(R.string.app_name_pro) + " v" + version;
				else
					versionLabel = context.getString(R.string.app_name) + " v" + version;

				return versionLabel;
			}
		} catch (Exception e) {
		}

		return context.getString(R.string.app_name);
	}

	public static void openWebsite(Activity activity) {
		try {
			String url = "http://appmaker.example/phone-signal-cell-strength/";
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// A null activity falls back to the last created MainActivity; if that is also null
			// the call fails and the exception is swallowed.
			if (activity == null)
				activity = currentActivity;
			activity.startActivity(i);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Non-pro builds get the versioned title from getAppTitle, while pro builds get the pro name
	 * without a version, and only when versionName is non-empty.
	 */
	public static String getAppName(Context context) {
		try {
			if (!isProBuild())
				return getAppTitle(context);

			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = info.versionName;

			if (version != null && version.length() > 0)
				return context.getString(R.string.app_name_pro);
		} catch (Exception ignored) {
		}

		return context.getString(R.string.app_name);
	}

	/**
	 * The first call decides the answer for the whole process. Example: a real width of 480 px
	 * gives true, 720 px gives false. If reading the metrics throws, false is cached.
	 */
	public static boolean isSmallScreen(Activity activity) {
		if (metricsCached)
			return smallScreen;

		smallScreen = false;
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = activity.getWindowManager().getDefaultDisplay();
			display.getRealMetrics(metrics);

			if (metrics.widthPixels <= 480)
				smallScreen = true;
		} catch (Exception ignored) {
		}

		metricsCached = true;
		return smallScreen;
	}

	/**
	 * Returns false only when the setting definitely says location is off; a missing setting or
	 * any exception gives true.
	 */
	public static boolean isLocationEnabled(Context context) {
		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				try {
					int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
					if (locationMode == Settings.Secure.LOCATION_MODE_OFF)
						return false;
					else
						return true;
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// Before KitKat there is no location mode, so an empty list of allowed providers
				// is taken to mean location is off.
				String providers = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
				return !TextUtils.isEmpty(providers);
			}
		} catch (Exception ignored) {
		}

		return true;
	}

	public static void openPlayStore(Activity activity, Context context) {
		try {
			// Request code 0 is passed with the store intent; failures such as a missing store app
			// are swallowed.
			activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + context.getPackageName())),
					0);
		} catch (Exception ignored) {
		}
	}

	static void openGraph() {
		try {
			Intent i = new Intent(currentActivity, Graph.class);
			currentActivity.startActivity(i);
		} catch (Exception ignored) {
		}
	}

	static boolean isRelease() {
		return BuildConfig.BUILD_TYPE.contains("release");
	}

	static boolean isAndsignalBuild() {
		return BuildConfig.APPLICATION_ID.contains("andsignal");
	}

	static boolean isProBuild() {
		return BuildConfig.APPLICATION_ID.contains("phoneSignalPro");
	}

	/**
	 * Non-pro builds are always unlocked; pro builds stay unlocked until LicenseCallback sets
	 * licenseDenied.
	 */
	public static boolean isUnlocked() {
		return !isProBuild() || !licenseDenied;
	}

	private void onDrawerItemSelected(View view, int position) {
		try {
			// Row 0 is the app-name header and is ignored, as is any position past the title
			// array.
			if (position <= 0 || position > drawerTitles.length)
				return;

			drawerList.setItemChecked(position, true);
			drawerLayout.closeDrawer(drawerList);

			if (position == 1) {
				if (launchCode != 76) {
					startActivity(new Intent(this, AboutActivity.class));
					return;
				}
				// With launch code 76 this entry opens the website instead
				openWebsite(currentActivity);
				return;
			}

			if (position == 2) {
				openWebsite(currentActivity);
				return;
			}

			// Rows 3 to 7 map to sections 1 to 5; section 2 opens the Graph activity rather than a
			// pager page.
			if (position == 3) {
				showSection(null, 1);
				return;
			}

			if (position == 4) {
				showSection(null, 2);
				return;
			}

			if (position == 5) {
				showSection(null, 3);
				return;
			}

			if (position == 6) {
				showSection(null, 4);
				return;
			}

			if (position == 7) {
				showSection(null, 5);
				return;
			}

			// Rows 8 to 11 do not return early, but only one of these checks can match a given
			// position.
			if (position == 8)
				sendBugReport(currentActivity, appContext);
			if (position == 9)
				shareApp(currentActivity, appContext);
			if (position == 10) {
				// Opening the store from the drawer also stops the automatic rate prompt from
				// appearing later.
				if (ratingPrompt != null)
					ratingPrompt.setDontShowAgain(appContext);
				openPlayStore(currentActivity, appContext);
			}
			// The monitor is stopped before finishing so its listener is released.
			if (position == 11) {
				stopCellMonitor();
				finish();
			}
		} catch (Exception ignored) {
		}
	}

	private void setupDrawer() {
		drawerLayout = findViewById(R.id.drawer_layout);

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		int[] icons = new int[]{
				R.drawable.ic_info,
				R.drawable.ic_info,
				R.drawable.ic_help,
				R.drawable.ic_network_cell,
				R.drawable.ic_network_cell_graph,
				R.drawable.ic_display2,
				R.drawable.ic_cell_tower,
				R.drawable.ic_statistics,
				R.drawable.ic_bug_report,

				R.drawable.ic_share,
				R.drawable.ic_star,
				R.drawable.ic_exit
		};

		// Row i of this array pairs with icons[i]. The array must not have more entries than
		// icons (12), or the loop throws.
		drawerTitles = getResources().getStringArray(R.array.draw_array_pro);

		List<HashMap<String, String>> data = new ArrayList<>();
		// SimpleAdapter receives the icon as a string of the drawable resource id, which it parses
		// back to an id when binding the ImageView.
		for (int i = 0; i < drawerTitles.length; i++) {
			HashMap<String, String> item = new HashMap<>();
			item.put("item", drawerTitles[i]);
			item.put("icon", Integer.toString(icons[i]));
			data.add(item);
		}

		String[] from = {"icon", "item"};

		int[] to = {R.id.imageNavigation, R.id.text1};

		drawerList = findViewById(R.id.left_drawer);

		int resource = R.layout.main_navigation_item;
		if (isSmallScreen(this))
			resource = R.layout.main_navigation_item_small;

		drawerAdapter = new SimpleAdapter(this, data, resource, from, to) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The first row is the header showing the app name
				if (position < 1) {
					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						int id = R.layout.main_navigation_header;
						if (isSmallScreen(currentActivity))
							id = R.layout.main_navigation_header_small;

						convertView = inflater.inflate(id, parent, false);
					}

					TextView t = convertView.findViewById(R.id.text1);
					t.setText(getAppName(appContext));

					return convertView;
				}

				return super.getView(position, convertView, parent);
			}
		};

		drawerList.setAdapter(drawerAdapter);
		drawerList.setOnItemClickListener(new ItemClickListener());

		// Re-invalidating the options menu on open and close lets the menu be rebuilt for the new
		// drawer state.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
				R.string.drawer_close) {

			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				invalidateOptionsMenu();
			}
		};

		// API 22 and lower use setDrawerListener; later levels use addDrawerListener.
		if (Build.VERSION.SDK_INT <= 22)
			drawerLayout.setDrawerListener(drawerToggle);
		else
			drawerLayout.addDrawerListener(drawerToggle);

		try {
			if(getSupportActionBar() != null)
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception ignored) {
		}
	}

	private void checkLicense() {
		try {
			// The outcome arrives asynchronously through licenseCallback, so this must run after
			// that field is assigned.
			licenseChecker.checkAccess(licenseCallback);
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		try {
			// Back steps one page toward the first page; only on page 0 does it ask before
			// stopping the monitor and finishing.
			if (pager.getCurrentItem() != 0)
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			else {
				androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(currentActivity);

				// In other builds the dialog shows only its two buttons, with no message.
				if (isAndsignalBuild() || isProBuild())
					alert.setMessage("This will finish Phone Signal monitoring. ");

				alert.setPositiveButton("Finish", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							stopCellMonitor();
							finish();
						} catch (Exception ignored) {
						}
					}
				});

				alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

				alert.create().show();
			}
		} catch (Exception ignored) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Keeps the display on while the activity is visible so readings continue on screen.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().setExitTransition(new Fade());
		} catch (Exception ignored) {
		}

		setContentView(R.layout.activity_main);
		// These statics must be set before setupDrawer, whose header row reads currentActivity and
		// appContext.
		currentActivity = this;
		appContext = getApplicationContext();

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		toolbar.setTitleTextColor(ContextCompat.getColor(appContext, R.color.my_blue_end));
		setSupportActionBar(toolbar);

		try {
			if (isAndsignalBuild()) {
				ratingPrompt = new RatingHelper();
				ratingPrompt.startAsyncCheck(appContext);
			}
		} catch (Exception ignored) {
		}

		setupDrawer();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		try {
			Point size = new Point();
			// getSize reports the usable area, so a 480x800 panel with system bars can count as
			// short.
			getWindowManager().getDefaultDisplay().getSize(size);

			if (size.y <= 800)
				shortScreen = true;
		} catch (Exception ignored) {
		}

		pager = findViewById(R.id.pager);
		pagerAdapter = new SectionPagerAdapter(getSupportFragmentManager());
		pager.addOnPageChangeListener(this);
		pager.setAdapter(pagerAdapter);

		// The depth animation is skipped on low-memory devices, and lowMemoryMode records that
		// choice for other code.
		if (!isLowMemoryDevice())
			pager.setPageTransformer(true, new DepthPageTransformer());
		else
			lowMemoryMode = true;

		// Must run before the permission request, which takes hasTelephony as an argument.
		hasTelephony = SignalReport.hasTelephonyFeature(currentActivity);

		submitReport(currentActivity, appContext);

		// Created before startCellMonitor, whose poller calls checkLocationPermission on it.
		permissionHandler = new PermissionHandler();

		if ((isAndsignalBuild() || isProBuild())) {
			// The settings prompt is shown only on API 27 and later, and only when
			// isLocationEnabled reports location off.
			if (Build.VERSION.SDK_INT >= 27 && !isLocationEnabled(appContext)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Location is turned off in settings. Cell signal information is improved if you " +
						"turn on Location.\n\nOpen Android Location settings?");
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});

				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

				dialog = builder.create();

				if (dialog != null)
					dialog.show();
			}

			if (!permissionHandler.checkLocationPermission(currentActivity))
				permissionHandler.requestPermissions(currentActivity, hasTelephony);
		}

		try {
			// A debuggable release build stops here without starting the monitor
			if (isRelease() && appContext != null && (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				return;
		} catch (Exception ignored) {
		}

		// Everything from here on, including the license check, rate prompt and threshold lookup,
		// is skipped when the early return above is taken.
		startCellMonitor();

		// Debug builds keep the default launchCode of 34.
		if (isRelease())
			launchCode = ModeResolver.resolve(appContext);

		try {
			if (isProBuild()) {
				String deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
				licenseCallback = new LicenseCallback();

				licenseChecker = new LicenseChecker(this,
						new ServerManagedPolicy(this, new AESObfuscator(LicenseKeys.salt,
								getPackageName(), deviceId)), LicenseKeys.getPublicKey());

				checkLicense();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (isAndsignalBuild())
			new Handler().postDelayed(new Runnable() {

				public void run() {

					try {
						showRatePrompt(currentActivity, appContext);
					} catch (Exception ignored) {
					}
				}
			}, 500);

		// The system integer is read only on API 22 to 25. getIdentifier returns 0 for an unknown
		// name, and getInteger then throws, which leaves the threshold at Integer.MAX_VALUE.
		if (Build.VERSION.SDK_INT >= 22 && Build.VERSION.SDK_INT <= 25)
			try {
				int i = Resources.getSystem().getIdentifier("config_LTE_RSRP_threshold_type", "integer", "android");
				lteRsrpThreshold = Resources.getSystem().getInteger(i);
			} catch (Exception ex) {
				ex.printStackTrace();
				lteRsrpThreshold = Integer.MAX_VALUE;
			}
	}

	@Override
	public void onDestroy() {
		// Removing the poller stops a pending retry from running against a destroyed activity.
		if (handler != null)
			handler.removeCallbacks(monitorPoller);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item))
			return true;

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			// PermissionHandler handles its own request results; only results it does not claim go
			// to the superclass.
			if (!PermissionHandler.isPermissionRequestResult(requestCode, permissions, grantResults))
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void showRatePrompt(Activity activity, Context context) {
		try {
			// Runs at most once per process, and only after RatingHelper has set shouldShowPrompt.
			if (!rateDialogShown && ratingPrompt != null && ratingPrompt.shouldShowPrompt) {
				rateDialogShown = true;

				String app = context.getString(R.string.app_name);
				if (isProBuild())
					app = context.getString(R.string.app_name_pro);

				androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(activity);

				View messageBody = activity.getLayoutInflater().inflate(R.layout.rate_app, null);

				TextView t = messageBody.findViewById(R.id.title);
				t.setText("RECOMMEND " + app.toUpperCase());

				t = messageBody.findViewById(R.id.text_body);
				t.setText("If you have found " + app + " to be useful (and we hope you have!), perhaps " + "consider rating us 5 stars on Google Play.");

				messageBody.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The dialog field is read at click time; by then it holds the rate
							// dialog assigned below.
							dialog.cancel();
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appContext.getPackageName())));
						} catch (Exception ignored) {
						}
					}
				});

				messageBody.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							dialog.cancel();
						} catch (Exception ignored) {
						}
					}
				});

				alert.setView(messageBody);

				dialog = alert.create();

				if (dialog != null)
					dialog.show();

				// Marked as not to show again as soon as it is displayed, whichever button the
				// user then picks.
				ratingPrompt.setDontShowAgain(context);
			}
		} catch (Exception ignored) {
		}
	}

	void startCellMonitor() {
		// By operator precedence this reads as (neither flavour) or no monitor yet, so andsignal
		// and pro builds install a poller only while cellMonitor is null.
		if (!isAndsignalBuild() && !isProBuild() || cellMonitor == null) {
			handler = new Handler();
			// The poller only succeeds in an andsignal or pro build that has permissions. In any
			// other build it reposts itself every 200 ms until the activity is destroyed.
			monitorPoller = new Runnable() {
				public void run() {
					// Retry every 200 ms until permissions allow the monitor to start
					try {
						if ((isAndsignalBuild() || isProBuild()) && permissionHandler.checkLocationPermission(currentActivity)) {
							cellMonitor = new SignalState();
							cellMonitor.startListening(appContext);
							monitorStarted = true;
							return;
						}
					} catch (Exception ignored) {
					}

					handler.postDelayed(this, 200);
				}
			};

			// A zero delay still defers the first attempt to a later turn of the main looper,
			// after onCreate has returned.
			handler.postDelayed(monitorPoller, 0);
		}
	}

	void stopCellMonitor() {
		try {
			// Without location permission the monitor is left as it is and the field is not
			// cleared.
			if ((isAndsignalBuild() || isProBuild()) && permissionHandler.checkLocationPermission(currentActivity)) {
				if (cellMonitor != null)
					cellMonitor.stopListening(appContext);

				cellMonitor = null;
				return;
			}
		} catch (Exception ignored) {
		}
	}

	void showSection(FragmentManager manager, int section) {
		try {
			if (manager == null)
				manager = getSupportFragmentManager();

			// The transaction is committed only for sections 0, 1, 3, 4 and 5; section 2 and
			// unknown values return before the commit.
			FragmentTransaction transaction = manager.beginTransaction();

			if (section == 0) {
				pager.setCurrentItem(0);
				toolbar.setTitle("");
				currentSection = 0;

			} else if (section == 1) {
				pager.setCurrentItem(1);
				toolbar.setTitle(R.string.monitor);
				currentSection = 1;

			} else if (section == 2) {
				Intent i = new Intent(currentActivity, Graph.class);
				startActivity(i);
				return;

			} else if (section == 3) {
				// Section 3 shows pager page 2 because section 2 is a separate activity;
				// updateTitleForPage keeps the reverse mapping and must stay in step with this
				// one.
				pager.setCurrentItem(2);

				// In other builds the toolbar keeps its previous title.
				if (isAndsignalBuild() || isProBuild())
					toolbar.setTitle(R.string.network);

				currentSection = 3;

			} else if (section == 4) {
				pager.setCurrentItem(3);
				toolbar.setTitle(R.string.cell_tower);
				currentSection = 4;

			} else if (section == 5) {
				pager.setCurrentItem(4);
				toolbar.setTitle(R.string.statistics);
				currentSection = 5;
			} else
				return;

			transaction.commit();
		} catch (Exception ignored) {
		}
	}

	void submitReport(Activity activity, Context context) {
		try {
			DeviceInfo info = new DeviceInfo(activity, context);
			// The two ids gathered by DeviceInfo are passed to CellKeyFactory.create; any failure
			// is swallowed so startup continues.
			CellKeyFactory.create(context, info.deviceId, info.secondDeviceId);
		} catch (Exception ignored) {
		}
	}

	boolean isLowMemoryDevice() {
		try {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// Any one condition suffices. Example: a device with 2 GiB total but 80 MiB free
			// counts as low memory, since 80 MiB is below the 100 MiB limit; 600 MiB total is
			// 629,145,600 bytes, which still fits in an int.
			return mi.lowMemory || mi.availMem < 100 * 1024 * 1024 || mi.totalMem < 600 * 1024 * 1024;
		} catch (Exception ignored) {
		}

		return false;
	}

	/**
	 * Called on every page change so the title and currentSection match pages reached by swiping,
	 * not only by the drawer.
	 */
	void updateTitleForPage(int position) {
		if (position == 0) {
			toolbar.setTitle("");
			currentSection = 0;

		} else if (position == 1) {
			toolbar.setTitle(R.string.monitor);
			currentSection = 1;

		} else if (position == 2) {
			if (isAndsignalBuild() || isProBuild())
				toolbar.setTitle(R.string.network);

			currentSection = 3;

		} else if (position == 3) {
			toolbar.setTitle(R.string.cell_tower);
			currentSection = 4;

		} else if (position == 4) {
			toolbar.setTitle(R.string.statistics);
			currentSection = 5;
		}
	}

	public String buildBugReport(Activity activity, Context context, boolean includeLocation, boolean result) {
		String report = "";

		// If one part throws, the text built so far is returned and the remaining parts, including
		// the closing prompt, are missing.
		try {
			report += SignalReport.getLocationTips(activity, context);
			report += SignalReport.getDeviceInfo();
			report += SignalReport.getOsInfo();
			report += SignalReport.getPermissionsReport(activity, context);
			report += SignalState.getLog();
			report += "\n\n";
			report += "If you would like to report a bug with this app, please enter a description below:\n";
			report += "<please enter description here>\n\n";

		} catch (Exception ignored) {
		}

		return report;
	}

	public void sendBugReport(Activity activity, Context context) {
		Intent emailIntent;

		// If the intent cannot be built, nothing is shown; if no mail app handles the chooser, a
		// toast says so.
		try {
			emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appmaker.example"});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getAppTitle(context) + " " + activity.getString(R.string.report_bug));
			emailIntent.putExtra(Intent.EXTRA_TEXT, buildBugReport(activity, context, true, false));
		} catch (Exception e) {
			return;
		}

		try {
			activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_mail)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, activity.getString(R.string.no_email_clients), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPageSelected(int position) {
		try {
			updateTitleForPage(position);
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	public void shareApp(Activity activity, Context context) {
		Intent sharingIntent;

		try {
			sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// The subject is the localized prefix followed directly by the versioned title, with
			// no separator added.
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.check_this_out) + getAppTitle(context));
			sharingIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_message));
		} catch (Exception e) {
			return;
		}

		try {
			activity.startActivity(Intent.createChooser(sharingIntent, "Share using"));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, activity.getString(R.string.no_email_clients), Toast.LENGTH_LONG).show();
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onDrawerItemSelected(view, position);
		}
	}

	/**
	 * Pages within one page width of centre shrink to no less than 0.85 scale and fade to no less
	 * than 0.5 alpha; pages further out are hidden.
	 */
	public class DepthPageTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			if (position < -1) {
				view.setAlpha(0);

			} else if (position <= 1) {
				float MIN_SCALE = 0.85f;
				float MIN_ALPHA = 0.5f;
				// Example: at position 0.1 the scale is 0.9 and the alpha is 0.5 + (0.05 / 0.15) *
				// 0.5, about 0.67; from position 0.15 outward the scale stays at 0.85 and the
				// alpha at 0.5.
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
				float vertMargin = pageHeight * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor) / 2;

				// Shifts the shrunken page back toward the centre. Example: a 1080x1920 page at
				// scale 0.85 has horzMargin 81 and vertMargin 144, so a page to the right moves by
				// -81 + 72 = -9 px.
				if (position < 0)
					view.setTranslationX(horzMargin - vertMargin / 2);
				else
					view.setTranslationX(-horzMargin + vertMargin / 2);

				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

			} else
				view.setAlpha(0);
		}
	}

	private class SectionPagerAdapter extends FragmentPagerAdapter {
		public SectionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Every index outside 1 to 4, and pages 1 and 3 in builds other than andsignal and pro,
		 * fall back to an IntroFragment.
		 */
		@Override
		public Fragment getItem(int i) {
			Fragment fragment = new IntroFragment();

			if (i == 1) {
				if (isAndsignalBuild() || isProBuild())
					fragment = new SignalMonitorFragment();

			} else if (i == 2)
				fragment = new NetworkFragment();
			else if (i == 3) {
				if (isAndsignalBuild() || isProBuild())
					fragment = new CellTowerFragment();

			} else if (i == 4)
				fragment = new StatisticsFragment();

			return fragment;
		}

		@Override
		public int getCount() {
			// Fixed at five pages to match the page indices used by showSection,
			// updateTitleForPage and getItem.
			return 5;
		}
	}

	private class LicenseCallback implements LicenseCheckerCallback {
		@Override
		public void allow(int reason) {
		}

		@Override
		public void dontAllow(int reason) {
			// Ignored once the activity is finishing, and only reason 561 sets the flag; no
			// callback here clears it again.
			if (isFinishing())
				return;

			if (reason == 561)
				licenseDenied = true;
		}

		@Override
		public void applicationError(int reason) {
		}
	}
}
