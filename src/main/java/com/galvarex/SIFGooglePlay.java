/*
 * Connects a native game engine to Google Play Games services through one GoogleApiClient,
 * covering sign-in, leaderboards, achievements, events, quests, cloud-save snapshots, friends
 * listing, sharing and OAuth token refresh. The native side owns a long handle that is passed to
 * the constructor, and results go back through the private native methods with that handle, mostly
 * posted to the render thread through MabActivity. Connect moves connect_state from disconnected
 * to connecting. onConnected, onConnectionFailed and onActivityResult then move it to connected or
 * back to disconnected, and OnLogin reports the outcome. Lifecycle hooks start a background
 * connect on start and disconnect on stop, and Destroy must be the last call because it nulls the
 * fields the other methods use.
 */
package com.galvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.UserRecoverableNotifiedException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;

public class SIFGooglePlay implements DialogInterface.OnCancelListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, QuestUpdateListener
{
	/**
	 * Passed with the error dialog in onConnectionFailed. onActivityResult has no branch for this
	 * code, so a result carrying it is only logged.
	 */
	private final static int	REQUEST_RESOLVE_ERROR = 1001;
	/**
	 * Request code for the sign-in resolution started in onConnectionFailed. onActivityResult
	 * reconnects on RESULT_OK and disconnects on RESULT_CANCELED.
	 */
	private final static int	RESOLVE_ERROR_REQUEST_CODE = 909;
	/**
	 * Request code for the consent screen raised by TokenRefresher. A RESULT_OK result schedules
	 * another RefreshToken.
	 */
	private final static int	RESOLVE_TOKEN_ERROR_REQUEST_CODE = 910;
	/**
	 * Request code for the services-version dialog shown by a foreground Connect. RESULT_OK
	 * retries Connect and RESULT_CANCELED disconnects.
	 */
	private final static int	RESOLVE_GOOGLE_PLAY_REQUEST_CODE = 911;
	/**
	 * Bounds in seconds for the token retry delay in RefreshToken, which doubles from the minimum
	 * and is clamped at the maximum.
	 */
	private final static int	MIN_TOKEN_DELAY_SECONDS = 1;
	private final static int	MAX_TOKEN_DELAY_SECONDS = 64;
	
	/**
	 * Bit flags that are combined with | into clients and connected_clients.
	 */
	public final static int		CLIENT_GAMES = 1;
	public final static int		CLIENT_PLUS = 2;
	public final static int		CLIENT_APPSTATE = 4;
	public final static int		CLIENT_ALL = 5;
	
	/**
	 * Values of connect_state. Connect, Disconnect and the connection callbacks move the object
	 * between them.
	 */
	public final static int		STATE_UNCONFIGURED = 0;
	public final static int		STATE_DISCONNECTED = 1;
	public final static int		STATE_CONNECTING = 2;
	public final static int		STATE_CONNECTED = 3;

	private MabActivity			activity;
	private Handler				handler;	
	/**
	 * Native handle passed as the first argument of every native call. It is zero after Destroy,
	 * and several call sites check it before calling native code.
	 */
	private long				object;
	/**
	 * True when the current connect was started without UI. In that case onConnectionFailed skips
	 * the resolution flow and does not show the error dialog.
	 */
	private boolean				login_background;
	/**
	 * Set by Connect when a connect begins and cleared by onConnected or by the next onStart.
	 * While it is set, onStart does not start its own background connect.
	 */
	private boolean				attempting_login;
	private int					connect_state;
	private GoogleApiClient		google_client;
	private LinkedList<String>	scopes;
	/**
	 * Snapshot opened by LoadRequest and held until SaveState commits it. LoadState refuses to
	 * open another one while this is non-null.
	 */
	private Snapshot snapshot;
	
	/**
	 * Bit sets of CLIENT_* flags. The constructor sets clients to CLIENT_PLUS, and onConnected ORs
	 * current_client into connected_clients before zeroing it.
	 */
	private int					clients;
	private int					connected_clients;
	private int					current_client;
	
	/**
	 * Current wait in seconds before the next scheduled token fetch. RefreshToken doubles it after
	 * each scheduling and OnTokenRefreshed resets it.
	 */
	private int					token_refresh_delay;
		
	// disconnect in onStop
	// reconnect on onStart

	public SIFGooglePlay(long object)
	{
		// Sets up the single client and hooks lifecycle events but does not connect. A connect
		// starts from Connect or from the onStart hook.
		MabLog.msg("SIFGooglePlay: C-Tor");

		this.object = object;
		
		this.token_refresh_delay = MIN_TOKEN_DELAY_SECONDS;
				
		this.activity = MabActivity.getInstance();
        // The handler runs on the main looper, so the runnable posted by RefreshToken, which
        // creates and executes TokenRefresher, runs on the main thread.
        this.handler  = new Handler( MabActivity.getInstance().getMainLooper() );
        
		this.scopes = new LinkedList<String>();
		// This list feeds GetScopes and the "oauth2:" scope strings built in ResetAchievements and
		// TokenRefresher.
		this.scopes.add( "https://www.googleapis.com/auth/games" );
				
		// The strings name the public methods onStart, onStop and onActivityResult below, and
		// Destroy removes the same pairs, so keep the names in step.
		MabActivity.OnStart.add( this, "onStart" );
		MabActivity.OnStop.add( this, "onStop" );
		MabActivity.OnActivityResult.add( this, "onActivityResult" );		
				
		this.clients		 = 0;
		this.clients		|= CLIENT_PLUS;
		
		this.attempting_login = false;
				
		// Building does not connect. ConnectClients calls connect(), and the outcome arrives
		// through onConnected or onConnectionFailed on this object.
		this.google_client = new GoogleApiClient.Builder( activity ).
			addApi( Games.API ).
			addScope( Games.SCOPE_GAMES ).
			addConnectionCallbacks( this ).
			addOnConnectionFailedListener( this ).
			build();
				
		this.connect_state = STATE_DISCONNECTED;
	}
	
	/*
	 * Connection callbacks
	 */

    @Override
    public void onConnectionSuspended(int status)
    {
    }
        
    public String[] GetScopes()
    {
    	// The sized array passed in is filled and returned, so callers get a new array rather than
    	// the list itself.
    	return scopes.toArray( new String[scopes.size()] );
    }
    
    public boolean LaunchPlayGames()
    {
    	boolean ret = false;
    	
        try
        {
            // Any exception, including a failure to find or start the launch intent, turns into
            // false, so true means startActivity returned normally.
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.google.android.play.games");
            activity.startActivity(intent);
            ret = true;
        } catch(Exception e)
        { 
        	ret = false;
        }
        
        return ret;
    }
    
    public boolean Connect(boolean login_background)
    {    	
    	// Returns true only when the client is already connected; otherwise the outcome comes
    	// later through OnLogin. A foreground call first checks the services version, and if it is
    	// not usable it shows a dialog on the UI thread and returns false without changing
    	// connect_state.
    	if( login_background == false )
    	{
    		MabLog.msg("SIFGooglePlay: Connect in foreground");
    		
    		// check for correct version of play services
    		final int services_available = GooglePlayServicesUtil.isGooglePlayServicesAvailable( activity );
    		if( services_available != ConnectionResult.SUCCESS )
    		{
    			MabLog.msg("SIFGooglePlay: Services not available!");
    			
    			// play is passed as the cancel listener, so dismissing the dialog reaches
    			// onCancel, which reports OnLogin(false).
    			final SIFGooglePlay play = this;
    			activity.runOnUiThread( new Runnable()
	    		{
	    			public void run()
	    			{
	    				// try and display the default error dialog
	    				Dialog dialog = GooglePlayServicesUtil.getErrorDialog( services_available, activity, RESOLVE_GOOGLE_PLAY_REQUEST_CODE, play );
	    				// getErrorDialog can return null for a code it has no dialog for, so a
	    				// plain alert takes its place.
	    				if( dialog == null )
	    				{
	    					// if there's no dialog use an alert dialog
	    		            AlertDialog.Builder builder = new AlertDialog.Builder( activity );
	    		            builder.setMessage("Google Play - Unknown Error")
	    		                   .setNeutralButton( android.R.string.ok, null );
	    		            dialog = builder.create();
	    				}
	    				
	    				// show dialog
	    		        dialog.show();			
	    			}
	    		} );
    			return false;
    		}
    	}
    	else
    	{
    		MabLog.msg("SIFGooglePlay: Connect in background");
    	}
    	
    	// Only the disconnected state starts a connect. Calls made while connecting return false
    	// without restarting it, so repeated calls are harmless.
    	if( connect_state == STATE_DISCONNECTED )
    	{
    		// Storing the mode here lets onConnectionFailed and a later RESOLVE_GOOGLE_PLAY retry
    		// see the mode of this attempt.
    		this.login_background = login_background;
    		connect_state = STATE_CONNECTING;
    		MabLog.msg("SIFGooglePlay: Connecting flag set to true!");
    		attempting_login = true;
    		ConnectClients();
    		return false;
    	}
    	else if( connect_state == STATE_CONNECTING )
    	{
    		MabLog.msg("SIFGooglePlay: Already connecting");
    		return false;
    	}
    	else
    	{
    		MabLog.msg("SIFGooglePlay: Already connected");
    		return true;
    	}
    }
    
    public void Disconnect()
    {
    	// Does nothing when already disconnected, so no second OnLogin(false) is sent.
    	if( connect_state == STATE_CONNECTED || connect_state == STATE_CONNECTING )
    	{
    		DisconnectClients();
    	}
    }
    
    public void Reconnect()
    {
    	// Sets connect_state to connecting without checking the current state and without setting
    	// attempting_login.
    	ReconnectClients();
    }
        
    public void RefreshToken()
    {
    	// Schedules a TokenRefresher after the current delay, then doubles the delay for the next
    	// call. Starting from the minimum, the waits run 1, 2, 4, 8, 16 and 32 seconds, then 64
    	// seconds for every later call until OnTokenRefreshed resets the delay.
    	final SIFGooglePlay play = this;
    	handler.postDelayed( new Runnable()
    	{
    		public void run()
    		{
    			new TokenRefresher( play ).execute();
    		}
    	}, token_refresh_delay * 1000 );
    	
    	// exponential back-off, capped at the maximum delay
    	token_refresh_delay = token_refresh_delay << 1;
    	if( token_refresh_delay > MAX_TOKEN_DELAY_SECONDS )
    		token_refresh_delay = MAX_TOKEN_DELAY_SECONDS;
    }
 
    public void OnTokenRefreshed(String token)
    {
    	// After a success, the next refresh waits one second again.
    	token_refresh_delay = MIN_TOKEN_DELAY_SECONDS;
    	if( object != 0 )
    		OnToken( object, token );
    }
       
    private void ConnectClients()
    {
		MabLog.msg("SIFGooglePlay: Connect Clients");
		
    	// Only starts the client connect; connect_state is left as the caller set it.
    	google_client.connect();
    }

    private void ReconnectClients()
    {
    	google_client.reconnect();
    	connect_state = STATE_CONNECTING;
    }
    
    private void DisconnectClients()
    {
		MabLog.msg("SIFGooglePlay: Disconnect Clients");
		
		// When a handle is set, this always reports OnLogin(false) to native code, so callers use
		// it both for a plain disconnect and for a failed or cancelled sign-in.
		google_client.disconnect();
		connected_clients = 0;
		        
        connect_state = STATE_DISCONNECTED;

        if( object != 0 )
        {
        	MabActivity.getInstance().runOnRenderThread( new Runnable()
	    	{
	    		public void run()
	    		{
	    			OnLogin( object, false );
	    		}
	    	} );
        }
    }
    
    public void Destroy()
    {    
    	// unhook events
    	MabActivity.OnStart.remove( this, "onStart" );
    	// Unhooking first means no onStart or onStop reaches this object after its fields are
    	// nulled. No method may be called after Destroy, because activity, handler and
    	// google_client are null.
    	MabActivity.OnStop.remove( this, "onStop" );
    	MabActivity.OnActivityResult.remove( this, "onActivityResult" );

    	// clear everything
    	object = 0;
    	activity = null;
    	// Drops any token fetch still waiting in the handler from RefreshToken.
    	handler.removeCallbacksAndMessages( null );
    	handler = null;
    	scopes = null;
    	google_client.disconnect();
    	google_client = null;
    }
    
    public void SubmitScore(String leaderboard, long score)
    {
    	// Nothing here reports whether the submission succeeded; the same holds for the
    	// achievement and event calls below.
    	Games.Leaderboards.submitScore(
    			google_client,
    			leaderboard,
    			score );
    }
    
    public void UnlockAchievement(String achievement_id)
    {
    	MabLog.msg("SIFGooglePlay: Unlock achievement");
    	MabLog.msg(achievement_id);
    	Games.Achievements.unlock(google_client, achievement_id);
    }
    
    public void IncrementAchievement(String achievement_id, int steps)
    {
    	MabLog.msg("SIFGooglePlay: Increment achievement");
    	MabLog.msg(achievement_id);
    	// steps is added to the current progress, while SetAchievementProgress passes an absolute
    	// step count to setSteps.
    	Games.Achievements.increment(google_client, achievement_id, steps);
    }
    
    public void SetAchievementProgress(String achievement_id, int steps)
    {
    	MabLog.msg("SIFGooglePlay: Set achievement progress");
    	MabLog.msg(achievement_id);
    	Games.Achievements.setSteps(google_client, achievement_id, steps);
    }
    
    public void ResetAchievements()
    {
    	// The token fetch and the HTTP request both run on the calling thread, and any failure,
    	// a response other than 200 included, ends in the log only.
    	try
    	{
    		// With the single default scope the string is "oauth2:" followed by that scope. More
    		// scopes would be joined with single spaces.
    		String scopes = "oauth2:" + TextUtils.join( " ", this.scopes );
    		// getToken blocks on network I/O, so this method must run off the main thread.
    		String token = GoogleAuthUtil.getToken(MabActivity.getInstance().getApplicationContext(), Plus.AccountApi.getAccountName(google_client), scopes );
    		URL url = new URL("https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + token );
    		HttpURLConnection connection = (HttpURLConnection) url.openConnection(); 
    		connection.setRequestMethod("POST");
    		connection.connect();
    		
    		int code = connection.getResponseCode();
    		connection.disconnect();
    		
    		MabLog.msg( code == HttpURLConnection.HTTP_OK ? "Reset achievements done." : "Failed to reset: " + code );
    	}
    	catch( Exception ex )
    	{
    		MabLog.msg( "Failed to reset: " + ex.getMessage() );
    	}
    }
    
    public void SubmitEvent(String event_id, int count)
    {
    	MabLog.msg( "SIFGooglePlay: Submit event (" + event_id + ") +" + count );
    	Games.Events.increment( google_client, event_id, count );
    }
    
    @Override
    public void onQuestCompleted(Quest quest)
    {
    	// Claims the current milestone, then decodes its reward bytes as UTF-8 and passes the text
    	// to native code on the render thread.
    	Milestone milestone = quest.getCurrentMilestone();
    	Games.Quests.claim(google_client, quest.getQuestId(), milestone.getMilestoneId());
    	
    	final String reward = new String(milestone.getCompletionRewardData(), Charset.forName("UTF-8"));
    	MabLog.msg( "SIFGooglePlay: Quest completed!\n" + reward );
    	
    	MabActivity.getInstance().runOnRenderThread( new Runnable()
    	{
    		public void run()
    		{
    			OnQuestCompleted( object, reward );
    		}
    	} );
    }
    
    public void DisplayLeaderboards()
    {
       	// Request code 0 matches no branch in onActivityResult, so the results of these screens
       	// are only logged.
       	activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(google_client), 0);
    }
    
    public void DisplayLeaderboard(String leaderboard)
    {
       	activity.startActivityForResult( Games.Leaderboards.getLeaderboardIntent(google_client, leaderboard), 0);
    }
    
    public void DisplayAchievements()
    {
    	activity.startActivityForResult(Games.Achievements.getAchievementsIntent(google_client), 0);
    }
    
    public void DisplayQuests()
    {
    	// SELECT_ALL_QUESTS lists quests in every state.
    	Intent intent = Games.Quests.getQuestsIntent(google_client, Quests.SELECT_ALL_QUESTS);
    	activity.startActivityForResult( intent, 0 );
    }
        
    public boolean LoadState( int key )
    {    
    		// Opens the fixed snapshot name "save_name" and creates it when missing. key is only
    		// logged, and the load result reaches native code with key 0. Returns false without
    		// making a request while an earlier snapshot is still held, that is, until SaveState
    		// commits it.
    		if( snapshot == null )
    		{
    			MabLog.msg( "CLOUDSAVE: Loading state:" + key );
    			// The open runs asynchronously, and LoadRequest processes the result and stores
    			// the snapshot in this.snapshot.
    			Games.Snapshots.open( google_client, "save_name", true).setResultCallback(new LoadRequest( this, activity ));
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    }
    
    public void SaveState( int key, byte[] data )
    {    	
    	MabLog.msg( "CLOUDSAVE: Saving state:" + key );
    	// Requires the snapshot held from LoadState; without one, data is dropped and only a log
    	// line is written.
    	if( snapshot != null && snapshot.getSnapshotContents() != null )
    	{
    		MabLog.msg( "CLOUDSAVE: Snapshot returned. Saving" );
    		// This local shadows the field, and both refer to the same held snapshot.
    		Snapshot snapshot = this.snapshot;

    		snapshot.getSnapshotContents().writeBytes(data);
    		
    		SnapshotMetadataChange metadata = new SnapshotMetadataChange.Builder()
    			.setDescription( "AX Save" )
    			.build();
    		
    		// await() blocks the calling thread until the commit finishes, so SaveState must not
    		// be called on the main thread.
    		Snapshots.CommitSnapshotResult update_result = Games.Snapshots.commitAndClose( google_client, snapshot, metadata ).await();
    		if( !update_result.getStatus().isSuccess() )
    		{
    			// Failed to write
    			MabLog.msg( "CLOUDSAVE: Saving was not successful");
    		}
    		// The field is cleared whether or not the commit succeeded, so the next LoadState
    		// opens the snapshot afresh.
    		this.snapshot = null;
    	}
    	else
    	{
    		// Failed to open
    		MabLog.msg( "CLOUDSAVE: Save was not open." );
    	}
    }
    
    public Snapshot ProcessSnapshotOpenResult( Snapshots.OpenSnapshotResult result, int retryCount )
    {
    	// retryCount counts call levels. The first call turns 0 into 1, and a 4004 result recurses
    	// with 1 and then 2. So at most three 4004 rounds each call resolveConflict before null is
    	// returned.
    	retryCount++;
    	Snapshot mResolvedSnapshot = null;
    	int status = result.getStatus().getStatusCode();
    	// Only statuses 0 and 4002 return result.getSnapshot() directly. Any status other than these and
    	// 4004 returns null.
    	if( status == GamesStatusCodes.STATUS_OK )
    	{
    		MabLog.msg( "CLOUDSAVE: Status ok!" );
    		// ok
    		mResolvedSnapshot = result.getSnapshot();
    	}
    	else if( status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE )
    	{
    		MabLog.msg( "CLOUDSAVE: Snapshot unavailable!" );
    		mResolvedSnapshot = result.getSnapshot();
    	}
    	else if( status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT )
    	{
    		MabLog.msg( "CLOUDSAVE: ProcessSnapshot Conflict was not resolved automatically. Attempting reo resolve" );
    	    // unable to resolve automatically, attempt to resolve with the conflicting snapshot
    	    Snapshot snapshot = result.getSnapshot();
    	    // await() blocks, so this method needs a thread that may block. LoadRequest calls it
    	    // from the render thread.
    	    Snapshots.OpenSnapshotResult result2 =
    	            Games.Snapshots.resolveConflict(google_client, result.getConflictId(), snapshot)
    	            .await();
    	    // now, either we recursively try resolving again, or we give up if we
    	    // have tried too many times already:
    	    if (retryCount < 3)
    	    {
    	        // try again!
    	        mResolvedSnapshot = ProcessSnapshotOpenResult(result2, retryCount);
    	    }
    	    else
    	    {
    	    	MabLog.msg( "CLOUDSAVE: Conflict was not resolved");
    	    	MabLog.msg( "CLOUDSAVE: Failed?" );
    	    }
    	}
    	else
    	{
    		MabLog.msg( "CLOUDSAVE: Failed?" );
    	}
    	
    	// A null return leaves this.snapshot unset in LoadRequest, so a later LoadState can try
    	// again.
    	return mResolvedSnapshot;
    }
    
    public void ResolveState( int key, String id, byte[] data )
    {
    }
    
    public void onStateConflict(final int state_key, final String version, final byte[] local_data, final byte[] server_data)
    {
    	// Forwards all four values unchanged to native code on the render thread.
    	MabActivity.getInstance().runOnRenderThread( new Runnable()
    	{
    		public void run()
    		{
    			OnStateConflicted( object, state_key, version, local_data, server_data );
    		}
    	} );
    }
    
    public void onStateLoaded(final int status_code, final int state_key, final byte[] data)
    {
    	// LoadRequest calls this with key 0, and the native call is posted to the render thread.
    	MabActivity.getInstance().runOnRenderThread( new Runnable()
    	{
    		public void run()
    		{
    			OnStateLoaded( object, status_code, state_key, data );
    		}
    	} );
    }
    
    /* 
     * MabActivity stuff
     */
        
    public void onStart()
    {  
    	MabLog.msg( "SIFGooglePlay: onStart" );
		
    	// A login still pending from Connect uses up one onStart: the flag is cleared and no
    	// connect is made. Otherwise a background connect starts, and Connect returns early when
    	// already connecting or connected.
    	if( attempting_login )
		{
			MabLog.msg( "SIFGooglePlay: Login was true, bailing" );
			attempting_login = false;
		}
		else
		{
			Connect( true );
		}
    }
  
    public void onStop()
    {
		MabLog.msg( "SIFGooglePlay: onStop" );		
		// Disconnect does nothing when already disconnected.
		Disconnect();
    }
    
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {    
    	String msg = "SIFGooglePlay: onActivityResult - requestCode=" + Integer.toString( requestCode ) + " resultCode=" + Integer.toString( resultCode );
    	MabLog.msg( msg );

    	if( requestCode == RESOLVE_ERROR_REQUEST_CODE )
    	{
    		// On RESULT_OK the connect is retried with the same client. On a cancel the mode
    		// resets to foreground and OnLogin(false) is reported.
    		if( resultCode == Activity.RESULT_OK )
    		{
    			ConnectClients();
    		}
    		else if( resultCode == Activity.RESULT_CANCELED )
    		{
    			login_background = false;
    			DisconnectClients();
    		}
    	}
    	else if( requestCode == RESOLVE_TOKEN_ERROR_REQUEST_CODE )
    	{
    		if( resultCode == Activity.RESULT_OK )
    		{
    			// This goes through the back-off, so the new fetch waits for the current delay.
    			RefreshToken();
    		}
    	}
    	else if( requestCode == RESOLVE_GOOGLE_PLAY_REQUEST_CODE )
    	{
    		// login_background here is the value stored by the last Connect that reached the state
    		// check. A foreground Connect that failed the version check returned before storing
    		// it.
    		if( resultCode == Activity.RESULT_OK )
    		{
    			// try and connect again.
    			Connect( login_background );
    		}
    		else if( resultCode == Activity.RESULT_CANCELED )
    		{
    			login_background = false;
    			DisconnectClients();
    		}
    	}
    }
    
    /*
	 * Connection failure handling
	 */

	@Override
	public void onConnectionFailed(ConnectionResult connection_result)
	{
		MabLog.msg( "SIFGooglePlay: onConnectionFailed TOMMM" );
		
		MabLog.msg( "Error connecting: " + connection_result.getErrorCode() );

		// Resolution is tried only for a foreground connect, and the resolution activity reports
		// back through onActivityResult with RESOLVE_ERROR_REQUEST_CODE.
		if( connection_result.hasResolution() && !login_background )
		{	
			MabLog.msg( "SIFGooglePlay: onConnectionFailed - trying resolution" );
			try
			{
				connection_result.startResolutionForResult( activity, RESOLVE_ERROR_REQUEST_CODE );
			}
			catch( IntentSender.SendIntentException ex )
			{
				MabLog.msg( "SIFGooglePlay: onConnectionFailed - ConnectClients" );
				
				// If the resolution intent cannot be sent, the connect is retried at once while
				// the state is still connecting.
				ConnectClients();
			}
		}
		else
		{
			MabLog.msg( "SIFGooglePlay: onConnectionFailed - Disconnect" );
			
        	Dialog dialog = GooglePlayServicesUtil.getErrorDialog( connection_result.getErrorCode(), activity, REQUEST_RESOLVE_ERROR );
			if( dialog == null )
			{
	            AlertDialog.Builder builder = new AlertDialog.Builder( activity );
	            builder.setMessage("Google Play - Unknown Error")
	                   .setNeutralButton( android.R.string.ok, null );
	            dialog = builder.create();		
			}
			// A background login fails quietly, as Connect shows no services dialog for it.
			if( !login_background )
				dialog.show();
            
			// Disconnect moves the state to disconnected and reports OnLogin(false) when the state
			// was connecting or connected.
			Disconnect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		MabLog.msg( "SIFGooglePlay: onConnected" );
		
		connected_clients |= current_client;
		current_client = 0;
				
		MabLog.msg( "SIFGooglePlay: Connected" );
		// From here on Connect returns true, and onStop's Disconnect will report OnLogin(false).
		connect_state = STATE_CONNECTED;
		
		if( object != 0 )
        {
	    	MabActivity.getInstance().runOnRenderThread( new Runnable()
	    	{
	    		public void run()
	    		{
	    			OnLogin( object, true );
	    		}
	    	} );
        }
		
		// Registering this object as the listener makes onQuestCompleted fire while the client is
		// connected.
		Games.Quests.registerQuestUpdateListener(google_client, this);
		
		// Clearing the flag lets the next onStart start a background connect.
		attempting_login = false;
	}

	public void onDisconnected()
	{
		MabLog.msg( "SIFGooglePlay: onDisconnected" );
		
		// The check keeps a second OnLogin(false) from being sent when DisconnectClients has
		// already run.
		if( connect_state != STATE_DISCONNECTED )
			DisconnectClients();
	}
    
    /*
     * dialog stuff
     */

	@Override
	public void onCancel(DialogInterface dialog)
	{		
		// if the error dialog is cancelled by the player then cancel the signin
		MabActivity.getInstance().runOnRenderThread( new Runnable()
    	{
    		// connect_state is not changed here. In the Connect path the dialog appears before the
    		// state was ever set to connecting.
    		public void run()
    		{
    			OnLogin( object, false );
    		}
    	} );
	}
	
	/*
	 * friends listing and handling stuff
	 */
	
	public void GetFriendsList()
	{		
		// Starts paging through visible people with a null page token. One FriendsAccumulator
		// gathers every page and calls OnFirendListRecievedComplete after the last one.
		Plus.PeopleApi.loadVisible( google_client, null ).setResultCallback( new FriendsAccumulator( this, google_client ) );
	}
	
	
	public void OnFirendListRecievedComplete( String[] ids, String[] names, String[] images )
	{
		// ids stays null when no page held any person, and in that case nothing is sent to native
		// code.
		if( ids != null )
		{
			MabLog.msg("SIFGooglePlay: OnFriendsListRecieved: found " + ids.length + " freinds" );
			
			if( object != 0 )
	        {
		    	MabActivity.getInstance().runOnRenderThread( new Runnable()
		    	{
		    		// The arrays are stored in fields through init, which returns the Runnable, so
		    		// the values are bound within one expression.
		    		String ids[];
		    		String names[];
		    		String image_urls[];
		    		
		    		public void run()
		    		{
		    			OnFriendsListRecieved( object, ids, names, image_urls );
		    		}
	    		
		    		public Runnable init(String ids[], String names[], String image_urls[])
		    		{
		    			this.ids = ids;
		    			this.names = names;
		    			this.image_urls = image_urls;
		    			return this;
		    		}    		
		    	}.init(ids, names, images) );
	        }
		}
	}
	
	public void SendAppRequest( String friend_id, String message )
	{		
		// An app request is a share whose content link is the store listing for this app's package
		// name.
		String url = "https://market.android.com/details?id=" + activity.getApplicationContext().getPackageName();
		
		Share( friend_id, message, url );
	}
	
	public Person FindPerson( String friend_id )
	{
		return null;
	}
	
	public void Share( String friend_id, String message, String url )
	{
		MabLog.msg( "SIFGooglePlay: Share id: " + friend_id + " message: " + message + " url:" + url );
		
		// Loads just the one person by id, and ShareRequest builds and starts the share screen
		// when the load returns.
		Plus.PeopleApi.load( google_client, new String[] {friend_id} )
			.setResultCallback( new ShareRequest( this, activity, message, url, google_client ) );
	}
	
	private class FriendsAccumulator implements ResultCallback<People.LoadPeopleResult>
	{
		/**
		 * These fields accumulate across pages. The same instance is passed as the callback for
		 * each next page, so they keep growing until the last page.
		 */
		String[]	ids = null;
		String[]	names = null;
		String[]	image_urls = null;
		
		SIFGooglePlay play = null;
		GoogleApiClient google_client = null;
		
		public FriendsAccumulator( SIFGooglePlay play, GoogleApiClient google_client )
		{
			this.play = play;
			this.google_client = google_client;
		}
		
		private String[] combine( String[] a, String[] b )
		{
			// A null a means there was no earlier page, so b is returned as is without copying.
			// For an a of 3 and a b of 2 the result has 5 entries, with a's first.
			if( a == null )
				return b;
			
			String[] ret = new String[a.length + b.length];
			
			int j = 0;
			for( int i=0; i<a.length; i++ )
				ret[j++] = a[i];
			
			for( int i=0; i<b.length; i++ )
				ret[j++] = b[i];
			
			return ret;
		}
		
	    @Override
	    public void onResult(People.LoadPeopleResult result)
	    {
	    	// Only a SUCCESS status continues. On an error status the paging stops and native code
	    	// receives no list.
	    	if( result.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS )
			{
				PersonBuffer peopleData = result.getPersonBuffer();
				
				try
				{
					int person_count = peopleData.getCount();
					Person me = Plus.PeopleApi.getCurrentPerson( google_client );
					
					if( person_count > 0 )
					{					
						// When me is non-null it fills slot 0 of the first page gathered, so it
						// stands once at the head of the list, and this page's people follow it.
						int first = ( me != null && this.ids == null ) ? 1 : 0;
						String[] ids = new String[first + person_count];
						String[] names = new String[first + person_count];
						String[] image_urls = new String[first + person_count];
						
						if( first == 1 )
						{
							ids[0] = me.getId();
							if( me.hasDisplayName() )
								names[0] = me.getDisplayName();
							image_urls[0] = me.getImage().getUrl();
						}
						
						for( int i=0; i<person_count; i++ )
						{
							Person p = peopleData.get( i );
							ids[first + i] = p.getId();
							// Where hasDisplayName() is false the name stays null, keeping the three arrays
							// aligned by index.
							if( p.hasDisplayName() )
								names[first + i] = p.getDisplayName();
							image_urls[first + i] = p.getImage().getUrl();
						}
						
						// Each page is appended to what earlier pages gathered.
						this.ids = combine( this.ids, ids );
						this.names = combine( this.names, names );
						this.image_urls = combine( this.image_urls, image_urls );
					}
				}
				finally
				{
					// Runs in finally so release() is called even when reading a person throws.
					peopleData.release();
				}
				
				// The page token is checked even when this page held no people, so an empty page
				// does not end the paging early. On the last page the accumulated fields are
				// passed, since the locals of the same names are scoped to the block above.
				if( result.getNextPageToken() != null )
				{
					// request the next page
					Plus.PeopleApi
						.loadVisible( google_client, result.getNextPageToken() )
						.setResultCallback( this );
				}
				else
				{
					// no more results
					play.OnFirendListRecievedComplete( ids, names, image_urls );
				}
			}
			else
			{
				// Error
				MabLog.msg("Error requesting visible circles: " + result.getStatus());
			}
	    }
	}
	
	private class LoadRequest implements ResultCallback<Snapshots.OpenSnapshotResult>
	{
		SIFGooglePlay play = null;
		MabActivity activity = null;
		/**
		 * Holds the bytes read by the load; it stays null when the read fails.
		 */
		private byte[] save_data;
		
		public LoadRequest( SIFGooglePlay play, MabActivity activity )
		{
			MabLog.msg( "CLOUDSAVE: LoadRequest allocated!" );
			this.play = play;
			this.activity = activity;
		}
		
		@Override
		public void onResult( final Snapshots.OpenSnapshotResult result )
		{
			// All result processing, including the blocking conflict resolution, runs on the
			// render thread rather than on the thread that delivered the result.
			MabActivity.getInstance().runOnRenderThread( new Runnable()
			{
				// play is bound through init below, while ProcessSnapshotOpenResult is called on
				// the enclosing instance.
				SIFGooglePlay play;
				
				public void run()
				{
					Snapshot snapshot = ProcessSnapshotOpenResult( result, 0 );
					if( snapshot != null && snapshot.getSnapshotContents() != null )
					{
						// This checks the status of the first result, not the one that produced
						// snapshot. A 4004 conflict gets here only once resolved, and loads as 0
						// does. A snapshot reached through the 4002 branch is kept for SaveState
						// without any load callback.
						int status = result.getStatus().getStatusCode();
						if( status == GamesStatusCodes.STATUS_OK || status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT )
						{
							try
							{
								save_data = snapshot.getSnapshotContents().readFully();
								status = GamesStatusCodes.STATUS_OK;
							}
							catch( IOException ex )
							{
								// Reported as 4002, contents unavailable, with no data.
								MabLog.msg("Error while reading Snapshot.");
								status = GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE;
							}
									
							play.onStateLoaded( status, 0, save_data );
						}
						// The snapshot is stored whenever one with contents came back, whatever
						// the load status, so SaveState can write to it.
						this.play.snapshot = snapshot; 
					}
				}

	    		public Runnable init( SIFGooglePlay play )
	    		{
	    			this.play = play;
	    			return this;
	    		}
	    	}.init( play ) );
		}
	}
	
	private class ShareRequest implements ResultCallback<People.LoadPeopleResult>
	{
		SIFGooglePlay play;
		MabActivity activity;
		String message;
		String url;
		GoogleApiClient google_client = null;
		
		/**
		 * Filled from the loaded people and passed as the share recipients.
		 */
		ArrayList<Person> person_list = new ArrayList<Person>();
		String user_id;
		
		public ShareRequest( SIFGooglePlay play, MabActivity activity, String message, String url, GoogleApiClient google_client )
		{
			this.play = play;
			this.activity = activity;
			this.message = message;
			this.url = url;
			this.google_client = google_client;
		}
		
		@Override
		public void onResult( People.LoadPeopleResult result )
		{
			if( result.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS )
			{
				PersonBuffer peopleData = result.getPersonBuffer();

				try
				{
					int person_count = peopleData.getCount();
					for( int i=0; i<person_count; i++ )
					{
						person_list.add( peopleData.get( i ) );
						MabLog.msg( "Display name: " + peopleData.get( i ).getDisplayName() );
					}
						
					PlusShare.Builder shareIntent = new PlusShare.Builder( this.activity );
					shareIntent.setType( "text/plain" );
					shareIntent.setText( this.message );
					if( this.url != null )
						shareIntent.setContentUrl( Uri.parse( this.url ) );
					
					// The signed-in user is passed as the sharing person together with the
					// recipients.
					Person me = Plus.PeopleApi.getCurrentPerson( this.google_client );
									
					shareIntent.setRecipients( me, this.person_list );
					
					Intent intent = shareIntent.getIntent();
					// Request code 0 means the share result is only logged by onActivityResult.
					activity.startActivityForResult( intent, 0 );
					MabLog.msg( "SIFGooglePlay: Message: \"" + this.message + "\" Shared" );
				}
				finally
				{
					peopleData.release();
				}
			}
			else
			{
				// Error
				MabLog.msg( "Error requesting visible circles: " + result.getStatus());
			}
		}
	}
	
	/**
	 * Fetches an OAuth token off the main thread. A success goes to OnTokenRefreshed. Only an
	 * IOException marks the failure for retry, and onPostExecute then schedules RefreshToken with
	 * back-off. Every other failure ends the attempt with a log line.
	 */
	private class TokenRefresher extends AsyncTask<Void, Void, String>
	{
		SIFGooglePlay play;
		boolean retry;
		
		public TokenRefresher( SIFGooglePlay play )
		{
			this.play = play;
			this.retry = false;
		}
		
		@Override
		protected String doInBackground( Void... params )
		{
			try
			{
				Bundle appActivities = new Bundle();
				// suppressProgressScreen is passed to getToken in the extras bundle.
				appActivities.putBoolean( "suppressProgressScreen", true );
				
				
				return GoogleAuthUtil.getToken(
						activity,
						Plus.AccountApi.getAccountName( google_client ),
						"oauth2:" + TextUtils.join( " ", scopes ),
						appActivities );
			}
		    catch( UserRecoverableNotifiedException userRecoverableException )
		    {
		    	// the user is notified through a system notification and
		    	// completes the sign-in flow from there
		    	MabLog.msg( userRecoverableException.toString() );
		    }
		    catch( UserRecoverableAuthException e )
		    {
		    	// Starts the consent screen. Its result returns to onActivityResult with
		    	// RESOLVE_TOKEN_ERROR_REQUEST_CODE, which calls RefreshToken on RESULT_OK.
		    	MabActivity.getInstance().startActivityForResult( e.getIntent(), RESOLVE_TOKEN_ERROR_REQUEST_CODE );
		    	MabLog.msg( e.toString() );
		    }
		    catch( GoogleAuthException e )
		    {
		    	MabLog.msg( e.toString() );
		    }
		    catch( IOException e )
		    {
		    	MabLog.msg( e.toString() );
		    	// Only this branch sets retry, so only I/O failures lead to another scheduled
		    	// attempt.
		    	retry = true;
		    }
			catch( IllegalStateException e )
			{
				MabLog.msg( e.toString() );
			}
			
			return null;
		}
		
	    @Override
	    protected void onPostExecute( final String access_token )
	    {
			// onPostExecute runs on the main thread, and the result is handed to the render thread
			// before any native call.
			MabActivity.getInstance().runOnRenderThread( new Runnable()
	    	{
	    		public void run()
	    		{
	    			if( access_token != null )
	    			{
	    				play.OnTokenRefreshed( access_token );
	    			}
	    			else if( retry && object != 0 )
	    			{
	    				// The object check stops the retry loop once Destroy has zeroed the
	    				// handle.
	    				play.RefreshToken();
	    			}
	    		}
	    	} );
	    }

	}
	
	/**
	 * Implemented in native code; every call site passes the object field as the first argument.
	 */
	private native void OnToken( long play, String token );
	private native void OnLogin( long play, boolean login );
	private native void OnFriendsListRecieved( long play, String[] ids, String[] names, String[] image_urls );
	private native void OnQuestCompleted( long play, String event_json );
	private native void OnStateLoaded( long play, int status_code, int key, byte[] data );
	private native void OnStateConflicted( long play, int key, String id, byte[] local_data, byte[] server_data );
}
