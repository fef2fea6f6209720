/*
 * Bridges a native game object, identified by the long handle thiz, to the SponsorPay
 * rewarded-video SDK. Initialise stores the credentials, starts the SDK on the UI thread and
 * subscribes to activity results. PreloadVideo asks the SDK for an offer, and its listener
 * callbacks store the launch intent and the availability flag. ShowVideo starts that intent for a
 * result, and OnActivityResult then clears the cached offer and reports reward and close to native
 * code on the render thread. Destroy removes the subscription and zeroes the handle.
 */
package com.galvarex;

import android.content.Intent;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccesfulResponse;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;
import com.sponsorpay.utils.SponsorPayLogger;

public class SIFSponsorPay
{
    /**
     * Request code that ties the video activity started by ShowVideo to the matching branch in
     * OnActivityResult; results with any other code are ignored there.
     */
    static private final int SP_REQUEST_CODE = 59021;

    private MabActivity activity;
    /**
     * Opaque handle of the native counterpart, handed back unchanged to each native callback;
     * Destroy sets it to 0.
     */
    private long thiz;
    private String app_id;
    private String security_token;
    private boolean testing = false;

    /**
     * Launch intent delivered by the SDK's offers-available callback; null means no video is
     * ready, and a finished video clears it, so PreloadVideo must run again before the next show.
     */
    private Intent intent;
    private boolean offers_available;

    public SIFSponsorPay(long thiz)
    {
        this.thiz = thiz;
        activity = MabActivity.getInstance();
        intent = null;
        offers_available = false;
    }

    public void Destroy()
    {
        this.thiz = 0;
        // Removes the same object and method-name pair that Initialise added, so later activity
        // results are no longer routed here.
        this.activity.OnActivityResult.remove(this, "OnActivityResult");
    }

    public void Initialise(
            String app_id,
            String security_token,
            boolean testing
    )
    {
        this.app_id = app_id;
        this.security_token = security_token;
        this.testing = testing;

        // SDK setup runs on the UI thread; the fields are assigned before posting, so the runnable
        // reads the new values.
        this.activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (SIFSponsorPay.this.testing)
                    SponsorPayLogger.enableLogging(true);
                else
                    SponsorPayLogger.enableLogging(false);

                // Together with the next call, this turns off the SDK's own reward notifications,
                // leaving reward handling to the native callbacks.
                SponsorPayPublisher.displayNotificationForSuccessfullCoinRequest(false);

                try
                {
                    SPBrandEngageClient.INSTANCE.setShowRewardsNotification(false);
                    // A RuntimeException from start is only logged and not rethrown, and the
                    // result listener is still added below.
                    SponsorPay.start(SIFSponsorPay.this.app_id, null, SIFSponsorPay.this.security_token, MabActivity.getInstance());
                }
                catch (RuntimeException e)
                {
                    MabLog.msg("SIFSponsorPay.java - Constructor, Exception thrown: " + e.getLocalizedMessage());
                }
            }
        });

        // Registers this object by method name so the activity forwards its results to
        // OnActivityResult; Destroy undoes this registration.
        this.activity.OnActivityResult.add(this, "OnActivityResult");
    }

    public boolean IsVideoReady()
    {
        // Set and cleared by the request listener and by OnActivityResult, so it reflects the
        // outcome of the last preload.
        return this.offers_available;
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode) {
            case SP_REQUEST_CODE:
                // The user has interacted with a video; a finished video earns a reward.
                String status = data.getStringExtra("ENGAGEMENT_STATUS");
                MabLog.msg("SIFSponsorPay - activity result, status=" + status);

                // Clearing the cached intent and flag keeps the same offer from being launched
                // twice; IsVideoReady returns false until the next preload succeeds.
                this.intent = null;
                this.offers_available = false;

                // Only CLOSE_FINISHED counts as a completed view, and for it the reward is posted
                // before the close notification.
                if (status.equals("CLOSE_FINISHED"))
                {
                    OnRewardReceived();
                }

                OnVideoClosed();
                break;
        }
    }

    public void OnRewardReceived()
    {
        // The native call is posted to the render thread, and thiz is read when the runnable runs,
        // so a Destroy in between passes 0.
        this.activity.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                nativeRewardReceived(SIFSponsorPay.this.thiz);
            }
        });
    }

    public void OnVideoClosed()
    {
        this.activity.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                nativeVideoClosed(SIFSponsorPay.this.thiz);
            }
        });
    }

    public void PreloadVideo()
    {
        this.activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The offer arrives asynchronously through requestListener, which fills intent and
                // offers_available.
                SponsorPayPublisher.getIntentForMBEActivity(MabActivity.getInstance(), requestListener, virtualCurrencyListener);
            }
        });
    }

    public boolean ShowVideo()
    {
        // The return value is a snapshot taken at call time. The launch is posted to the UI thread
        // and checks the field again, because a listener callback may change it first. With no
        // intent, this returns false and nothing is launched.
        final boolean offers_available = this.intent != null;

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SIFSponsorPay.this.intent != null)
                {
                    MabActivity.getInstance().startActivityForResult(SIFSponsorPay.this.intent, SP_REQUEST_CODE);
                }
            }
        });

        return offers_available;
    }

    /**
     * Repeats the SDK start with the stored credentials, so Initialise must have run first;
     * otherwise both values are still null.
     */
    public void StartSession()
    {
        /* Activates a new session */
        this.activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SponsorPay.start(SIFSponsorPay.this.app_id, null, SIFSponsorPay.this.security_token, MabActivity.getInstance());
                }
                catch (RuntimeException e)
                {
                    MabLog.msg("SIFSponsorPay.java - StartSession() Exception thrown: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Currency-server results are only logged; rewards reach native code only through the video
     * activity result.
     */
    private SPCurrencyServerListener virtualCurrencyListener = new SPCurrencyServerListener()
    {
        @Override
        public void onSPCurrencyServerError(SPCurrencyServerErrorResponse errorResponse)
        {
            MabLog.msg("SIFSponsorPay - onSPCurrencyServerError() error: " + errorResponse.getErrorMessage());
        }

        @Override
        public void onSPCurrencyDeltaReceived (SPCurrencyServerSuccesfulResponse response)
        {
            MabLog.msg("SIFSponsorPay - onSPCurrencyDeltaReceived() - VCS coins received: " + response.getDeltaOfCoins());
        }
    };

    /**
     * Each callback overwrites the shared intent and flag, so the latest response wins.
     */
    private SPBrandEngageRequestListener requestListener = new SPBrandEngageRequestListener()
    {
        @Override
        public void onSPBrandEngageError(String errorMessage)
        {
            // Something went wrong
            MabLog.msg("SIFSponsorPay - onSPBrandEngageError() - an error occurred: " + errorMessage);
            intent = null;
            offers_available = false;
        }

        @Override
        public void onSPBrandEngageOffersAvailable(Intent intent)
        {
            // Brand Engage offers are available
            MabLog.msg("SIFSponsorPay - onSPBrandEngageOffersAvailable() - intent available");
            // The parameter shadows the field, hence the qualified name; the other callbacks
            // assign the field directly.
            SIFSponsorPay.this.intent = intent;
            offers_available = true;
        }

        @Override
        public void onSPBrandEngageOffersNotAvailable()
        {
            MabLog.msg("SIFSponsorPay - onSPBrandEngageOffersNotAvailable() - no offers for the moment");
            intent = null;
            offers_available = false;
        }
    };

    /**
     * Implemented in native code and called with the handle given to the constructor.
     */
    private static native void nativeRewardReceived(long thiz);
    private static native void nativeVideoClosed(long thiz);
}
