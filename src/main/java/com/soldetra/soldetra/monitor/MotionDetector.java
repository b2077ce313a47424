/*
 * Decides whether the device is still or walking from accelerometer readings. onSensorChanged
 * removes a low-pass gravity estimate from each reading and passes the remainder to recordSample.
 * recordSample keeps a spaced history of those readings and, every half second, sets the static
 * walkState from the spread of recent magnitudes and from how well adjacent windows of the history
 * correlate. The constructor is private, so the single instance comes from getInstance, and
 * startListening must be called before any readings arrive.
 */
package com.soldetra.soldetra.monitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.soldetra.soldetra.ui.MyApplication;

import java.text.DecimalFormat;

public class MotionDetector implements SensorEventListener {
	private final String TAG = getClass().getName();
	private final boolean DEBUG = false;
	
	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	
	/**
	 * Set to 0 at rest or when correlation drops, and to 1 when walking is detected; it is static,
	 * so getState and isWalking read it without an instance.
	 */
	private static int walkState = 0;

	/**
	 * Time of the last state evaluation; the constructor starts it, so the first evaluation comes
	 * at least 500 ms after construction.
	 */
	private long lastSampleTime;
	/**
	 * Time of the last stored sample; it starts at 0, so the first reading is always stored.
	 */
	private long lastRecordTime;
	
	/**
	 * Running gravity estimate per axis, updated on every sensor event, including events that the
	 * 30 ms gate later drops.
	 */
	private final float[] gravity = {0, 0, 0};
	/**
	 * Only used to scale the rest threshold: 9.79395 × 0.01 ≈ 0.098.
	 */
	private final float gravityValue = 9.79395f;
	private final float alpha = 0.8f;
	private final DecimalFormat formatter = new DecimalFormat("0.0000");
	
	/**
	 * Histories of 198 samples with the newest at index 0: x/y/z hold gravity-free components and
	 * a_tot their magnitude. They start at zero, so the first evaluations include empty slots.
	 */
	private float[] x_tot = new float[198];
	private float[] y_tot = new float[198];
	private float[] z_tot = new float[198];
	private float[] a_tot = new float[198];
	
	private MotionListener listener = null;
	
	private static MotionDetector instance = null;
	
	private MotionDetector() {
		sensorManager = (SensorManager) MyApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		lastSampleTime = System.currentTimeMillis();

		for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
			log("U9SensorAcc", sensor.getName() + ", " + sensor.getType());
		}
    }

	/**
	 * Creates the instance lazily under the class lock, so concurrent first calls share one
	 * detector.
	 */
	public static synchronized MotionDetector getInstance() {
		if (instance == null) {
			instance = new MotionDetector();
		}
		return instance;
	}
	
	/**
	 * Registers at the fastest rate; the 30 ms gate in recordSample sets the rate at which samples
	 * are stored.
	 */
	public synchronized void startListening() {
		log("startListen", "enter");
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	public static synchronized int getState() {
		return walkState;
	}
	
	public static synchronized boolean isWalking() {
		return walkState == 1;
	}
	
	public void setListener(MotionListener listener) {
		log("setSensorListener", "enter");
		this.listener = listener;
	}

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;

		float x = values[0];
		float y = values[1];
		float z = values[2];
		
		// Example: from 0 with a steady z of 9.8, the estimate is 1.96 after one event and 3.53
		// after two, so the first samples still contain most of gravity.
		gravity[0] = alpha * gravity[0] + (1 - alpha) * x;
		gravity[1] = alpha * gravity[1] + (1 - alpha) * y;
		gravity[2] = alpha * gravity[2] + (1 - alpha) * z;
		
		recordSample(x - gravity[0], y - gravity[1], z - gravity[2]);
    }
	
	private void recordSample(float x, float y, float z) {
		long currentTime = System.currentTimeMillis();
        long diff = currentTime - lastRecordTime;
		
		// Keeps at most one sample every 30 ms, so the windows below span the step periods.
		if (diff < 30) {
			return;
		}
		lastRecordTime = currentTime;
		
		// Moves older samples one slot toward the end and drops the one at index 197, leaving
		// index 0 free for the new sample.
		System.arraycopy(x_tot, 0, x_tot, 1, 197);
		System.arraycopy(y_tot, 0, y_tot, 1, 197);
		System.arraycopy(z_tot, 0, z_tot, 1, 197);
		System.arraycopy(a_tot, 0, a_tot, 1, 197);
		
		x_tot[0] = x;
		y_tot[0] = y;
		z_tot[0] = z;
		a_tot[0] = (float) Math.sqrt(x * x + y * y + z * z);

		// it's time to detect motion status
		long detLen = currentTime - lastSampleTime;
		// An evaluation happens at most every 500 ms and always on a sample that was just stored.
		if (detLen < 500) {
			return;
		}
		
		lastSampleTime = currentTime;
		
		// Mean and standard deviation of the 33 newest magnitudes, which span at least 960 ms
		// because stored samples are at least 30 ms apart.
		double a_t_avg = 0.0;
		for (int i = 0; i < 33; ++i) {
			a_t_avg += a_tot[i];
		}
		a_t_avg /= 33;
		
		double a_t_var = 0.0;
		for (int i = 0; i < 33; ++i) {
			a_t_var += (a_tot[i] - a_t_avg) * (a_tot[i] - a_t_avg);
		}
		a_t_var /= 33;
		a_t_var = Math.sqrt(a_t_var);
		
		// almost no variation in acceleration: the device is at rest
		if (a_t_var < gravityValue * 0.01) {
			// A spread below about 0.098 forces the idle state whatever the previous state was,
			// and no listener call follows.
			walkState = 0;
		} else {
			// largest correlation between two adjacent windows of length T_w
			double R_max = 0;
			// For each T_w from 16 to 66, compares the newest T_w samples with the T_w before
			// them, a lag of at least 480 to 1980 ms; the largest T_w reads indices up to 131.
			for (int T_w = 16; T_w <= 66; ++T_w) {
				double[] u_1 = {0, 0, 0};
				double[] u_2 = {0, 0, 0};
				
				for (int n = 0; n < T_w + T_w; ++n)
				{
					if (n < T_w) {
						u_1[0] += x_tot[n];
						u_1[1] += y_tot[n];
						u_1[2] += z_tot[n];
					} else {
						u_2[0] += x_tot[n];
						u_2[1] += y_tot[n];
						u_2[2] += z_tot[n];
					}
				}
				
				u_1[0] /= T_w;
				u_1[1] /= T_w;
				u_1[2] /= T_w;
				u_2[0] /= T_w;
				u_2[1] /= T_w;
				u_2[2] /= T_w;
				
				double[] s_1 = {0, 0, 0};
				double[] s_2 = {0, 0, 0};
				
				for (int n = 0; n < T_w + T_w; ++n)
				{
					if (n < T_w) {
						s_1[0] += (x_tot[n] - u_1[0]) * (x_tot[n] - u_1[0]);
						s_1[1] += (y_tot[n] - u_1[1]) * (y_tot[n] - u_1[1]);
						s_1[2] += (z_tot[n] - u_1[2]) * (z_tot[n] - u_1[2]);
					} else {
						s_2[0] += (x_tot[n] - u_2[0]) * (x_tot[n] - u_2[0]);
						s_2[1] += (y_tot[n] - u_2[1]) * (y_tot[n] - u_2[1]);
						s_2[2] += (z_tot[n] - u_2[2]) * (z_tot[n] - u_2[2]);
					}
				}
				
				// Per-axis standard deviations of each window, used to normalise R.
				s_1[0] = Math.sqrt(s_1[0] / T_w);
				s_1[1] = Math.sqrt(s_1[1] / T_w);
				s_1[2] = Math.sqrt(s_1[2] / T_w);
				s_2[0] = Math.sqrt(s_2[0] / T_w);
				s_2[1] = Math.sqrt(s_2[1] / T_w);
				s_2[2] = Math.sqrt(s_2[2] / T_w);
				double R = 0;
				for (int n = 0; n < T_w; ++n) {
					R += (x_tot[n] - u_1[0]) * (x_tot[n + T_w] - u_2[0])
							+ (y_tot[n] - u_1[1]) * (y_tot[n + T_w] - u_2[1])
							+ (z_tot[n] - u_1[2]) * (z_tot[n + T_w] - u_2[2]);
				}
				// Two identical windows give exactly 1, because each axis's cross-product sum then
				// equals T_w times its variance.
				R = R / (T_w * (s_1[0] * s_2[0] + s_1[1] * s_2[1] + s_1[2] * s_2[2]));
				if (R > R_max) {
					R_max = R;
				}
			}

			// Uses two thresholds: walking starts at R_max ≥ 0.7 and ends at ≤ 0.6, so a value of
			// 0.65 keeps whatever state is current.
			switch (walkState) {
				case 0: {
					if (R_max >= 0.7) {
						walkState = 1;
						log("recordSample", "change state from idle to walking, R_max is " + R_max);
					}
				}
				break;
				case 1: {
					if (R_max <= 0.6) {
						walkState = 0;
						log("recordSample", "change state from walking to idle, R_max is " + R_max);
					}
				}
				break;
			}

			// The listener is called with an empty string on every evaluation that ends in the
			// walking state, not only on the change of state.
			if (walkState == 1) {
				if (listener != null) {
					listener.onWalkingChanged("");
				}
			}
		}
	}

	public interface MotionListener {
		void onWalkingChanged(String state);
	}

	/**
	 * Writes to the Android log only when DEBUG is true.
	 */
	private void log(String method, String msg) {
		if (DEBUG) {
			Log.i(TAG, method + ": "+ msg);
		}
	}
}
