/*
 * Shows a remote app wall in a full-screen WebView, with a progress dialog until the first page
 * finishes. The WebView client keeps http addresses inside the WebView and hands any other scheme
 * to an external activity, then closes. It also closes if loading fails before the first page has
 * finished. initialLoadFinished separates that first load from later ones.
 */
package com.rennero.adclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Random;

public class AppWall extends Activity {

	/**
	 * Not final, so other code can reassign it before this activity is created; onCreate reads it
	 * once.
	 */
	public static String URL_SERVER = "http://ad.leadboltads.net/show_app_wall?section_id=YOUR_SECTION_ID";
	protected static final String TAG = "KM";
	private ProgressDialog progress;
	/**
	 * Set by onPageFinished; once true, load errors leave the activity open.
	 */
	private boolean initialLoadFinished = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(com.km.instruments.sodashake.R.layout.appwall);
		
		WebView adWebView = findViewById(com.km.instruments.sodashake.R.id.adWebView);
		adWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "URL: " + url);
				// Returning false lets the WebView load the address itself.
				if (url.startsWith("http") || url.startsWith("https")) { 
					return false;
				}
				// non-web schemes are handed to another app
				try{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					finish();
				}
				catch(Exception e){
					e.printStackTrace();
					Toast.makeText(AppWall.this, "Not supported on your device.", 1000).show();
					finish();
				}
				return true;
			}
				
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {					
				Log.i(TAG, "WebView failed to load. Error code:" + errorCode);
				if(!initialLoadFinished) {
					view.setVisibility(View.INVISIBLE);
					hideProgress();
					super.onReceivedError(view, errorCode, description, failingUrl);
					finish();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "WebView onPageFinished");
				hideProgress();
				initialLoadFinished = true;
			}
		});
		
		// Appends a random number from 0 to 9999 as a query parameter, joined with & because
		// URL_SERVER already has a query string.
		String url = URL_SERVER + "&random=" + new Random().nextInt(10000);
		adWebView.getSettings().setJavaScriptEnabled(true);
		adWebView.setInitialScale(1);
		adWebView.setBackgroundColor(Color.TRANSPARENT);
		adWebView.loadUrl(url);
		// The dialog is dismissed by onPageFinished, an early onReceivedError or onPause.
		showProgress();
		
	}
	
	/**
	 * Reuses a single dialog, so repeated calls never stack dialogs.
	 */
	private void showProgress() {
		if(progress == null) {
			progress = new ProgressDialog(this);
			progress.setMessage("Loading...");
		}
		progress.show();
	}
	
	private void hideProgress() {
		if ((progress != null) && progress.isShowing()) {
			progress.dismiss();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		hideProgress();
	}
	
	public void onClose(View v) {
		finish();
	}
}
