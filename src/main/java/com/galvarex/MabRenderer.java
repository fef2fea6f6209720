/*
 * Connects a GLSurfaceView render thread to native code. Lifecycle, input and network calls are
 * passed straight to native methods. onDrawFrame runs a startup state machine: it draws a splash
 * screen, initialises native graphics, and then renders each frame, firing OnDrawFrame first. On
 * request it takes one screenshot and hands it to a listener as a Bitmap. Every public method
 * except createScreenshot is synchronized on the renderer, so calls from other threads never
 * overlap a frame.
 */
package com.galvarex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.WindowManager;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MabRenderer implements GLSurfaceView.Renderer {
	Context context;

	/**
	 * Does nothing while paused. The loading wheel is shown and hidden only if it was not already
	 * visible, so a wheel shown elsewhere stays up.
	 */
	synchronized public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (!is_paused) {
			MabLog.msg("onSurfaceCreated - calling context aquired");
			boolean wheel_displayed = MabActivity.getInstance().isLoadingWheelVisible();

			if (!wheel_displayed) {
				MabActivity.getInstance().displayLoadingWheel(true, 0.5f);
			}

			nativeOnGraphicsContextAquired();

			if (!wheel_displayed) {
				MabActivity.getInstance().displayLoadingWheel(false, 0.5f);
			}
		}
	}

	/**
	 * The stored size is used by later native init, splash sizing and screenshot clipping.
	 */
	synchronized public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		nativeResize(width, height);
	}

	synchronized public void onDrawFrame(GL10 gl) {
		if (!exited) {
			// State 3 is regular rendering, 2 is a pending screenshot, 1 is native init and 0 is
			// the splash screen.
			if (app_state == 3) {
				OnDrawFrame.trigger();
				nativeRender();
			} else if (app_state == 2) {
				// screenshot_state counts the frames rendered before capture. After takeScreenshot
				// sets it to 0, the first call renders and sets it to 1, the second renders and
				// sets it to 2, and the third captures.
				if (screenshot_state < 2) {
					nativeRender();
					screenshot_state++;
				} else {
					createScreenshot(gl);
					app_state = 3; //render regularly
					screenshot_state = 0;
				}
			} else if (app_state == 1) {
				drawSplashScreenPostInit();
				nativeInitGraphics(width, height);
				// takeScreenshot leaves states 0 and 1 unchanged, so a listener stored during
				// startup is picked up here.
				app_state = (screenshot_listener != null) ? 2 : 3; //a screenshot asked for meanwhile, else render regularly
			} else if (app_state == 0) {
				drawSplashScreenPreInit();
				app_state = 1;
			}
		}
	}

	synchronized public void cleanUp() {
		MabLog.msg("Calling native done");
		nativeDone();
		// Set after nativeDone, so every later onDrawFrame does nothing; nothing shown resets it.
		exited = true;
	}

	synchronized public void onBackPressed() {
		nativeOnBackButtonPressed();
	}

	synchronized public void onPause() {
		// While this is true, onSurfaceCreated skips reacquiring the native context until onResume
		// clears it.
		is_paused = true;
		nativeApplicationPaused();
		nativeOnGraphicsContextLost();
	}

	synchronized public void onResume() {
		is_paused = false;
		nativeApplicationResumed();
	}

	synchronized public void onStopped() {
		nativeApplicationStopped();
	}

	synchronized public void onRestarted() {
		nativeApplicationRestarted();
	}

	synchronized public void onWindowFocusChanged(boolean has_focus) {
		nativeApplicationFocusChanged(has_focus);
	}

	synchronized public void genericMessage(String message, int value) {
		MabLog.msg("Generic message: " + message + " (" + value + ")");
		nativeGenericMessage(message, value);
	}

	synchronized public void onNetworkStateChanged(boolean state) {
		nativeNetworkStateChanged(state);
	}

	public MabRenderer(Context context) {
		this.context = context;
	}

	private boolean exited = false;
	private boolean is_paused = false;
	/**
	 * The defaults of 320x240 apply until the first onSurfaceChanged.
	 */
	private int width = 320;
	private int height = 240;

	/**
	 * Only moves forward: 0 to 1, then 2 or 3, with 2 returning to 3 after capture.
	 */
	private int app_state = 0;

	private int screenshot_state = 0;
	private ScreenshotListener screenshot_listener = null;
	private Rect screenshot_rect = null;

	public interface ScreenshotListener {
		public void Done(Bitmap bitmap);
	}

	/**
	 * Triggered on the render thread before each regular frame is rendered
	 */
	public static MabEvent OnDrawFrame = new MabEvent<Void,Void,Void,Void>();

	/**
	 * Native functions
	 */
	private static native void nativeOnGraphicsContextAquired();

	private static native void nativeOnGraphicsContextLost();

	private static native void nativeRender();

	private static native void nativeResize(int width, int height);

	private static native void nativeInitGraphics(int width, int height);

	private static native void nativeDone();

	public static native void nativeApplicationStopped();

	public static native void nativeApplicationRestarted();

	public static native void nativeApplicationResumed();

	public static native void nativeApplicationPaused();

	public static native void nativeApplicationFocusChanged(boolean hasFocus);

	public static native void nativeOnOFDashboardAppear();

	public static native void nativeOnOFDashboardDisappear();

	public static native void nativeNetworkStateChanged(boolean state);

	public static native void nativeGenericMessage(String message, int value);

	public static native void nativeOnBackButtonPressed();

	/* Splash screen stuff */
	boolean test_switch = false;

	MabSplashScreen splash_renderer = null;

	/**
	 * Runs once, on the first frame, before native graphics exist.
	 */
	private void drawSplashScreenPreInit() {

		int resource_id = 0;
		// When the manifest metaData bundle is null, getInt throws a NullPointerException, which
		// is logged; resource_id then stays 0.
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			resource_id = bundle.getInt("com.galvarex.SPLASH_SCREEN");
		} catch (PackageManager.NameNotFoundException e) {
			MabLog.msg("Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
			MabLog.msg("Failed to load meta-data, NullPointer: " + e.getMessage());
		}

		// A resource id of 0, meaning a missing key or failed lookup, skips the splash entirely.
		if (resource_id != 0) {
			splash_renderer = new MabSplashScreen();

			splash_renderer.init(context, resource_id);

			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			splash_renderer.updateViewSize(width, height);
			splash_renderer.renderTexture();
		}
	}

	/**
	 * Draws the splash once more to cover the native init frame, then tears it down and drops it
	 * so it never runs again.
	 */
	private void drawSplashScreenPostInit() {
		if (splash_renderer != null) {
			splash_renderer.renderTexture();
			splash_renderer.tearDown();
			splash_renderer = null;
		}
	}

	/* Screen shot stuff */
	public static float getContentScale() {
		return MabActivity.getInstance().getResources().getDisplayMetrics().density;
	}

	/**
	 * The next onDrawFrame calls see app_state 2 and deliver the capture to the listener. Asked for
	 * before native graphics are initialised, the capture follows the initialisation.
	 */
	synchronized public void takeScreenshot(Rect rect, ScreenshotListener listener) {
		if (app_state == 3) {
			app_state = 2;
		}
		// Resetting the counter restarts the two-frame wait even if a capture was already pending;
		// the newer listener and rect replace the older ones.
		screenshot_state = 0;
		this.screenshot_listener = listener;
		this.screenshot_rect = rect;
	}

	/**
	 * Called from onDrawFrame on the render thread with the GL context current. A null rect
	 * captures the whole surface.
	 */
	public void createScreenshot(GL10 gl) {
		int x, y, h, w;
		if (screenshot_rect != null) {
			x = screenshot_rect.left;
			y = screenshot_rect.top;
			w = screenshot_rect.width();
			h = screenshot_rect.height();
			MabLog.msg(screenshot_rect.toString());
			// Offsets past the surface fall back to 0, and sizes are capped where the surface ends.
			if (x >= width) {
				x = 0;
			}
			if (y >= height) {
				y = 0;
			}
			// With width 320, a rect at left 300 of width 50 is cut to w = 20.
			if (x + w > width) {
				w = width - x;
			}
			if (y + h > height) {
				h = height - y;
			}
		} else {
			x = 0;
			y = 0;
			w = width;
			h = height;
		}
		MabLog.msg("X: " + x + " Y: " + y + " W: " + w + " H: " + h + " W: " + width + " H: " + height);
		// b receives the raw pixels and bt holds the reordered result of the same size.
		int b[] = new int[w * h];
		int bt[] = new int[w * h];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

		// Flip vertically and swap the red and blue channels
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				// Keeps bits 24-31 and 8-15 and swaps bits 16-23 with 0-7, for example 0xAABBCCDD
				// becomes 0xAADDCCBB.
				int pix = b[i * w + j];
				int pb = (pix >> 16) & 0xff;
				int pr = (pix << 16) & 0x00ff0000;
				int swapped = (pix & 0xff00ff00) | pr | pb;
				// Source row i goes to row h-i-1, so with h = 4 row 0 lands in row 3.
				bt[(h - i - 1) * w + j] = swapped;
			}
		}

		Bitmap sb = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
		// The listener is cleared after one delivery; with no listener the bitmap is dropped.
		if (screenshot_listener != null) {
			screenshot_listener.Done(sb);
			screenshot_listener = null;
		}
	}
}
