/*
 * Drives the Player activity under Robolectric, with a shadow accelerometer feeding sensor events
 * and the main looper idled by hand so the activity's timer can step the frames. The AsyncTask
 * executor is replaced, so frame loading runs only when a test calls loadFrames, and moves sent
 * before that are expected to do nothing. Each test builds a fresh activity in open and sends
 * pairs of moves spaced by real sleeps. It then reads the shown bitmap's index in player.bitmaps
 * and the number in the text view. A second shake is expected to be ignored until Again is
 * clicked.
 */
package com.km.instruments.sodashake.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.km.instruments.sodashake.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * Tasks queued by the overridden AsyncTask executor, in the order they were submitted;
	 * loadFrames takes the oldest.
	 */
	private final List<Runnable> loaders = new ArrayList<>();
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private ActivityController<Player> controller;
	private Player player;

	@Before
	public void open() {
		Context app = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		// A list append in place of the executor keeps frame loading from running during setup, so
		// tests can act both before and after the frames exist.
		ShadowPausedAsyncTask.overrideExecutor(loaders::add);
		controller = Robolectric.buildActivity(Player.class).setup();
		player = controller.get();
	}

	private void loadFrames() {
		// Throws IndexOutOfBoundsException if nothing was queued, so it relies on setup having
		// submitted the loading task.
		loaders.remove(0).run();
		// Idling the main looper delivers what the task posts back to the UI thread, such as its
		// onPostExecute.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends an accelerometer event 160 ms after the one before, as the player counts time. */
	private void move(float... values) throws InterruptedException {
		// The sleep is wall-clock time, not looper time, so the gap the player measures between
		// two events is at least 160 ms.
		Thread.sleep(160);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
	}

	/** Runs the main looper while the player's real 250 ms timer steps, until done; gives the frame shown. */
	private int shownWhen(BooleanSupplier done) throws InterruptedException {
		// Polls at most 250 times at 20 ms, about 5 s in all. It stops early once done holds and
		// falls through without failing if it never does.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more wait and idle runs any timer step already due before the frame is read.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		// indexOf compares the shown drawable's Bitmap with each loaded one and gives -1 if it
		// matches none; the cast throws if the view holds another kind of drawable.
		return Arrays.asList(player.bitmaps).indexOf(((BitmapDrawable) player.bottomImgView.getDrawable()).getBitmap());
	}

	private void click(String word) {
		ArrayList<View> found = new ArrayList<>();
		player.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private int power() {
		String shown = player.text.getText().toString();
		// An empty text counts as 0; otherwise the number after the prefix is parsed, so "You: 42"
		// gives 42.
		return shown.isEmpty() ? 0 : Integer.parseInt(shown.substring("You: ".length()));
	}

	@Test
	public void shakeShowsPowerAndStepsFramesToTheLast() throws InterruptedException {
		assertEquals("Shake the phone to Spill Soda and show your power.", ShadowToast.getTextOfLatestToast());
		loadFrames();

		move(0, 0, 0);
		move(100, 100, 100);
		assertTrue(shownWhen(() -> player.currentBottom >= 1) >= 1);
		// a change of 300 in at least 160 ms: force = 300 / ms * 10000, above the threshold of 900
		assertTrue(power() >= 9 && power() <= 200);

		// 13 is the frame index the test expects once the run ends and bottomActive turns false.
		assertEquals(13, shownWhen(() -> !player.bottomActive));
	}

	@Test
	public void weakShortOrEarlyMovesChangeNothing() throws InterruptedException {
		// Clicking Again and shaking before loadFrames must not start a run, and none of the moves
		// after loading is enough to start one either.
		click("Again");
		move(0, 0, 0);
		move(100, 100, 100);
		loadFrames();
		move(0, 0, 0);
		// By the formula in the first test, a change of 1.5 over at least 160 ms gives a force of
		// at most about 94, far below 900.
		move(0.5f, 0.5f, 0.5f);
		// The event carries only two values; the test expects the player to ignore it rather than
		// fail.
		move(100, 100);
		assertFalse(player.bottomActive);
		assertEquals(0, power());
	}

	@Test
	public void secondShakeWaitsForAgain() throws InterruptedException {
		loadFrames();
		move(0, 0, 0);
		move(100, 100, 100);
		assertEquals(13, shownWhen(() -> !player.bottomActive));
		int first = power();

		// A far larger move after the run has ended must neither restart the frames nor change the
		// shown power.
		move(1000, 1000, 1000);
		assertFalse(player.bottomActive);
		assertEquals(first, power());

		click("Again");
		// done holds at once, so this only waits about 50 ms and idles, then checks that Again put
		// frame 0 back on show.
		assertEquals(0, shownWhen(() -> true));
		move(1000, 1000, 1000);
		assertTrue(shownWhen(() -> player.currentBottom >= 1) >= 1);
	}

	@Test
	public void shakeShowsFramesAfterLeavingAndComingBack() throws InterruptedException {
		loadFrames();
		// A full leave-and-return lifecycle; the shake that follows must still reach the activity,
		// so its listener has to be registered again on the way back.
		controller.pause().stop().restart().resume();
		move(0, 0, 0);
		move(100, 100, 100);
		assertTrue(shownWhen(() -> player.currentBottom >= 1) >= 1);
	}

	@Test
	public void backClosesAndStopAndDestroyReleaseEverything() {
		loadFrames();
		// The wake lock the activity acquired during setup; the same object is kept so it can be
		// checked after stop.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertTrue(sensors.hasListener(player));

		click("Back");
		assertTrue(player.isFinishing());
		// Under Robolectric, finishing alone runs no lifecycle callbacks, so the controller drives
		// pause and stop to check what they release.
		controller.pause().stop();
		assertFalse(lock.isHeld());
		assertFalse(sensors.hasListener(player));
		controller.destroy();
		assertNull(player.bitmaps[0]);
	}

	@Test
	public void audioClipLoadsTheSoundResource() {
		// the app ships no sound of its own: a frame's id stands for one
		List<ShadowMediaPlayer> created = new ArrayList<>();
		// The listener hands over each shadow as a MediaPlayer is made, so the test can inspect
		// the one getAudioClip builds.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(shadow));
		// The shadow media player accepts only data sources registered with media info, here keyed
		// by the android.resource URI of the id.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.km.instruments.sodashake/" + R.drawable.sodaexplode1), new ShadowMediaPlayer.MediaInfo());

		player.getAudioClip(R.drawable.sodaexplode1);
		assertEquals(R.drawable.sodaexplode1, created.get(0).getSourceResId());
		// PREPARED shows that the player came from MediaPlayer.create, which prepares before
		// returning.
		assertEquals(ShadowMediaPlayer.State.PREPARED, created.get(0).getState());
	}
}
