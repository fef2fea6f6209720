/*
 * Runs a native application inside one Android activity and re-broadcasts lifecycle,
 * activity-result and back-press callbacks through static MabEvent fields. Startup runs in a
 * chain: onCreate builds the HTTPS context, then the app may download expansion files, then it may
 * decompress data, and finally StartApplication calls initApplication and builds the view stack
 * around a MabGLSurfaceView. The static sInstance lets other classes reach the live activity; it
 * is set in onCreate and cleared in onDestroy. mGLView stays null until StartApplication, so every
 * method that forwards to it does nothing or returns false before then.
 */
package com.galvarex;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MabActivity extends FragmentActivity {

	// EVENTS
	public static MabEvent<Bundle,Void,Void,Void> OnCreate = new MabEvent<Bundle,Void,Void,Void>();

	public static MabEvent OnStart = new MabEvent<Void,Void,Void,Void>();
	public static MabEvent OnStop = new MabEvent<Void,Void,Void,Void>();
	public static MabEvent OnPause = new MabEvent<Void,Void,Void,Void>();
	public static MabEvent OnResume = new MabEvent<Void,Void,Void,Void>();
	public static MabEvent OnDestroy = new MabEvent<Void,Void,Void,Void>();
	public static MabEvent<MabEventMessage<Void>,Void,Void,Void> OnBackPressed = new MabEvent<MabEventMessage<Void>,Void,Void,Void>();
	public static MabEvent<Integer, Integer, Intent,Void> OnActivityResult =
		new MabEvent<Integer, Integer, Intent,Void>();

	public static String upgradeURL;

	// EVENT HANDLER
	private static AudioManager.OnAudioFocusChangeListener audio_listener = 
		new AudioManager.OnAudioFocusChangeListener() {

			// The change is posted to the render thread of the current activity; with no current
			// activity, the change is dropped.
			public void onAudioFocusChange(final int change) {
				MabActivity active_instance = MabActivity.getInstance();
				if ( active_instance != null ) {
					active_instance.runOnRenderThread(
						new Runnable() {
							public void run() {
								// The instance is checked again because the activity can be
								// destroyed between posting and running. All three loss kinds,
								// ducking included, map to the one loss callback.
								// It is read once, so onDestroy cannot clear it between check and call.
								MabActivity instance = MabActivity.getInstance();
								if (change == AudioManager.AUDIOFOCUS_GAIN) {
									if ( instance != null ) {
										instance.AudioFocusChangeGain();
									}
								} else if ( change == AudioManager.AUDIOFOCUS_LOSS
											|| change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
											|| change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
									if ( instance != null ) {
										instance.AudioFocusChangeLoss();
									}
								}
							}
						}
					);
				}
			}
	};

	// // MEMBERS
	// INSTANCE
	private static MabActivity sInstance = null;

	// VIEWS
	private ViewFlipper root_view = null;
	/**
	 * Top layer of the stack built in StartApplication, handed out by getContentLayout for views
	 * drawn over the GL surface.
	 */
	private RelativeLayout content_layout = null;
	protected MabGLSurfaceView mGLView;

	/**
	 * Set only when expansion files are enabled; onExpansionDownloadComplete releases it once the
	 * download has finished.
	 */
	protected MabAPKXDownloaderClient expansion_downloader = null;

	/**
	 * Lives only while decompression runs; onDecompressComplete drops it before starting the
	 * application.
	 */
	protected MabDecompressController decompress_controller = null;

	/**
	 * Both stay empty until onExpansionDownloadComplete stores them, so Decompress without a
	 * download passes an empty main path.
	 */
	protected String main_expansion_path = "";
	protected String patch_expansion_path = "";

	static AssetManager mAssetManager;

	/**
	 * Null until StartApplication, so displayLoadingWheel ignores any request made earlier.
	 */
	protected ProgressBar progress_bar = null;
	protected RelativeLayout progress_bar_layout = null;

	// POWER MANAGEMENT
	protected PowerManager.WakeLock wake_lock = null;

	// GUI
	protected final float PROGRESS_BAR_SCALER = 0.10f;

	// MISC
	private boolean validated = true;
	private boolean waitingOnServer = true;

	private boolean initialsied = false;

	/**
	 * Written inside the posted UI runnable, so isLoadingWheelVisible reflects a request only
	 * after that runnable has run.
	 */
	private boolean progress_bar_visible = false;

	/**
	 * Starts true, so StartApplication enters immersive mode on KitKat and later;
	 * system_ui_visibility keeps the flags from before that, so turning the mode off restores
	 * them.
	 */
	private boolean immersive_mode_enabled = true;
	private int system_ui_visibility = 0;

	/**
	 * Read by onNetworkStateChanged to refuse state changes between onPause and onResume.
	 */
	private boolean paused = false;

	public native void initApplication(String[] idAppGUID);

	// CALLBACKS
	public native void AudioFocusChangeGain();
	public native void AudioFocusChangeLoss();

	// KEY FUNCTIONS
	public static native String getEncodedPublicKey();
	public static native byte[] getSALT();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Class.forName runs AsyncTask's static initialization on the main thread, where onCreate
		// runs, before any other code touches the class; a missing class is ignored.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException ex) {
		}

		super.onCreate(savedInstanceState);
		// Set before OnCreate fires, so OnCreate listeners can already use getInstance.
		sInstance = this;

		MabLog.msg("MabActivity.onCreate()");

		// Built before OnCreate fires, so listeners can read getHTTPSContext; on failure it is
		// left null.
		createCertificateContext();

		OnCreate.trigger(savedInstanceState);

		mAssetManager = getAssets();

		// With expansion files enabled, the downloader later calls onExpansionDownloadComplete or
		// onExpansionDownloadFailed; otherwise the chain goes straight on to decompression.
		if (MabAPKXDownloaderClient.isAPKXEnabled(this)) {
			expansion_downloader = new MabAPKXDownloaderClient(this);
		} else {
			Decompress();
		}

	}

	/**
	 * When decompression is enabled, the controller later calls onDecompressComplete or
	 * onDecompressFailed, and only the first of those starts the application; otherwise the
	 * application starts at once.
	 */
	public void Decompress() {

		if (MabDecompressController.enabled(this)) {
			decompress_controller = new MabDecompressController(main_expansion_path, this);
			decompress_controller.decompress();
		} else {
			StartApplication();
		}

	}

	protected void StartApplication() {
		// The native side receives a three-element array whose entries are all null.
		initApplication(new String[3]);
		
		root_view = new ViewFlipper(this);
		RelativeLayout flipper_layout = new RelativeLayout(this);
		flipper_layout.setGravity(Gravity.FILL);

		// setup progress bar overlay
		progress_bar_layout = new RelativeLayout(this);
		progress_bar = new ProgressBar(this);
		progress_bar.setIndeterminate(true);
		progress_bar.setFocusable(false);
		progress_bar.setVisibility(View.GONE);

		int screen_height = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getHeight();

		// The spinner is a square one tenth of the screen height; a 1920-pixel-tall screen gives
		// 192 by 192 pixels.
		int progress_bar_size = (int) (screen_height * PROGRESS_BAR_SCALER);

		RelativeLayout.LayoutParams progress_bar_layout_params = new RelativeLayout.LayoutParams(
				progress_bar_size, progress_bar_size);
		progress_bar_layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		progress_bar_layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams flipper_layout_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		progress_bar_layout.addView(progress_bar, progress_bar_layout_params);

		mGLView = new MabGLSurfaceView(this);
		flipper_layout.addView(mGLView);

		content_layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams child_layout_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		flipper_layout.addView(content_layout, child_layout_params);

		// Inserting at index 1 puts the progress overlay between the GL view at index 0 and
		// content_layout, which moves to index 2, so the content layer draws above the spinner.
		flipper_layout.addView(progress_bar_layout, 1, flipper_layout_params);

		root_view.addView(flipper_layout);
		setContentView(root_view);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The visibility is captured before immersive flags are applied, so it holds the
			// values that setFullscreenImmersiveMode restores on disable.
			system_ui_visibility = root_view.getSystemUiVisibility();
			setFullscreenImmersiveMode(immersive_mode_enabled);
		}

		MabLog.msg("Setcontent view " + flipper_layout);
	}

	public static MabActivity getInstance() {
		return sInstance;
	}

	public RelativeLayout getContentLayout() {
		return content_layout;
	}

	public ViewFlipper getViewFlipper() {
		return root_view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		MabLog.msg("MABACTIVITY::onActivityResult");
		super.onActivityResult(requestCode, resultCode, intent);
		OnActivityResult.trigger(requestCode, resultCode, intent);
	}

	// FRAME MANAGEMENT

	@Override
	protected void onPause() {

		MabLog.msg("onPause()");

		// Set before listeners and the GL view hear about the pause, so network changes arriving
		// from this point on are refused.
		paused = true;

		OnPause.trigger();

		if (mGLView != null) {
			mGLView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {

		MabLog.msg("onResume()");

		paused = false;

		// The reverse of onPause: the framework resumes first, then the GL view, then listeners.
		super.onResume();
		if (mGLView != null) {
			mGLView.onResume();
		}

		OnResume.trigger();
	}

	@Override
	protected void onStart() {

		MabLog.msg("onStart()");

		super.onStart();

		OnStart.trigger();
	}

	@Override
	protected void onStop() {

		MabLog.msg("onStop()");

		OnStop.trigger();

		if (mGLView != null) {
			mGLView.onStopped();
			// A finishing activity releases the GL view here and nulls it, so the null check in
			// onDestroy skips a second CleanUp.
			if (isFinishing()) {
				mGLView.CleanUp();
				mGLView = null;
			}
		}

		super.onStop();
	}

	@Override
	protected void onRestart() {

		MabLog.msg("onRestart()");

		super.onRestart();
		if (mGLView != null) {
			mGLView.onRestarted();
		}
	}

	/**
	 * The work runs on the UI thread, which owns the views; the flag is stored even below KitKat
	 * or before root_view exists, so a later focus gain can apply it.
	 */
	public void setFullscreenImmersiveMode(final boolean enable) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				immersive_mode_enabled = enable;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (root_view != null) {
						if (enable) {
							// hides the system ui overlays; they only reappear
							// briefly when the user swipes from the screen edge
							root_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
						} else {
							root_view.setSystemUiVisibility(system_ui_visibility);
						}
					}
				}
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The flags are reapplied each time the window regains focus, so immersive mode returns
		// after another window has taken focus.
		if (hasFocus && immersive_mode_enabled) {
			setFullscreenImmersiveMode(immersive_mode_enabled);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		MabLog.msg("onConfigurationChanged()");

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// An open MabSlidingView takes the back press through its own handler, and nothing else sees it.
		if (root_view != null && root_view.getCurrentView() instanceof MabSlidingView) {
			((MabSlidingView) root_view.getCurrentView()).onBackPressed();

		} else {

			MabEventMessage<Void> msg = new MabEventMessage<Void>();
			OnBackPressed.trigger(msg);

			// A listener that absorbs the message keeps the GL view from seeing the back press.
			if (msg.wasAbsorbed() == false) {
				if (mGLView != null) {
					mGLView.onBackPressed();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {

		MabLog.msg("onDestroy()");

		OnDestroy.trigger();
		// mGLView may already be null here if onStop ran while finishing.
		if (mGLView != null) {
			mGLView.CleanUp();
		}

		mGLView = null;

		// Every acquire still held is released before the lock is dropped.
		while (wake_lock != null && wake_lock.isHeld()) {
			wake_lock.release();
		}
		wake_lock = null;

		// From here on getInstance returns null, so render-thread runnables posted by the audio
		// listener find no instance and do nothing.
		sInstance = null;

		super.onDestroy();
	}

	/**
	 * With no GL view, the listener is never called.
	 */
	public void takeScreenshot(Rect region, MabRenderer.ScreenshotListener listener) {
		if (mGLView != null) {
			mGLView.takeScreenshot(region, listener);
		}
	}

	protected void setGLViewValidated(boolean status) {
		if (mGLView != null) {
			mGLView.validated = status;
		}
	}

	/**
	 * quitApp, genericMessage and runOnRenderThread synchronize on the activity, so none of them
	 * runs while another holds the lock.
	 */
	public synchronized void quitApp() {
		this.finish();
	}

	public synchronized void genericMessage(final String message, final int param) {
		if (mGLView != null) {
			mGLView.genericMessage(message, param);
		}
	}

	/**
	 * Returns false when there is no GL view, either before StartApplication or after onStop or
	 * onDestroy released it, so callers know the action will not run.
	 */
	public synchronized boolean runOnRenderThread(Runnable action) {
		if (mGLView == null) {
			return false;
		}

		return mGLView.runOnRenderThread(action);
	}

	public boolean onNetworkStateChanged(boolean up) {
		// paused is set in onPause and cleared in onResume, so state changes while paused are not
		// forwarded now; false tells MabNetworkState to offer the state again later.
		if (mGLView != null && paused == false) {
			mGLView.onNetworkStateChanged(up);
			return true;
		}
		return false;
	}

	public void onExpansionDownloadComplete(String main, String patch) {
		MabLog.msg("APK Expansion download complete");

		// The paths are stored before Decompress, because Decompress hands main_expansion_path to
		// the controller.
		this.main_expansion_path = main;
		this.patch_expansion_path = patch;

		Decompress();

		if (expansion_downloader != null) {
			expansion_downloader.onDestroy();
			expansion_downloader = null;
		}
	}

	public void onExpansionDownloadFailed() {
		MabLog.msg("Failed to download expansion files; can't continue");
		// Without the expansion files the chain cannot go on, so the activity finishes; the same
		// holds for a failed decompression.
		quitApp();
	}

	public void onDecompressComplete() {
		decompress_controller = null;
		StartApplication();
	}

	public void onDecompressFailed() {
		MabLog.msg("Failed to decompress data files; can't continue");
		quitApp();
	}

	/**
	 * offset is the spinner centre as a fraction of the overlay height measured from the top;
	 * showing the spinner also keeps the screen on until it is hidden.
	 */
	public void displayLoadingWheel(final boolean display, final float offset) {

		if (progress_bar != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress_bar_visible = display;

					if (display) {
						getWindow().addFlags(
								android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

						// With a layout height of 1000 and offset 0.25, the padding is 1000 × (1 −
						// 0.25 − 0.05) = 700. The bottom-aligned spinner then ends at y = 300, and
						// on a 1000-pixel screen its 100-pixel height puts its centre at 250.
						// Before layout, getHeight is 0 and the padding is 0.
						int offset_px = (int) (progress_bar_layout.getHeight() * (1.f - offset - PROGRESS_BAR_SCALER / 2));
						progress_bar_layout.setPadding(0, 0, 0, offset_px);
						progress_bar.setVisibility(View.VISIBLE);
					} else {
						getWindow().clearFlags(
								android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						progress_bar.setVisibility(View.GONE);
					}
				}
			});
		}

	}

	public boolean isLoadingWheelVisible() {
		return progress_bar_visible;
	}

	/**
	 * The wake lock is created once and reused. Wake locks are reference-counted by default, so
	 * two calls with true need two calls with false before it is free; the loop in onDestroy
	 * releases whatever is still held.
	 */
	public void keepScreenOn(boolean keep) {

		if (wake_lock == null) {
			PowerManager power_manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wake_lock = power_manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					"Mab Wake Lock");
		}

		if (keep) {
			MabLog.msg("Activating Wake Lcok");
			wake_lock.acquire();
		} else {
			MabLog.msg("Disabling Wake Lock");
			if (wake_lock.isHeld()) {
				wake_lock.release();
			}
		}
	}

	/**
	 * A trailing separator is always added, so callers can append file names; "/data/files"
	 * becomes "/data/files/". getCachePath and getExternalFilesPath do the same.
	 */
	public String getFilePath() {
		String path = getFilesDir().getAbsolutePath();

		if (!path.endsWith(File.separator))
			path += File.separator;

		return path;
	}

	public String getCachePath() {
		String path = getCacheDir().getAbsolutePath();

		if (path.endsWith(File.separator) == false)
			path += File.separator;

		return path;
	}

	public String getExternalFilesPath() {
		String path = getExternalFilesDir(null).getAbsolutePath();

		if (!path.endsWith(File.separator))
			path += File.separator;

		return path;
	}

	public String getExpansionMainPath() {
		return this.main_expansion_path;
	}

	public String getExpansionPatchPath() {
		return this.patch_expansion_path;
	}

	/**
	 * The shared static listener is passed here and to abandonAudioFocus, so the audio service can
	 * match the request to the release; the result is true only when focus is granted for music
	 * playback.
	 */
	public boolean requestAudioFocus() {
		AudioManager audio_manager = (AudioManager) getInstance().getSystemService(
				Context.AUDIO_SERVICE);

		return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audio_manager.requestAudioFocus(
				audio_listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
	}

	public void abandonAudioFocus() {
		AudioManager audioManager = (AudioManager) getInstance().getSystemService(
				Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(audio_listener);
	}

	/**
	 * The network counts as up only if an active network exists and is both available and
	 * connected. Any exception counts as down, and the result goes to MabNetworkState either way.
	 */
	public void getNetworkStateAndSignal() {
		boolean network_state = false;
		try {
			ConnectivityManager connection_manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network_info = connection_manager.getActiveNetworkInfo();
			if (network_info != null && network_info.isAvailable()
					&& network_info.isConnected()) {
				network_state = true;
			} else {
				network_state = false;
			}
		} catch (Exception e) {
			network_state = false;
		}

		MabNetworkState.setNetworkState(network_state);
	}

	// // SSL SUPPORT
	private SSLContext https_context;

	public SSLContext getHTTPSContext() {
		return https_context;
	}

	public int GetScreenDPI() {
		// The scale factor times the 160-dpi baseline, truncated: density 2.0 gives 320, and 2.625
		// gives 420.
		float density = getInstance().getResources().getDisplayMetrics().density;
		return (int) (density * DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Builds a TLS context whose trust managers use only the certificates read from the cert.cer
	 * asset, kept in an empty in-memory key store. Any failure is logged and leaves https_context
	 * null.
	 */
	private void createCertificateContext() {

		try {

			InputStream caInput = new BufferedInputStream(getAssets().open("cert.cer"));
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Collection<? extends Certificate> cas;
			try {
				cas = cf.generateCertificates(caInput);
			} finally {
				caInput.close();
			}

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);
			int counter = 0;
			Iterator<? extends Certificate> iterator = cas.iterator();
			while (iterator.hasNext()) {
				Certificate ca = iterator.next();
				// Each certificate needs its own alias, so the aliases are "0", "1" and so on in
				// the order the file lists them.
				keyStore.setCertificateEntry(String.valueOf(counter++), ca);
			}

			// Create a TrustManager that trusts the CAs in our KeyStore
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			https_context = SSLContext.getInstance("TLS");
			// The null key managers and random source leave those parts to the platform defaults.
			https_context.init(null, tmf.getTrustManagers(), null);

		} catch (Exception e) {
			MabLog.msg("Certificate Error: No SSL PCubed Java communication possible - " + e.toString());
		}
	}
}
