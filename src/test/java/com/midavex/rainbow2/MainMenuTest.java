/*
 * Checks that the app's launch intent resolves to MainActivity and that each of its six menu
 * buttons is visible and starts its matching screen. Buttons and screens are paired by index in
 * two parallel arrays, so the arrays must be kept in the same order.
 */
package com.midavex.rainbow2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher starts MainActivity, whose six buttons open their screens. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@After
	public void closeDatabase() {
		// Building MainActivity touches the database, so the helper is released after the test.
		Rainbow2Application.getInstance().closeHelper();
	}

	@Test
	public void launcherShowsSixButtonsThatOpenTheirScreens() {
		Application app = RuntimeEnvironment.getApplication();
		// The manifest must declare Rainbow2Application as the application class.
		assertTrue(app instanceof Rainbow2Application);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		int[] buttons = { R.id.main_start_btn, R.id.main_report, R.id.main_info, R.id.main_rainbow,
				R.id.main_tutorial, R.id.main_setting };
		Class<?>[] screens = { GameActivity.class, ReportMainActivity.class, DentalInfoActivity.class,
				DeviceActivity.class, TutorialActivity.class, SettingActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			View button = main.findViewById(buttons[i]);
			assertEquals(View.VISIBLE, button.getVisibility());
			// performClick returns true only when the view has a click listener, so a button
			// without one fails here.
			assertTrue(button.performClick());
			// getNextStartedActivity removes the intent it returns, so each round sees only the
			// screen its own button started.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
