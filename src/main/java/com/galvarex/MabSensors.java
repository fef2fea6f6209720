/*
 * Tracks device orientation from the magnetic field and from gravity, using the accelerometer
 * until the first gravity event. Each reading builds a rotation matrix, remaps it to the current
 * display rotation and turns it into a quaternion. The result goes to native code on the render
 * thread along with the thiz handle. Activity pause, resume and destroy events detach and reattach
 * the sensors, but only between Start and Stop, which the enabled flag tracks.
 */
package com.galvarex;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class MabSensors implements SensorEventListener {
	/**
	 * Handle passed back to native on each update; the posted runnable reads this field when it
	 * runs, so one queued after Destroy sends 0.
	 */
	private long thiz;

	private boolean enabled = false;
	
	private SensorManager sensor_manager;
	
	public MabSensors(long thiz) {
		this.thiz = thiz;
		
		sensor_manager = (SensorManager) MabActivity.getInstance().getSystemService(Context.SENSOR_SERVICE);
		
		display = ((WindowManager) MabActivity.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Hooks are bound by method-name strings that must match the methods below; Destroy
		// removes the same three.
		MabActivity.OnPause.add(this, "onPause");
		MabActivity.OnResume.add(this, "onResume");
		MabActivity.OnDestroy.add(this, "onDestroy");
	}
	
	/**
	 * Unhooks the activity events before Stop, so a later resume cannot reattach the sensors.
	 */
	void Destroy() {
		thiz = 0;
		
		MabActivity.OnPause.remove(this, "onPause");
		MabActivity.OnResume.remove(this, "onResume");
		MabActivity.OnDestroy.remove(this, "onDestroy");
		
		Stop();
	}
	
	public void Start() {
		enabled = true;
		
		Attach();
	}
	
	public void Stop() {
		Detach();
		
		enabled = false;
	}
	
	public void SetMotionUpdateFrequency(float freq_in_hertz) {
		// The requested frequency is ignored; sensors always use SENSOR_DELAY_GAME
	}

	/**
	 * After any gravity event, use_gravity stays true, so the accelerometer is skipped on every
	 * later Attach.
	 */
	private void Attach() {
		if (use_gravity == false)
			sensor_manager.registerListener(this, sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
		
		sensor_manager.registerListener(this, sensor_manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_GAME);
		
		sensor_manager.registerListener(this, sensor_manager.getDefaultSensor(Sensor.TYPE_GRAVITY),
				SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Unregisters every sensor bound to this listener in one call.
	 */
	private void Detach() {
		sensor_manager.unregisterListener(this);
	}
	
	/**
	 * Detaches without clearing enabled.
	 */
	public void onDestroy() {
		if (enabled) {
			Detach();
		}
	}

	public void onPause() {
		if (enabled) {
			Detach();
		}
	}

	public void onResume() {
		if (enabled) {
			Attach();
		}
	}

	/**
	 * The 16-element arrays hold the 4x4 form of the matrix, with the diagonal at indices 0, 5 and
	 * 10.
	 */
	float[] R = new float[16];
	float[] I = new float[16];
	private float[]orientation = new float[4];
	private float[] magnetic = new float[3];
	private float[] gravity = new float[3];
	
	private boolean use_gravity = false;
	
	private Display display = null;
	
	/**
	 * Zero counts as positive.
	 */
	private float sign(float val) {
		return val < 0.0f ? -1 : 1;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(event.values, 0, magnetic, 0, 3);
		}
		
		// The first gravity event switches the source for good and drops the accelerometer.
		if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
			if (!use_gravity) {
				use_gravity = true;
				sensor_manager.unregisterListener(this, sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			}
			System.arraycopy(event.values, 0, gravity, 0, 3);
		}

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && !use_gravity) {
			System.arraycopy(event.values, 0, gravity, 0, 3);
		}
		
		// No update is sent when getRotationMatrix returns false.
		if (SensorManager.getRotationMatrix(R, I, gravity, magnetic)) {
			// Remaps the axes so the matrix follows the screen; for ROTATION_90, X becomes device
			// Y and Y becomes -X.
			switch (display.getRotation())  
			{
			case Surface.ROTATION_90:
				SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rotation);
				break;
			case Surface.ROTATION_180:
				SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, rotation);
				break;
			case Surface.ROTATION_270:
				SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, rotation);
				break;
			default:
				SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Y, rotation);
				break;
			}
									
			// Convert the rotation matrix into a quaternion
			orientation[0] = 0.25f * (+rotation[0] + rotation[5] + rotation[10] + 1.0f);
			// An identity rotation gives 0.25 * 4 = 1 for the first component and 0 for the
			// others, so the result is (1, 0, 0, 0).
			orientation[1] = 0.25f * (+rotation[0] - rotation[5] - rotation[10] + 1.0f);
			orientation[2] = 0.25f * (-rotation[0] + rotation[5] - rotation[10] + 1.0f);
			orientation[3] = 0.25f * (-rotation[0] - rotation[5] + rotation[10] + 1.0f);

			// Clamps small negative rounding results so that sqrt cannot return NaN.
			if (orientation[0] < 0.0f)
				orientation[0] = 0.0f;
			if (orientation[1] < 0.0f)
				orientation[1] = 0.0f;
			if (orientation[2] < 0.0f)
				orientation[2] = 0.0f;
			if (orientation[3] < 0.0f)
				orientation[3] = 0.0f;
			orientation[0] = (float)Math.sqrt(orientation[0]);
			orientation[1] = (float)Math.sqrt(orientation[1]);
			orientation[2] = (float)Math.sqrt(orientation[2]);
			orientation[3] = (float)Math.sqrt(orientation[3]);

			// The largest component stays positive and the others take their signs from
			// off-diagonal differences or sums. Ties go to the earlier branch, and one branch
			// always runs.
			if ((orientation[0] >= orientation[1]) && (orientation[0] >= orientation[2]) && (orientation[0] >= orientation[3])) {
				orientation[1] *= sign(rotation[9] - rotation[6]);
				orientation[2] *= sign(rotation[2] - rotation[8]);
				orientation[3] *= sign(rotation[4] - rotation[1]);
			} else if ((orientation[1] >= orientation[0]) && (orientation[1] >= orientation[2]) && (orientation[1] >= orientation[3])) {
				orientation[0] *= sign(rotation[9] - rotation[6]);
				orientation[2] *= sign(rotation[4] + rotation[1]);
				orientation[3] *= sign(rotation[2] + rotation[8]);
			} else if ((orientation[2] >= orientation[0]) && (orientation[2] >= orientation[1]) && (orientation[2] >= orientation[3])) {
				orientation[0] *= sign(rotation[2] - rotation[8]);
				orientation[1] *= sign(rotation[4] + rotation[1]);
				orientation[3] *= sign(rotation[9] + rotation[6]);
			} else if ((orientation[3] >= orientation[0]) && (orientation[3] >= orientation[1]) && (orientation[3] >= orientation[2])) {
				orientation[0] *= sign(rotation[4] - rotation[1]);
				orientation[1] *= sign(rotation[8] + rotation[2]);
				orientation[2] *= sign(rotation[9] + rotation[6]);
			}

			// The native update runs on the render thread, with this event's own copy, since the
			// next event overwrites orientation.
			final float[] q = orientation.clone();
			MabActivity.getInstance().runOnRenderThread(new Runnable() {
				public void run() {
					nativeUpdateOrientation(thiz, q[0],q[1],q[2],q[3]);
				}
			});
		} 
	}

	private native void nativeUpdateOrientation(long thiz, float x, float y, float z, float w);
	
    private float[] rotation = new float[16];
}
