/*
 * Binds, on the UI thread, to the in-app billing service in the com.android.vending package and
 * stores in billing_service what a_2.a_3.a returns for its binder. Each query method (support
 * check, item details, buy intent, purchases, consume) calls through that field and returns -1 or
 * null while it is unbound or when the call throws RemoteException. A purchase runs in three
 * steps. getBuyIntent records the request code and launches the returned pending intent on the
 * render thread. The activity result then comes back through handleActivityResult, and the stored
 * result reaches native onPurchaseFinished on the next render frame. Unbinding happens in
 * onDestroy, called by the activity's destroy event or by Destroy.
 */
package com.galvarex.iapgoogle;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.a.a.a.a_2;
import com.galvarex.MabActivity;
import com.galvarex.MabLog;
import com.galvarex.MabRenderer;

import java.util.ArrayList;
import java.util.Collections;

public class MabIAPManager
{
    /**
     * Bundle keys and values used with the billing service; RESPONSE_CODE holds the service's
     * result and BUY_INTENT the pending intent.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Codes handed to native in onPurchaseFinished, mapped by getActivityResultCode; they differ
     * from the platform values, for example OK is 0 here while Activity.RESULT_OK is -1.
     */
    static final int ACTIVITY_RESULT_OK = 0;
    static final int ACTIVITY_RESULT_CANCELED = 1;
    static final int ACTIVITY_RESULT_UNKNOWN = 2;
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; every query
     * method checks it first.
     */
    a_2 billing_service;
    ServiceConnection service_connection;
    MabActivity activity;
    long object;
    /**
     * Request code of the latest purchase launched by getBuyIntent; handleActivityResult ignores
     * results with any other code. It starts at 0, so a result with request code 0 is accepted
     * even before any purchase.
     */
    int result_code;

    /**
     * Set when a matching activity result arrives and consumed by the next onDrawFrame; it holds
     * one result, so a second result arriving before that frame replaces the first.
     */
    MabIAPPurchaseResult purchase_result;

    private class MabIAPPurchaseResult
    {
        public final int request_code;
        public final int activity_result_code;
        public final Bundle bundle;

        public MabIAPPurchaseResult( final int request_code, final int activity_result_code, final Bundle bundle )
        {
            this.request_code = request_code;
            this.activity_result_code = activity_result_code;
            this.bundle = bundle;
        }
    }

    /**
     * Registers for activity results and destroy first, then posts the binding. billing_service
     * stays null at least until the connection callback runs, so early queries return their
     * defaults.
     */
    private MabIAPManager( final long object )
    {
        MabLog.msg( "Creating IAPManager..." );

        this.object = object;
        activity = MabActivity.getInstance();

        //onActivityResult handling
        activity.OnActivityResult.add( this, "handleActivityResult" );
        activity.OnDestroy.add( this, "onDestroy" );

        activity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                service_connection = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected( final ComponentName componentName ){
                        MabLog.msg( "IAPManager - Service disconnected" );
                        billing_service = null;
                    }

                    @Override
                    public void onServiceConnected( final ComponentName componentName, final IBinder iBinder ){
                        MabLog.msg( "IAPManager - Service connected" );
                        billing_service = a_2.a_3.a( iBinder );
                    }
                };

                Intent result_intent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
                result_intent.setPackage( "com.android.vending" );
                // If binding fails, onServiceConnected never runs and billing_service stays null.
                activity.bindService( result_intent, service_connection, Context.BIND_AUTO_CREATE );
            }
        } );

        MabLog.msg( "Finished creating IAPManager..." );
    }

    /**
     * Unhooks both activity events first, so the activity's destroy cannot call onDestroy again,
     * then unbinds.
     */
    private void Destroy()
    {
        MabLog.msg( "IAPManager::Destroy()..." );
        activity.OnActivityResult.remove( this, "handleActivityResult" );
        activity.OnDestroy.remove( this, "onDestroy" );
        onDestroy();
    }

    public void onDestroy()
    {
        // Swapped out before the post, so a second call finds null and the connection is unbound
        // only once.
        final ServiceConnection final_service_connection = service_connection;
        service_connection = null;
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                if( ( null != final_service_connection ) )
                {
                    activity.unbindService( final_service_connection );
                }
            }
        } );
    }

    /**
     * Returns the int from billing_service.a for 3, this package and ITEM_TYPE_INAPP, or -1 when
     * unbound or on RemoteException.
     */
    int isBillingSupported()
    {
        int ret = -1;

        if( billing_service != null )
        {
            try
            {
                String package_name = activity.getPackageName();
                ret = billing_service.a( 3, package_name, ITEM_TYPE_INAPP );
            }
            catch( RemoteException e )
            {
                MabLog.msg( "MabIAPManager - Remote Exception during isBillingSupported" );
                e.printStackTrace();
            }
        }
        
        return ret;
    }

    Bundle getSkuDetails( String skuList[] )
    {
        Bundle ret = null;
        
        if( billing_service != null )
        {
            try
            {
                // The bundle stores the SKUs as a string list under ITEM_ID_LIST, so the array is
                // copied into an ArrayList; an empty array sends an empty list.
                ArrayList<String> array_list = new ArrayList<String>();
                Collections.addAll( array_list, skuList );

                Bundle bundle = new Bundle();
                bundle.putStringArrayList( GET_SKU_DETAILS_ITEM_LIST, array_list );

                String package_name = activity.getPackageName();
                ret = billing_service.a( 3, package_name, ITEM_TYPE_INAPP, bundle );
            }
            catch( RemoteException e )
            {
                MabLog.msg( "MabIAPManager - Remote Exception during getSkuDetails" );
                e.printStackTrace();
            }
        }
        
        return ret;
    }

    /**
     * Returns only the response code, or -1 when unbound or on RemoteException. The purchase
     * outcome arrives later through handleActivityResult and onPurchaseFinished.
     */
    int getBuyIntent( final int request_code, final String sku )
    {
        int ret = -1;
        
        if( billing_service != null )
        {
            try
            {
                String package_name = activity.getPackageName();
                final Bundle bundle = billing_service.a( 3, package_name, sku, ITEM_TYPE_INAPP, null );

                ret = getResponseCodeFromBundle( bundle );

                if( ret == BILLING_RESPONSE_RESULT_OK )
                {
                    final PendingIntent pending_intent = bundle.getParcelable( RESPONSE_BUY_INTENT );

                    MabLog.msg( "Launching buy intent for " + sku + ". Request code: " + request_code );
                    // Recorded before the launch, so the matching activity result is recognised.
                    result_code = request_code;

                    // The launch runs from a render-thread runnable, so getBuyIntent returns
                    // before the purchase screen opens. A SendIntentException is only logged, so
                    // native gets no onPurchaseFinished for that request.
                    activity.runOnRenderThread( new Runnable() {
                        @Override
                        public void run()
                        {
                            try
                            {
                                MabLog.msg( "Purchase intent starting now" );

                                activity.startIntentSenderForResult( pending_intent.getIntentSender(), request_code,
                                        new Intent(), 0, 0, 0 );
                            }
                            catch( IntentSender.SendIntentException e )
                            {
                                MabLog.msg( "MabIAPManager - SendIntentException while launching purchase flow for sku " + sku );
                                e.printStackTrace();
                            }
                        }
                    } );
                }
            }
            catch( RemoteException e )
            {
                MabLog.msg( "MabIAPManager - Remote Exception during getBuyIntent" );
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Passes continuation_token through and returns the raw result as Object, or null when unbound
     * or on RemoteException.
     */
    Object getPurchases( String continuation_token )
    {
        Object ret = null;

        if( billing_service != null )
        {
            try
            {
                String package_name = activity.getPackageName();
                ret = billing_service.a( 3, package_name, ITEM_TYPE_INAPP, continuation_token );
            }
            catch( RemoteException e )
            {
                MabLog.msg( "MabIAPManager - Remote Exception during getPurchases" );
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Returns the int result for the purchase token, or -1 when unbound or on RemoteException.
     */
    int consumePurchase( String purchase_token )
    {
        int ret = -1;
        
        if( billing_service != null )
        {
            try
            {
                String package_name = activity.getPackageName();
                ret = billing_service.b( 3, package_name, purchase_token );
            }
            catch( RemoteException e )
            {
                MabLog.msg( "MabIAPManager - Remote Exception during consumePurchase" );
                e.printStackTrace();
            }
        }
        
        return ret;
    }

    /**
     * Receives every activity result. Only the one for the last buy request is kept, and a result
     * with null data is dropped without notifying native.
     */
    public void handleActivityResult( final int request_code, final int result_code, final Intent data )
    {
        if (request_code == this.result_code)
        {
            if ( data != null )
            {
                final int activity_result_code = getActivityResultCode( result_code );
                purchase_result = new MabIAPPurchaseResult( request_code, activity_result_code, data.getExtras() );
                // Delivery is deferred to MabRenderer's next frame callback instead of happening
                // on the thread that delivered the activity result.
                MabRenderer.OnDrawFrame.add( this, "onDrawFrame" );
            }
        }
    }

    /**
     * Delivers the pending result at most once, then unregisters itself, so it runs for a single
     * frame per registration.
     */
    public void onDrawFrame()
    {
        if( purchase_result != null )
        {
            onPurchaseFinished( object, purchase_result.request_code, purchase_result.activity_result_code, purchase_result.bundle );
            purchase_result = null;
        }
        MabRenderer.OnDrawFrame.remove( this, "onDrawFrame" );
    }

    /**
     * Accepts Integer or Long. A Long is narrowed to int, keeping the low 32 bits, so 5L gives 5.
     * Any other type throws RuntimeException, which propagates out of getBuyIntent.
     */
    int getResponseCodeFromBundle( final Bundle bundle )
    {
        int ret = 0;
        Object response_code = bundle.get( RESPONSE_CODE );
        
        if ( response_code == null )
        {
            // The response code field is occasionally missing. The real response code
            // is unknown, so default to OK.
            MabLog.msg( "MabIAPManager - Bundle with null response code, assuming OK (known issue)" );
        }
        else
        {
            if ( response_code instanceof Integer )
            {
                ret = ( (Integer)response_code ).intValue();
            }
            else 
            {
                if ( response_code instanceof Long ) 
                {
                    ret = (int)( ( (Long)response_code ).longValue() );
                }
                else 
                {
                    MabLog.msg( "MabIAPManager - Unexpected type for bundle response code." );
                    MabLog.msg( "MabIAPManager - " + response_code.getClass().getName() );
                    throw new RuntimeException( "Unexpected type for bundle response code: " + response_code.getClass().getName() );
                }
            }
        }

        return ret;
    }

    /**
     * Maps Activity.RESULT_OK (-1) to 0 and RESULT_CANCELED (0) to 1. Any other value, for example
     * RESULT_FIRST_USER (1), maps to 2.
     */
    int getActivityResultCode( final int result_code )
    {
        int ret;
        
        if ( result_code == Activity.RESULT_OK )
        {
            ret = ACTIVITY_RESULT_OK;
        }
        else if ( result_code == Activity.RESULT_CANCELED )
        {
            ret = ACTIVITY_RESULT_CANCELED;
        }
        else
        {
            ret = ACTIVITY_RESULT_UNKNOWN;
        }

        return ret;
    }

    /**
     * Receives the handle given to the constructor, the stored request code, the mapped result
     * code and the result intent's extras.
     */
    native static void onPurchaseFinished( final long object, final int request_code, final int activity_result_code, final Bundle bundle );
}
