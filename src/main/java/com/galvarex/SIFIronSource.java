package com.galvarex;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.concurrent.Semaphore;

/**
 * Bridges the ad callbacks to native code. Each event is forwarded by posting to the render
 * thread, with the handle held in thiz.
 */
public class SIFIronSource
{
	private long thiz;
	
	//Rewarded video
	private MabActivity activity;
	
	//determine whether an ad is available for the user or not
	private boolean video_available;
	
	private static boolean videoReady = false;
	
	private String app_id;
	
	//true for developers for testing, false for production
	private boolean testing;
	
	//Interstitial
	private boolean interstitial_available;
	
	private static boolean interstitialReady = false;
	
	//Offerwall
	private static boolean offerwallAvailable = false;
	
	//Banner
	private IronSourceBannerLayout banner_layout = null;
	
	//layout in which the banner is placed/removed
	private LinearLayout linear_layout = null;
	
	//large screen with more than low density
	private boolean tablet;

	private boolean banner_available;
	
	/**
	 * Keeps video_available in step with availability events; IsVideoReady reads that flag.
	 */
	private RewardedVideoListener rewardedVideoListener = new RewardedVideoListener() {
				
		/**
		 * Called when the end user is eligible for a reward.
		 * @param placement - the Placement the ad is rewarded for.
		 */
		@Override
		public void onRewardedVideoAdRewarded(Placement placement) {
			// Forwards to native code from the SDK callback thread; the native call itself runs
			// later on the render thread.
			OnRewardReceived();
			
		}
		
		
		//Called when an ad is available or not
		@Override
		public void onRewardedVideoAvailabilityChanged(boolean available) {
			video_available = available;
			OnVideoReady(video_available);
		}
		
		//Called when the user starts viewing the ad.
		@Override
		public void onRewardedVideoAdStarted() {
			
		}
		
		
		/**
		 * Called when the rewarded video is closed.
		 */
		@Override
		public void onRewardedVideoAdClosed() {
			OnVideoClosed();
		}
		
		@Override
		public void onRewardedVideoAdEnded() {
			//Called when the end user has finished viewing the video content.
		}
		
		
		/**
		 * Called when a rewarded video has been selected.
		 * @param placement - the rewarded video Placement.
		 */
		
		@Override
		public void onRewardedVideoAdClicked(Placement placement) {
		}
		
		
		/**
		 * Called when the rewarded video "Show" has failed. 
		 * @param error - the reason the video failed to be displayed.
		 */
		@Override
		public void onRewardedVideoAdShowFailed(IronSourceError error) {
			// A failed show is reported to native code as a close, so the game leaves its waiting
			// state either way.
			OnVideoClosed();
			
		}
		
		@Override
		public void onRewardedVideoAdOpened() {
			
		}
		
		
		
	};
	
	//Offer wall ----------------------------------
	private  OfferwallListener offerwallListener = new OfferwallListener() {
		
		/**
		 * Called when the offerwall availability changes.
		 * @param creditsAvailable is true if the offerwall is available
		 */
		@Override
		public void onOfferwallAvailable(boolean creditsAvailable) {
			OnOfferwallAvailable(creditsAvailable);
		}
		
		/**
		 * Called when the OfferWall is opened.
		 */
		 
		@Override
		public void onOfferwallOpened() {
		}
		
		/**
		  * Called every time the user is credited by the offer wall.
		  * @param credits - credits amount for the user.
		  * @param totalCredits  the amount of total credits
		  * @param totalCreditsFlag The credits balance flag.
		  * @return True if callback for event has received.
		  */
		@Override
		public boolean onOfferwallAdCredited(int credits, int totalCredits,
				boolean totalCreditsFlag) {
			// Only the amount for this event is forwarded; totalCredits and totalCreditsFlag are
			// ignored.
			OnOfferwallRewardReceived(credits);
			// Always returns true, whatever happens to the credits on the native side.
			return true;
		}
		
		/**
		 * Invoked when a request for the number of credits fails
		 */
		@Override
		public void onGetOfferwallCreditsFailed(IronSourceError error) {
		}
		//Called when the user closes the OfferWall.
		@Override
		public void onOfferwallClosed() {
			OnOfferWallClosed();
		}
		
		@Override
		public void onOfferwallShowFailed(IronSourceError error) {
			// A failed show is reported as a close, the same as a normal close.
			OnOfferWallClosed();
		}
		
	};
	
	//Interstitials -----------------
	
	private InterstitialListener interstitialListener = new InterstitialListener() {
		
		//Called when Interstitial is ready to be shown
		@Override
		public void onInterstitialAdReady() {
			interstitial_available = true;
			OnInterstitialReady(true);
		}
		
		
		/**
		 * Called when an interstitial “Show” call has failed.
		 * @param error - the error message, as an IronSourceError object.
		 */
		@Override
		public void onInterstitialAdShowFailed(IronSourceError error) {
			// After a show attempt the flag is queried again rather than cleared, so another
			// interstitial can stay usable without a new load.
			interstitial_available = IronSource.isInterstitialReady();
			OnInterstitialClosed();
		
		}

		@Override
		public void onInterstitialAdShowSucceeded() {
			//Called when an interstitial Ad “Show” call response has succeeded.
			
		}
		
		@Override
		public void onInterstitialAdOpened() {
		}
		
		
		//Invoked when Interstitial is clicked
		@Override
		public void onInterstitialAdClicked() {
			
		}
		
		
		@Override
		public void onInterstitialAdClosed() {
			interstitial_available = IronSource.isInterstitialReady();
			OnInterstitialClosed();
		}
		
		@Override
		public void onInterstitialAdLoadFailed(IronSourceError error) {
			// A failed load always clears the flag and reports not ready.
			interstitial_available = false;
			OnInterstitialReady(false);
		}
	};
	
	
	public SIFIronSource(long thiz)
	{
		MabLog.msg("SIFIronSource - Created");
		this.thiz = thiz;
		// Taken once here; every later UI, render and ad call goes through this activity.
		this.activity = MabActivity.getInstance();
		this.video_available = false;
		this.interstitial_available = false;
		this.offerwallAvailable = false;
		this.banner_available = false;
	}
	
	
	
	
	/**
	 * Must run before any Show, Load or AddBannerToView call, since linear_layout is created here.
	 */
	public void Initialise(String iron_source_app_id, boolean running_tests)
	{
		MabLog.msg("SIFIronSource - Initialised");
		app_id = iron_source_app_id;
		
		testing = running_tests;
		
		tablet = IsTablet();
		
		
		try
			{
				// The same running_tests flag also gates the extra call after the init call.
				if (testing == true)
					IronSource.setAdaptersDebug(true);
				//use client side callbacks
				SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
				
				// Listeners are registered before the init call below, so no event from that call
				// is missed.
				IronSource.setOfferwallListener(offerwallListener);
				IronSource.setInterstitialListener(interstitialListener);
				IronSource.setRewardedVideoListener(rewardedVideoListener);
				
				IronSource.init(activity, app_id, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.OFFERWALL, IronSource.AD_UNIT.BANNER);
				
				//test builds only
				if (testing == true)
					IntegrationHelper.validateIntegration(activity);
			}
		catch (RuntimeException e)
		{
			// A RuntimeException is only logged; the banner layout below is still created.
			MabLog.msg("SIFIronSource - Constructor, Exception thrown: " + e.getLocalizedMessage());
		}

		// init our banner layout
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				//we store this reference to a layout in which we can place/remove the ads
				linear_layout = new LinearLayout(activity);
				// The layout fills the window and centres its children at the top, so the banner
				// sits top centre above the content.
				linear_layout.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.TOP);
				activity.getWindow().addContentView(linear_layout,
						new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}
	
	public void Destroy()
	{
		//stop callbacks reaching native code
		this.thiz = 0;
	}
	
	
	
	/**
	 * Starts the session.
	 */
	public void StartSession()
	{
		IronSource.onResume(activity);
	}
	/**
	 * Ends the session.
	 */
	public void EndSession()
	{
		IronSource.onPause(activity);
	}
	
	public void PreloadInterstitial()
	{		
		IronSource.loadInterstitial();
	}
	
	
	
	
	
	
	public boolean IsVideoReady(String placement)
	{
		MabLog.msg("SIFIronSource.java - IsVideoReady : " + video_available);
		// True only when the availability flag is set and the placement check returns false.
		return (video_available && (IronSource.isRewardedVideoPlacementCapped(placement) == false));
	}
	
	public boolean IsInterstitialReady(String placement)
	{
		MabLog.msg("SIFIronSource.java - IsInterstitialReady : " + interstitial_available);
		return (interstitial_available && (IronSource.isInterstitialPlacementCapped(placement) == false));
	}
	
	public boolean ShowVideo(String placement)
	{
		IronSource.showRewardedVideo(placement);
		// Returns true whatever the outcome; a failure arrives later through
		// onRewardedVideoAdShowFailed.
		return true;
	}
	
	
	
	
	/**
	 * interstitial if available
	 * @param placement
	 * @return
	 */
	public boolean ShowInterstitial(String placement)
	{
		IronSource.showInterstitial(placement);
		return true;
	}
	
	
	
	public boolean IsOfferwallAvailable(String placement)
	{
		// The placement is ignored; this is the last value from onOfferwallAvailable.
		return offerwallAvailable;
	}
	
	
	
	public boolean ShowOfferwall(String placement)
	{
		IronSource.showOfferwall(placement);
		return true;
	}
	
	
	
	public void GetUpdatedPoints()
	{
		//request an update of offerwall credits
		
		IronSource.getOfferwallCredits();
	}
	
	
	
	
	
	public boolean IsBannerAdAvailable() {
		return this.banner_available;
	}
	
	public boolean LoadBanner(String placement) {
		

		// Returns false until AddBannerToView has created banner_layout, and again after
		// RemoveBannerFromView.
		if(this.banner_layout != null) {
			IronSource.loadBanner(banner_layout, placement);
			MabLog.msg(String.format("SIFIronSource - LoadBanner"));
			return true;
		}

		return false;
	}
	
	
	public void AddBannerToView() {
		// The permit is taken first, so the second acquire below blocks until the UI runnable
		// releases it. When called on the UI thread, runOnUiThread runs the runnable at once and
		// nothing waits.
		final Semaphore sem = new Semaphore(1);
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				int height;
				int width;
				// create it here run on ui thread
				ISBannerSize adSize = ISBannerSize.BANNER;
				// Phone size is 320x50 dp; with density 2.0 that is 640x100 pixels.
				width = convertToPixels(320);
				height = convertToPixels(50);
				Resources r = MabActivity.getInstance().getResources();
				DisplayMetrics displayMetrics = r.getDisplayMetrics();
				if(tablet == true) {
					adSize = ISBannerSize.TABLET;
					// Tablets use the full screen width and a 90 dp height, e.g. 135 pixels at
					// density 1.5.
					width = displayMetrics.widthPixels;
					
					height = convertToPixels(90);
				}

				banner_layout = IronSource.createBanner(activity, adSize);
				banner_layout.setBannerListener(bannerListener);
				banner_layout.setVisibility(View.VISIBLE);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
				banner_layout.setLayoutParams(layoutParams);
				//place it first in the linear layout
				linear_layout.addView(banner_layout, 0, layoutParams);
				linear_layout.requestLayout();

				//let the waiting thread continue
				sem.release();
				MabLog.msg("SIFIronSource - Ad view created");
			}
		});
		try {
			sem.acquire();
			sem.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		MabLog.msg("SIFIronSource - AddBannerToView");
	}
	
	public void RemoveBannerFromView()
	{
		
		// Same blocking handshake as AddBannerToView; the caller returns only after the view has
		// been removed.
		final Semaphore sem = new Semaphore(1);
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Calling this twice is harmless; the second call finds banner_layout null.
				if(banner_layout != null) {
					linear_layout.removeView(banner_layout);
					IronSource.destroyBanner(banner_layout);
					banner_layout = null;
				}
				//let the waiting thread continue
				sem.release();
			}
		});
		try {
			sem.acquire();
			sem.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
		
		
		MabLog.msg("SIFIronSource - RemoveBannerFromView");
	}
	
	
	/**
	 * Tablet means a large or xlarge screen layout with densityDpi above DENSITY_LOW (120).
	 * Returns false when no activity exists yet.
	 */
	private boolean IsTablet() {
		boolean tablet = false;
		if (MabActivity.getInstance() != null)
		{
			// Verifies if the Generalized Size of the device is Large or bigger
			boolean isGeneralizedSizeLarge = (MabActivity.getInstance()
					.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
			
			MabLog.msg("SIFIronSource - IsTablet() - deviceSize: " + (MabActivity.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + " Configuration.SCREENLAYOUT_SIZE_LARGE: " + Configuration.SCREENLAYOUT_SIZE_LARGE);
	
			
			if (isGeneralizedSizeLarge) {
							
				DisplayMetrics displayMetrics = MabActivity.getInstance().getResources().getDisplayMetrics();
				// And if the screen density is above low density
				boolean isScreenGreaterThanLDPI = displayMetrics.densityDpi > DisplayMetrics.DENSITY_LOW;
				
				MabLog.msg("SIFIronSource - IsTablet() - DisplayMetrics.densityDpi: " + displayMetrics.densityDpi);
				// then we have a tablet.
				tablet = isGeneralizedSizeLarge && isScreenGreaterThanLDPI;
			}
			MabLog.msg("SIFIronSource - IsTablet() - isTablet: " + tablet);
		}
		else
			MabLog.msg("SIFIronSource - IsTablet() - called before MabActivity instanciated");
		
		return tablet;
	}
	
	
	/**
	 * Called when the user has been rewarded for a video
	 */
	public void OnRewardReceived()
	{
		activity.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				// thiz is read when the runnable runs, not when it is posted. A Destroy in between
				// passes 0.
				nativeRewardReceived(thiz);
			}
		});
	}
	
	public void OnVideoClosed()
	{
		activity.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeVideoClosed(thiz);
			}
		});
	}
	
	public void OnInterstitialClosed()
	{
		activity.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeInterstitialClosed(thiz);
			}
		});
	}
	
	
	
	
	
	public void OnVideoReady(final boolean isReady) {
		videoReady = isReady;

	
		activity.runOnRenderThread(new Runnable() {
			public void run() {
				// Reads the static field when the runnable runs, so a later availability change
				// can overtake this value.
				nativeVideoReady(thiz, videoReady);
			}
		});
	}
	
	public void OnInterstitialReady(final boolean isReady) {
		interstitialReady = isReady;

	
		activity.runOnRenderThread(new Runnable() {
			public void run() {
				nativeInterstitialReady(thiz, interstitialReady);
			}
		});
	}

	public void OnOfferwallAvailable(final boolean available) {
		offerwallAvailable = available;
		
		activity.runOnRenderThread(new Runnable() {
			public void run() {
				nativeOfferwallAvailable(thiz, offerwallAvailable);
			}
		});
	}

	public void OnOfferWallClosed() {
		activity.runOnRenderThread(new Runnable() {
			public void run() {
				nativeOfferwallClosed(thiz);
			}
		});
	}

	public void OnOfferwallRewardReceived(final int reward) {
		activity.runOnRenderThread(new Runnable() {
			public void run() {
				nativeOfferwallRewardReceived(thiz, reward);
			}
		});
		
	}
	
	
	
	BannerListener bannerListener = new BannerListener() {
		 
		@Override
		public void onBannerAdLoaded() {
			MabLog.msg("SIFIronSource - Banner Ad Loaded");
			OnBannerAdLoaded(true);
		}

		@Override
		public void onBannerAdLoadFailed(IronSourceError error) {
			MabLog.msg("SIFIronSource banner error: " + error.getErrorMessage());
			OnBannerAdLoaded(false);
		}

		@Override
		public void onBannerAdClicked() {
		}

		@Override
		public void onBannerAdScreenPresented() {
		}

		@Override
		public void onBannerAdScreenDismissed() {
		}

		@Override
		public void onBannerAdLeftApplication() {

		}

	};
	
	public void OnBannerAdLoaded(final boolean success) {
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				 linear_layout.requestLayout();
			}
		});
		
		// Set before posting, so the render-thread callback reads the value of this event.
		banner_available = success;
		activity.runOnRenderThread(new Runnable()
		{
			@Override
			public void run()
			{
				nativeOnBannerAdLoaded(thiz, banner_available);
			}
		});
	}
	
	
	
	
	
	/**
	 * Rounds dp times density, e.g. 50 dp at density 1.5 gives 75.
	 */
	private int convertToPixels(int dp) {
		Resources r = activity.getResources();
		float scale = r.getDisplayMetrics().density;
		return Math.round(dp * scale);
	}







	private static native void nativeRewardReceived(long thiz);
	private static native void nativeVideoClosed(long thiz);
	
	private static native void nativeInterstitialClosed(long thiz);
	
	private static native void nativeVideoReady(long thiz, boolean is_ready);

	private static native void nativeInterstitialReady(long thiz, boolean is_ready);

	private static native void nativeOfferwallAvailable(long thiz, boolean is_ready);

	private static native void nativeOfferwallClosed(long thiz);

	private static native void nativeOfferwallRewardReceived(long thiz,
			int reward);

	private static native void nativeOnBannerAdLoaded(long thiz, boolean success);
	
}
