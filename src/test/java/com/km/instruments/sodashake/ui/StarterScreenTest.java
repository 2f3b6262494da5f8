/*
 * Checks the start screen under Robolectric. The manifest's launcher intent must open
 * StarterScreen, and creating it must call the ad client's initialize, seen through the log line
 * that call writes. Its two buttons must start Player and AppWall, and only the back key starts
 * AppWall and also finishes the screen. Started activities are read from the shadow's queue and
 * never actually run.
 */
package com.km.instruments.sodashake.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.km.instruments.sodashake.R;
import com.rennero.adclient.AppWall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StarterScreenTest {

	private static String nextStarted(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// getNextStartedActivity removes the intent from the shadow's queue, so each call sees
		// only activities started since the last one; null means none was started.
		return next == null ? null : next.getComponent().getClassName();
	}

	/** The app's start: the activity that the manifest's launcher intent names. */
	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is loaded by name, so the test follows whatever the manifest declares; the
		// unchecked cast assumes it is an Activity.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, launcher).setup().get();

		assertTrue(activity instanceof StarterScreen);
		assertEquals(R.id.startbtn, activity.findViewById(R.id.startbtn).getId());
		// The first log under the tag must be the initialize call with this package's name, which
		// shows it ran during setup.
		assertEquals("initialize com.km.instruments.sodashake", ShadowLog.getLogsForTag("Rennero").get(0).msg);
	}

	@Test
	public void buttonsOpenPlayerAndAppWall() {
		StarterScreen activity = Robolectric.setupActivity(StarterScreen.class);

		activity.findViewById(R.id.startbtn).performClick();
		assertEquals(Player.class.getName(), nextStarted(activity));

		activity.findViewById(R.id.moreapps).performClick();
		assertEquals(AppWall.class.getName(), nextStarted(activity));
		// The More button leaves the start screen open, unlike the back key below.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backKeyOpensAppWallAndCloses() {
		StarterScreen activity = Robolectric.setupActivity(StarterScreen.class);

		// Any key other than back returns false and starts nothing.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertNull(nextStarted(activity));
		assertFalse(activity.isFinishing());

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(AppWall.class.getName(), nextStarted(activity));
		assertTrue(activity.isFinishing());
	}
}
