/*
 * Runs a one-shot shake game: a background task decodes fourteen explosion frames and only then
 * sets on, so accelerometer readings start being scored. A sample whose change in summed
 * acceleration per millisecond passes the threshold stores power, clears on and sets bottomActive
 * to start the animation. A Timer thread advances currentBottom every 250 ms and posts to a
 * Handler that draws the frame and the power text on the UI thread. onRefresh rewinds to the first
 * frame and re-arms detection for another shake.
 */
package com.km.instruments.sodashake.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.km.common.AudioClip;
import com.km.instruments.sodashake.R;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Player extends Activity implements SensorEventListener{

	ImageView bottomImgView;
	TextView text;
	Timer timing;
	
	/**
	 * Index into bitmaps of the frame to draw; the timer only raises it and clamps it at the last
	 * index, and onRefresh resets it to 0.
	 */
	int currentBottom=0;
	
	int times=0;
	boolean bottomActive = false; 
	/**
	 * Arms shake detection; it is cleared as soon as one shake is scored, so each round records a
	 * single power value until onRefresh sets it again.
	 */
	boolean on = false;
	Handler handler = null;
	
    private PowerManager.WakeLock mWakeLock;
    private final static String TAG ="KM";

    private SensorManager sensorManager;
    private Sensor sensor;

	private final int DATA_X = 0;
	private final int DATA_Y = 1;
	private final int DATA_Z = 2;
	private static final int FORCE_THRESHOLD = 900;
	private float last_x;
	private float last_y;
	private float last_z;
	private float current_x;
	private float current_y;
	private float current_z;
	private float currentForce;

	/**
	 * Starting at -1 gives the first sample a huge interval, so it passes the 100 ms gate but
	 * scores a force near zero and only seeds last_x, last_y and last_z.
	 */
	private long lastUpdate = -1;
	private long currentTime = -1;
	private int power;
	
		
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        
        bottomImgView = findViewById(R.id.bottomRightView);
        text = findViewById(R.id.yourPower);
        
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		List<Sensor> accelerometers = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

		if (accelerometers.size() > 0) {
			sensor = accelerometers.get(0);
		}
        
        // Created on the main thread in onCreate, so handleMessage runs there; the Timer thread
        // posts here instead of touching views itself.
        handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (bottomActive) {
					try {
						bottomImgView.setImageBitmap(bitmaps[currentBottom]);
						bottomImgView.invalidate();
						text.setText("You: "+power);
					} catch (Exception e) {

					}
				}
			}
		};

		on = false;
		bottomActive = false;

		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		this.mWakeLock = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK,
					"Soda Shake");  
		
        // Decoding happens off the main thread; on stays false until it completes, so shakes are
        // ignored while frames load.
        ImageLoaderTask task = new ImageLoaderTask();
        task.execute();
        
       Toast.makeText(this,"Shake the phone to Spill Soda and show your power.", Toast.LENGTH_LONG).show();
        
    }

	protected AudioClip getAudioClip(int resourceId) {
		return new AudioClip(this, resourceId);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A cancelled Timer cannot schedule again, so each start makes a new one; the first tick
		// runs at once, and the 14 frames take about 3.5 s.
		timing = new Timer();
		timing.schedule(new Updater(),
				new Date(), 250);
		
		// On a device with no accelerometer, sensor stays null, no listener is registered and the
		// animation never starts.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
		// The isHeld checks keep acquire and release paired across repeated start and stop calls.
		if(!mWakeLock.isHeld())
			mWakeLock.acquire();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(mWakeLock.isHeld())
			mWakeLock.release();
		
		try{
			timing.cancel();
		}catch (Throwable e) {

		}
		
		try {
		    	sensorManager.unregisterListener(this);
		} catch (Throwable t) { }
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			for(int i=0;i<bitmaps.length; i++) {
				bitmaps[i].recycle();
				bitmaps[i]=null;
			}

		}catch (Throwable t) { }
	}
	
	/**
	 * Runs on the Timer's thread. At index 13 a tick raises it to 14, which is at least
	 * bitmaps.length, so it is set back to 13 and the animation stops.
	 */
	private class Updater extends TimerTask {
		public void run() {
			if(bottomActive){
				currentBottom++;
				if( currentBottom>=bitmaps.length){
					currentBottom=bitmaps.length-1;
					bottomActive = false;
				}
				handler.sendMessage(handler.obtainMessage());
			}
		}
	}
	
	Bitmap[] bitmaps = null;
	
	private class ImageLoaderTask extends
	AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			int[] explodeAnimation = new int[] {
					R.drawable.sodaexplode1,
					R.drawable.sodaexplode2,
					R.drawable.sodaexplode3,
					R.drawable.sodaexplode4,
					R.drawable.sodaexplode5,
					R.drawable.sodaexplode6,
					R.drawable.sodaexplode7,
					R.drawable.sodaexplode8,
					R.drawable.sodaexplode9,
					R.drawable.sodaexplode10,
					R.drawable.sodaexplode11,
					R.drawable.sodaexplode12,
					R.drawable.sodaexplode13,
					R.drawable.sodaexplode14
			};
			bitmaps = new Bitmap[explodeAnimation.length];
			for(int i=0; i<explodeAnimation.length; i++) {
				bitmaps[i] = BitmapFactory.decodeResource(getResources(),explodeAnimation[i]);
			}
			Log.i(TAG, "Loaded Talking");
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after every frame has been decoded, so detection is armed only
			// when bitmaps is fully filled.
			on = true;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int i) {
		
	} 
	
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
			 
			 // Three values are needed because indices up to DATA_Z (2) are read below.
			 if (event.values.length < 3)
					return;
		 
			if(on){
				currentTime = System.currentTimeMillis();

				// Samples within 100 ms of the last scored one are dropped, which also keeps
				// diffTime above zero for the division.
				if ((currentTime - lastUpdate) > 100) {
					long diffTime = (currentTime - lastUpdate);
					lastUpdate = currentTime;

					current_x = event.values[DATA_X];
					current_y = event.values[DATA_Y];
					current_z = event.values[DATA_Z];

					// change of the summed acceleration per elapsed time, scaled
					currentForce = Math.abs(current_x + current_y + current_z
							- last_x - last_y - last_z)
							/ diffTime * 10000;

					// Example: a summed change of 10 over 110 ms gives 10 / 110 * 10000 ≈ 909,
					// which passes 900.
					if (currentForce > FORCE_THRESHOLD) {

						// Truncates, so the 909 example gives power 9; any triggering force gives
						// at least 9.
						power= (int)(currentForce/100);
						on = false;
						bottomActive = true;
					}
					// Updated for every gated sample, triggering or not, so the next comparison
					// uses this reading.
					last_x = current_x;
					last_y = current_y;
					last_z = current_z;
				}
			}
		}
	}
	
	/**
	 * Ignored until frames exist; otherwise it shows frame 0, rewinds the index and re-arms
	 * detection.
	 */
	public void onRefresh(View v){
		Log.v(TAG, "On Start");
		if (bitmaps == null)
			return;
		bottomImgView.setImageBitmap(bitmaps[0]);
		bottomImgView.invalidate();
		currentBottom =0;
		on = true;
	}
	
	public void onBack(View v){
		Log.v(TAG, "On Back");
		finish();
	}

}
