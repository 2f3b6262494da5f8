/*
 * Tests the AppWall web activity under Robolectric, always opening it with the intent the start
 * screen's More button sends. Tests reach the WebView by id and, through its shadow, the
 * WebViewClient the activity set. They then call the client's callbacks directly to stand in for
 * page loads, errors and link taps. Checks cover the loaded URL and the progress dialog, which
 * links stay in the view and which go to another app, and when a load error closes the wall.
 */
package com.rennero.adclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.km.instruments.sodashake.R;
import com.km.instruments.sodashake.ui.StarterScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AppWallTest {

	/** Opens the wall as the start screen's More button does. */
	private ActivityController<AppWall> open() {
		StarterScreen starter = Robolectric.setupActivity(StarterScreen.class);
		starter.findViewById(R.id.moreapps).performClick();
		// buildActivity with the captured intent and then setup run create through resume, as a
		// real start would.
		return Robolectric.buildActivity(AppWall.class, shadowOf(starter).getNextStartedActivity()).setup();
	}

	private static WebView webView(AppWall wall) {
		return wall.findViewById(R.id.adWebView);
	}

	private static WebViewClient client(AppWall wall) {
		return shadowOf(webView(wall)).getWebViewClient();
	}

	@Test
	public void opensOnTheServerAddressWithLoading() {
		ActivityController<AppWall> controller = open();
		AppWall wall = controller.get();
		WebView view = webView(wall);

		assertTrue(wall.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(view.getSettings().getJavaScriptEnabled());
		String url = shadowOf(view).getLastLoadedUrl();
		// The URL must be URL_SERVER, quoted so its characters match literally, followed by
		// "&random=" and one to four digits.
		assertTrue(url, url.matches(Pattern.quote(AppWall.URL_SERVER) + "&random=\\d{1,4}"));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Loading...", shadowOf((ProgressDialog) progress).getMessage().toString());

		// Pausing is expected to dismiss the progress dialog.
		controller.pause();
		assertFalse(progress.isShowing());
	}

	@Test
	public void webLinksStayOtherSchemesGoToAnotherApp() {
		AppWall wall = open().get();
		// false lets the WebView load an https link itself, and the wall stays open.
		assertFalse(client(wall).shouldOverrideUrlLoading(webView(wall), "https://example.org/app"));
		assertFalse(wall.isFinishing());

		assertTrue(client(wall).shouldOverrideUrlLoading(webView(wall), "market://details?id=x"));
		Intent next = shadowOf(wall).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("market://details?id=x", next.getDataString());
		assertTrue(wall.isFinishing());
	}

	@Test
	public void linkThatNoAppTakesShowsToastAndCloses() {
		// checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
		// resolves the intent, which is the case this test drives.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AppWall wall = open().get();

		assertTrue(client(wall).shouldOverrideUrlLoading(webView(wall), "market://details?id=x"));
		assertEquals("Not supported on your device.", ShadowToast.getTextOfLatestToast());
		assertTrue(wall.isFinishing());
	}

	@Test
	public void loadErrorClosesOnlyBeforeAPageHasFinished() {
		AppWall first = open().get();
		// The error comes before any page has finished, so the wall hides the view, drops the
		// dialog and closes.
		client(first).onReceivedError(webView(first), -2, "offline", AppWall.URL_SERVER);
		assertEquals(View.INVISIBLE, webView(first).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(first.isFinishing());

		AppWall second = open().get();
		// Once a page has finished, the dialog is gone, and a later error leaves the view shown
		// and the wall open.
		client(second).onPageFinished(webView(second), AppWall.URL_SERVER);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		client(second).onReceivedError(webView(second), -2, "offline", AppWall.URL_SERVER);
		assertEquals(View.VISIBLE, webView(second).getVisibility());
		assertFalse(second.isFinishing());
	}

	@Test
	public void closeButtonCloses() {
		AppWall wall = open().get();
		ArrayList<View> found = new ArrayList<>();
		// The Close view is found by its text, so get(0) throws if that label changes.
		wall.getWindow().getDecorView().findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		assertTrue(wall.isFinishing());
	}
}
