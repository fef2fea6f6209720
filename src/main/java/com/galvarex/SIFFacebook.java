/*
 * Connects the Facebook Android SDK to a native layer: the hosting activity forwards its lifecycle
 * events into a UiLifecycleHelper, and public methods start login, permission requests, Graph API
 * calls and share or invite dialogs. Dialog and request work is mostly posted to a main-looper
 * Handler or the activity's UI thread. Results go back by handing a Runnable to
 * MabActivity.getInstance().runOnRenderThread, which calls one of the native methods declared at
 * the end. No Session is stored; every method reads the process-wide active session, and several
 * of them dereference it directly, so they expect a session to have been set up, for example by
 * Authenticate. Native dialog results arrive only through onActivityResult, so the activity must
 * forward that call along with the lifecycle calls.
 */
package com.galvarex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LikeView;
import com.facebook.widget.WebDialog;
import com.galvarex.MabUI.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SIFFacebook
{
    /**
     * The single publish permission that AddPublishPermissions asks for, and that
     * HasPublishPermissions and onActivityResult look for in the granted list.
     */
    private static final String  PERMISSIONS                 = "publish_stream";

    /**
     * Request code attached to the publish-permission request so onActivityResult can tell that
     * result apart from other activity results.
     */
    private static final int     PERMISSION_REQUEST_CODE     = 12321;
    /**
     * One above the publish code, so 12322; it tags the user_friends read-permission request made
     * by AddUserFriendsPermission.
     */
    private static final int     PERMISSION_FRIENDS_REQUEST_CODE     = PERMISSION_REQUEST_CODE + 1;

    private long                 thiz;
    /**
     * Set by ShowLikeButton to whatever the inflate call returns; HideLikeButton does not read it
     * and clears the content layout instead.
     */
    private ViewGroup 			 like_button_viewgroup = null;

    private Activity             activity                    = null;
    /**
     * Created in onCreate; every lifecycle forwarder and both dialog-tracking calls dereference
     * it, so onCreate must have run first, which the constructor guarantees.
     */
    private UiLifecycleHelper    helper                      = null;
    /**
     * Only logs session transitions; the helper calls it, while Authenticate passes its own
     * callback for the login result.
     */
    private Session.StatusCallback     statusCallback  = new SessionStatusCallback();
    /**
     * Bound to the main looper, so Runnables posted here run on the UI thread whatever thread the
     * native side calls from.
     */
    private Handler              handler;

    /**
     * Handed to helper.onActivityResult so that results from native share and story dialogs reach
     * DialogCallback.
     */
    private FacebookDialog.Callback dialogCallback = new DialogCallback();

    /**
     * onCreate runs before the handler exists, so nothing that onCreate triggers may post to
     * handler.
     */
    public SIFFacebook(Activity a_activity, Bundle savedInstanceState)
    {
        onCreate(a_activity, savedInstanceState);

        handler = new Handler(Looper.getMainLooper());

    }

    /**
     * Calling this again with another activity replaces both the activity and the helper, so later
     * dialogs and permission requests use the new activity.
     */
    public void onCreate(Activity a_activity, Bundle savedInstanceState) {
        MabLog.msg("SIFAndroidFacebook::onCreate()");
        
        this.activity = a_activity;
        helper = new UiLifecycleHelper(a_activity, statusCallback);
        helper.onCreate(savedInstanceState);
    }

    /**
     * This and the following forwarders pass each activity event straight to the helper, which
     * keeps the active session and any pending dialog calls in step with the activity across
     * pause, stop and recreation.
     */
    public void onSaveInstanceState(Bundle outState) {
        helper.onSaveInstanceState(outState);
    }


    public void onResume() {
        helper.onResume();
    }

    public void onPause() {
        helper.onPause();
    }

    public void onStop() {
        helper.onStop();
    }
    
    public void onDestroy() {
        helper.onDestroy();
    }

    /**
     * The helper processes the result first and may fire dialogCallback. After that, the two
     * permission request codes are routed to the same native callback, so the native side cannot
     * tell which permission the result belongs to.
     */
    public void onActivityResult(int a_request_code, int a_result_code, Intent data)
    {
        MabLog.msg("SIFAndroidFacebook::onActivityResult(), requestCode: " + a_request_code + ", resultCode: " + a_result_code);

        Session session = Session.getActiveSession();
        
        MabLog.msg("Session: " + session);
    
        // This runs before the request-code checks, so the session has processed the returned
        // result before its permission list is read below.
        helper.onActivityResult(a_request_code, a_result_code, data, dialogCallback);

        if (a_request_code == PERMISSION_REQUEST_CODE)
        {
            MabLog.msg("Permissions Request Callback");

            // When the session is not open after the publish request, no native callback fires at
            // all for this request.
            if (session.isOpened() )
            {
                List<String> permissions = session.getPermissions();

                // true only when the granted list contains the publish permission; if the user
                // declines, the list lacks it and false is reported.
                final boolean success = permissions.contains(PERMISSIONS);

                MabActivity.getInstance().runOnRenderThread( new Runnable() {
                    public void run() {
                        nativeOnFacebookPermissionsGranted(success);
                    }
                });
            }
        }
        else if(a_request_code == PERMISSION_FRIENDS_REQUEST_CODE)
        {
        	// Reported whatever the result code, so a cancelled dialog still yields a callback,
        	// false unless the permission was already granted.
        	final boolean success = HasUserFriendsPermission();
        	MabActivity.getInstance().runOnRenderThread( new Runnable() {
                public void run() {
                    nativeOnFacebookPermissionsGranted(success);
                }
            });
        }
    }

    /**
     * Asks for public_profile and user_friends. An already open session is reported at once, on
     * the calling thread rather than the render thread. Otherwise the SDK opens the active
     * session, showing login UI only when show_ui is true.
     */
    public void Authenticate( final boolean show_ui ) {
        List<String> permissions = new ArrayList<String>();
        permissions.add("public_profile");
        permissions.add("user_friends");
        
        MabLog.msg("SIFAndroidFacebook::Authenticate: show_ui: " + show_ui);
        
        Session session = Session.getActiveSession();
        
        if( session != null && session.isOpened() == true ) {
            nativeOnFacebookLogIn(true);
        } else {
            if(Session.openActiveSession(activity, show_ui, permissions, new Session.StatusCallback() {
                @Override
                public void call(final Session session, SessionState state, Exception exception) {
                    // OPENING is an intermediate state; skipping it means only settled states such
                    // as OPENED, CLOSED_LOGIN_FAILED or CLOSED are reported.
                    if( state == SessionState.OPENING ) return;
                    
                    MabLog.msg("SIFAndroidFacebook::Authenticate:" + session + " state: " + state + " success: " + session.isOpened());
                    
                    // Once the session has settled, the callback unregisters itself, so a later
                    // close, for example from Logout, does not send a second login report.
                    if( exception != null || session.isOpened() || session.isClosed() )
                    {
                        session.removeCallback(this);
                    }
                    
                    // Every non-OPENING state that reaches this line is reported, and the native
                    // side gets the current isOpened value rather than the state itself.
                    MabActivity.getInstance().runOnRenderThread( new Runnable() {
                        public void run() {
                            nativeOnFacebookLogIn(session.isOpened());
                        }
                    });
                }
            }) == null ) {
                // A null return means no session could be opened, for example with show_ui false
                // and no cached token, so failure is reported straight away.
                nativeOnFacebookLogIn(false);
            }
        }
    }

    /**
     * Reads the live open flag of the active session on each call; nothing is cached in this
     * class.
     */
    public boolean IsAuthenticated() {
        boolean session_open = Session.getActiveSession().isOpened();
        MabLog.msg("SIFAndroidFacebook IsSessionOpen: " + session_open);

        return session_open;
    }

    /**
     * Does nothing unless an open session exists. A successful /me response is ignored; only an
     * error response is acted on.
     */
    public void ValidateAuthentication() {
        Session session = Session.getActiveSession();
        if( session != null && session.isOpened() ) {
            Request.newMeRequest(session, new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser user, Response response) {
                    // A token that the service no longer accepts leads to a logout followed by an
                    // interactive login, as in ValidateAuthenticationTask.
                    if( response.getError() != null ) {
                        Logout();
                        Authenticate(true);
                    }
                }

            }).executeAsync();
        }
    }

    /**
     * Closing and clearing the cached token means a later Authenticate(false) has no token to
     * reopen silently and reports false.
     */
    public void Logout() {
        Session session = Session.getActiveSession();

        MabLog.msg("SIFAndroidFacebook Logout");
        session.closeAndClearTokenInformation();
    }

    /**
     * The request is built on the UI thread through handler. ids and names are filled in parallel,
     * so index i of one array matches index i of the other; an empty friend list sends two
     * zero-length arrays, and a null list, as on a failed request, sends no callback.
     */
    public void GetFriendsList () {
        handler.post( new Runnable() {
            public void run() {
                Session session = Session.getActiveSession();

                Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
                    @Override
                    public void onCompleted(List<GraphUser> users,
                            Response response) {

                        if( users != null ) {
                            String [] friend_ids = new String [users.size()];
                            String [] friend_names = new String [users.size()];

                            int index = 0;
                            for(GraphUser u : users) {
                                friend_ids[index] = u.getId();
                                friend_names[index] = u.getName();
                                index++;
                            }

                            // The arrays are not final, so instead of capturing locals this
                            // anonymous Runnable stores them through init, which returns this so
                            // the setup fits in one expression.
                            MabActivity.getInstance().runOnRenderThread( new Runnable() {
                                private String [] friend_ids;
                                private String [] friend_names;

                                public Runnable init( String[] a_friend_ids, String[] a_friend_names ) {
                                    friend_ids = a_friend_ids;
                                    friend_names = a_friend_names;
                                    return this;
                                }

                                public void run() {
                                    nativeOnFacebookFriendsListRecieved(friend_ids, friend_names);
                                }
                            }.init(friend_ids, friend_names));
                        }
                    }
                    
                }).executeAsync();
            }
        });
    }

    /**
     * The token is read from the active session when the response arrives, not when the request
     * was made. A null user or any exception means no native callback; exceptions are only logged.
     */
    public void GetUserDetail () {
        handler.post( new Runnable() {
            public void run() {
                Session session = Session.getActiveSession();

                Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        Session session = Session.getActiveSession();

                        try {
                            MabLog.msg("SIFAndroidFacebook User Details Recieved " + user);

                            if( user != null ) {
                                final String user_id = user.getId();
                                final String auth_token = session.getAccessToken();

                                MabActivity.getInstance().runOnRenderThread( new Runnable() {
                                    public void run() {
                                        nativeOnFacebookUserDetailRecieved(user_id, auth_token);
                                    }
                                });
                            }
                        } catch( Exception e ) {
                            MabLog.msg("SIFAndroidFacebook Fail to get user details");
                            e.printStackTrace();
                        }
                    }
                    
                }).executeAsync();

            }
        });

    }

    /**
     * The caller's bundle goes unchanged to the requests dialog. The listener counts the recipient
     * ids under "to": three chosen friends give 3, while a cancel or an error with no values gives
     * 0.
     */
    public void SendPlayAppRequest ( final Bundle params ) {
        handler.post( new Runnable() {
            public void run() {

                WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity,
                        Session.getActiveSession(),
                        params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            public void onComplete(Bundle values, FacebookException error) {
                                MabLog.msg("SIFAndroidFacebook Completed sending play app request");

                                int request_sent = 0;

                                if( values != null && values.containsKey("to") )
                                {
                                    String [] receivers = values.getStringArray("to");
                                    request_sent = receivers.length;
                                }

                                final int num_sent = request_sent;

                                MabActivity.getInstance().runOnRenderThread( new Runnable() {
                                    public void run() {
                                        nativeOnFacebookInviteComplete(num_sent);
                                    }
                                });
                            }

                        })
                        .build();
                // Fullscreen flags are set on the dialog's window before show so the dialog opens
                // fullscreen.
                requestsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                requestsDialog.show();
            }
        });
    }

    /**
     * The native share dialog is used when the installed app supports it, and its result arrives
     * later through onActivityResult and DialogCallback. Otherwise the web feed dialog is shown
     * and reports directly. Both paths end in nativeOnFacebookShareComplete.
     */
    public void PostToFeed ( final Bundle params ) {
        handler.post( new Runnable() {
            public void run() {

                // Only the name, caption, description, link and picture keys are read for the
                // native dialog; the web path passes the whole bundle.
                if (FacebookDialog.canPresentShareDialog(activity.getApplicationContext(),
                        FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {

                    // Prioritize the native app over web
                    FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(activity)
                        .setName(params.getString("name"))
                        .setCaption(params.getString("caption"))
                        .setDescription(params.getString("description"))
                        .setLink(params.getString("link"))
                        .setPicture(params.getString("picture"));

                        FacebookDialog dialog = builder.build();

                        // Registering the pending call lets the helper match the returned activity
                        // result to this dialog and invoke dialogCallback.
                        helper.trackPendingDialogCall(dialog.present());

                } else {
                    WebDialog requestsDialog = (new WebDialog.FeedDialogBuilder(activity,
                        Session.getActiveSession(),
                        params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            public void onComplete(Bundle values, FacebookException error) {
                                MabLog.msg("SIFAndroidFacebook Completed post to feed request");

                                boolean post_complete = false;

                                // Only a returned post_id counts as a completed post; a cancel or
                                // error leaves false.
                                if( values != null && values.containsKey("post_id") )
                                {
                                    post_complete = true;
                                }

                                final boolean complete = post_complete;

                                MabActivity.getInstance().runOnRenderThread( new Runnable() {
                                    public void run() {
                                        nativeOnFacebookShareComplete(complete);
                                    }
                                });
                            }
                        })
                        .build();
                        requestsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        requestsDialog.show();
                }
            }
        });
    }

    /**
     * There is no web fallback for story dialogs, so when this is false both story methods do
     * nothing and no share callback fires.
     */
    public boolean CanShareStory() {
        return FacebookDialog.canPresentOpenGraphActionDialog(activity.getApplicationContext(),
            FacebookDialog.OpenGraphActionDialogFeature.OG_ACTION_DIALOG);
    }

    /**
     * The action gets a property named by object_name whose value is the object_url string, and
     * the dialog is built with the action type from "action". The two branches differ only in
     * whether an image attachment is added.
     */
    public void PostStoryToFeed ( final Bundle params ) {

        if (CanShareStory()) {

            handler.post( new Runnable() {
                public void run() {
                    OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
                    String objectName = params.getString("object_name");
                    action.setProperty(objectName, params.getString("object_url"));
                    FacebookDialog dialog;

                    // For the image
                    if (params.containsKey("image")) {
                        // The "image" entry must hold a Bitmap; any other type fails the cast
                        // inside the posted Runnable.
                        Bitmap image = (Bitmap) params.get("image");
                        List<Bitmap> images = new ArrayList<Bitmap>();
                        images.add(image);

                        FacebookDialog.OpenGraphActionDialogBuilder builder = (new FacebookDialog.OpenGraphActionDialogBuilder(activity,
                            action,
                            params.getString("action"),
                            objectName))
                            .setImageAttachmentsForAction(images, true);

                        dialog = builder.build();

                        helper.trackPendingDialogCall(dialog.present());
                    }
                    else
                    {   
                        // Without the image
                        FacebookDialog.OpenGraphActionDialogBuilder builder = (new FacebookDialog.OpenGraphActionDialogBuilder(activity,
                            action,
                            params.getString("action"),
                            objectName));

                        dialog = builder.build();

                        helper.trackPendingDialogCall(dialog.present());
                    }
                }
            });
        }
    }

    /**
     * Unlike PostStoryToFeed, this creates a new Open Graph object of type object_type for posting
     * and sets the object itself as the action property, rather than a URL string. The result
     * arrives through DialogCallback.
     */
    public void PostCustomStoryToFeed ( final Bundle params ) {
        if (CanShareStory()) {

            handler.post( new Runnable() {
                public void run() {
                    OpenGraphObject object = OpenGraphObject.Factory.createForPost(params.getString("object_type"));
                    OpenGraphAction action = OpenGraphAction.Factory.createForPost();
                    String objectName = params.getString("object_name");
                    action.setProperty(objectName, object);
                    FacebookDialog dialog;

                    // For the image
                    if (params.containsKey("image")) {
                        Bitmap image = (Bitmap) params.get("image");
                        List<Bitmap> images = new ArrayList<Bitmap>();
                        images.add(image);

                        FacebookDialog.OpenGraphActionDialogBuilder builder = (new FacebookDialog.OpenGraphActionDialogBuilder(activity,
                            action,
                            params.getString("action"),
                            objectName))
                            .setImageAttachmentsForAction(images, true);

                        dialog = builder.build();

                        helper.trackPendingDialogCall(dialog.present());
                    }
                    else
                    {   
                        // Without the image
                        FacebookDialog.OpenGraphActionDialogBuilder builder = (new FacebookDialog.OpenGraphActionDialogBuilder(activity,
                            action,
                            params.getString("action"),
                            objectName));

                        dialog = builder.build();

                        helper.trackPendingDialogCall(dialog.present());
                    }
                }
            });
        }
    }

    /**
     * Returns the token of the active session at call time; there is no null check on the session.
     */
    public String GetAuthenticationToken() {

        MabLog.msg("SIFAndroidFacebook::GetAuthenticationToken()");

        Session session = Session.getActiveSession();
        return session.getAccessToken();
    }

    /**
     * When there is no active session nothing happens and no callback fires. Otherwise the result
     * returns through onActivityResult under PERMISSION_REQUEST_CODE, with friends as the default
     * audience for published content.
     */
    public void AddPublishPermissions() {
        MabLog.msg("SIFAndroidFacebook::AddPublishPermissions()");

        Session session = Session.getActiveSession();
        if( session != null )
        {
            session.requestNewPublishPermissions( new Session.NewPermissionsRequest (activity, PERMISSIONS)
                                                 .setDefaultAudience( SessionDefaultAudience.FRIENDS )
                                                 .setRequestCode( PERMISSION_REQUEST_CODE ) );
        }
    }

    /**
     * A missing session yields false instead of an exception; otherwise the answer is whether the
     * granted list contains the publish permission.
     */
    public boolean HasPublishPermissions() {
        MabLog.msg("SIFAndroidFacebook::HasPublishPermissions()");

        Session session = Session.getActiveSession();
        List<String> permissions = session == null ? new ArrayList<String>() : session.getPermissions();

        return session == null ? false : permissions.contains(PERMISSIONS);
    }

    /**
     * Posts the score to me/scores as a decimal string, so 1500 becomes "1500". The outcome is
     * only logged; the native side gets no callback.
     */
    public void PublishScore(long _score) {
        final long score = _score;
        MabLog.msg("SIFAndroidFacebook::PublishScore( " + score + " )");

        Bundle payload = new Bundle();
        payload.putString("score", "" + score );
        Request.executeBatchAsync( new Request(Session.getActiveSession(), "me/scores", payload, HttpMethod.POST, new Request.Callback() {
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if( error != null ) {
                    MabLog.msg("SIFAndroidFacebook::PublishScore() failed: " + error.getErrorMessage());
                } else {
                    MabLog.msg("SIFAndroidFacebook::PublishScore() success");
                }
            }
        }));
    }

    /**
     * Same pattern as PublishScore, posting to me/achievements; success or failure is only logged.
     */
    public void PublishAchievement(String _achievement) {
        final String achievement = _achievement;
        MabLog.msg("SIFAndroidFacebook::PublishAchievement( " + achievement + " )");

        Bundle payload = new Bundle();
        payload.putString("achievement", ""+achievement );
        Request.executeBatchAsync( new Request(Session.getActiveSession(), "me/achievements", payload, HttpMethod.POST, new Request.Callback() {
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if( error != null ) {
                    MabLog.msg("SIFAndroidFacebook::PublishAchievement() failed: " + error.getErrorMessage());
                } else {
                    MabLog.msg("SIFAndroidFacebook::PublishAchievement() success");
                }
            }
        }));
    }

    /**
     * POSTs the caller's bundle to the caller's graph path as a single-request batch; the outcome
     * is only logged.
     */
    public void PublishStory(String _graph_path, Bundle _params) {
        final String graph_path = _graph_path;
        final Bundle params = _params;
        MabLog.msg("SIFAndroidFacebook::PublishStory( " + graph_path + ", " + params + " )");

    	Request.executeBatchAsync( new Request(Session.getActiveSession(), graph_path, params, HttpMethod.POST, new Request.Callback() {
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if( error != null ) {
                    MabLog.msg("SIFAndroidFacebook::PublishStory() failed: " + error.getErrorMessage());
                } else {
                    MabLog.msg("SIFAndroidFacebook::PublishStory() success");
                }
            }
        }));
    }

    /**
     * Same request as PublishStory, with different log text.
     */
    public void PublishCustomStory(String _graph_path, Bundle _params) {
        final String graph_path = _graph_path;
        final Bundle params = _params;
        MabLog.msg("SIFAndroidFacebook::PublishCustomStory( " + graph_path + ", " + params + " )");

        Request.executeBatchAsync( new Request(Session.getActiveSession(), graph_path, params, HttpMethod.POST, new Request.Callback() {
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if( error != null ) {
                    MabLog.msg("SIFAndroidFacebook::PublishCustomStory() failed: " + error.getErrorMessage());
                } else {
                    MabLog.msg("SIFAndroidFacebook::PublishCustomStory() success");
                }
            }
        }));
    }

    /**
     * The check and the request both run on the UI thread. If user_friends is already granted, no
     * dialog opens and no callback fires; otherwise onActivityResult reports the outcome under
     * PERMISSION_FRIENDS_REQUEST_CODE.
     */
    public void AddUserFriendsPermission()
    {
    	handler.post( new Runnable() {
    		public void run() {
    			if(!HasUserFriendsPermission())
    	    	{
    	    		Session session = Session.getActiveSession();
    	    		List<String> permissions = new ArrayList<String>();
    	            permissions.add("public_profile");
    	            permissions.add("user_friends");

    	    		session.requestNewReadPermissions(new Session.NewPermissionsRequest(activity, permissions).setRequestCode (PERMISSION_FRIENDS_REQUEST_CODE) );
    	    	}
    		}
    	});
    }
    
    /**
     * Reads the active session directly, so it expects a session to exist; onActivityResult and
     * AddUserFriendsPermission both rely on it.
     */
    public boolean HasUserFriendsPermission()
    {
    	Session session = Session.getActiveSession();
    	return session.isPermissionGranted("user_friends");
    }
    
    /**
     * Inflation runs on the UI thread. Because a root is passed, the inflated layout is attached
     * to the content layout and the content layout itself is returned. The code then takes its
     * child 0 as the like layout's frame and that frame's child 0 as the LikeView, which holds
     * only if the content layout had no earlier children.
     */
    public void ShowLikeButton(final String like_url) {
        MabLog.msg("SIFAndroidFacebook::ShowLikeButton()");
        activity.runOnUiThread( new Runnable() {
			public void run() {
				LayoutInflater inflater = LayoutInflater.from(activity);
			    like_button_viewgroup = (ViewGroup) inflater.inflate(R.layout.facebook_like, MabActivity.getInstance().getContentLayout() );
			    
			    ViewGroup framelayout = (ViewGroup)like_button_viewgroup.getChildAt(0);
			    
			    LikeView like_view = (LikeView)framelayout.getChildAt(0);
			    like_view.setLikeViewStyle(LikeView.Style.BUTTON);
			    like_view.setObjectId(like_url);
			}
		});
    }
    
    public void HideLikeButton() {
    	MabLog.msg("SIFAndroidFacebook::HideLikeButton()");
        // Removes every child of the content layout, not just the like button
        activity.runOnUiThread( new Runnable() {
			public void run() {
				// Removing index 0 until the count reaches zero empties the layout however many
				// times ShowLikeButton added to it.
				while(MabActivity.getInstance().getContentLayout().getChildCount() > 0)
                {
                    MabActivity.getInstance().getContentLayout().removeViewAt(0);
                }
			}
		});
    }
    
    
    
    
    /**
     * Checks the access token off the UI thread with a direct HTTPS GET to the Graph API me
     * endpoint. The result starts true and becomes false only when a parsed JSON body has an
     * "error" key. A closed session, a network failure or unparsable text all count as valid, and
     * onPostExecute then does nothing.
     */
    private class ValidateAuthenticationTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean session_open = true;
            HttpURLConnection urlConnection = null;

            Session session = Session.getActiveSession();

            if( !session.isOpened() ) {
                MabLog.msg("SIFAndroidFacebook ValidateAuthentication: Session closed");
                session_open = true; // we do not launch the failed session unless we have a responce
            } else {
                // make a request manually.
                URL urlValidate = null;
                try {
                    urlValidate = new URL("https://graph.facebook.com/me?access_token=" + session.getAccessToken());
                } catch (MalformedURLException e) {}

                session_open = true;

                try {
                    urlConnection = (HttpURLConnection) urlValidate.openConnection();

                    // The body is copied in 1024-byte chunks until read returns -1; the finally
                    // block closes the stream even if a read throws.
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    try {
                        byte data [] = new byte[1024];
                        int count;
                        while ((count = in.read(data)) != -1) {
                            bo.write(data, 0, count);
                        }
                    } finally {
                        in.close();
                    }

                    MabLog.msg("SIFAndroidFacebook ValidateAuthentication: Responce: " + bo.toString());

                    // A body that is not valid JSON throws here and lands in the catch below,
                    // leaving the result true.
                    JSONObject response = new JSONObject(bo.toString());

                    if( response.has("error") )
                    {
                        session_open = false;
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    if( urlConnection != null ) {
                        urlConnection.disconnect();
                    }
                }
            }

            return session_open;
        }

        /**
         * AsyncTask calls this on the UI thread; it posts again through handler, and only a false
         * result logs out and starts an interactive login.
         */
        @Override
        protected void onPostExecute(final Boolean validated) {
            handler.post( new Runnable() {
                public void run() {
                    if (!validated) {
                        Logout();
                        Authenticate(true);
                    }
                }
            });
        }

    }

    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            MabLog.msg("SIFAndroidFacebook::SessionStatusCallback: " + session + " state: " + state + " exception: " + exception);
        }
    }

    /**
     * Handles native share and story dialogs tracked through the helper; both outcomes are
     * reported to the native side as a share result.
     */
    private class DialogCallback implements FacebookDialog.Callback {
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            MabLog.msg("SIFAndroidFacebook::DialogCallback() error");

            // The stack trace is only printed; the native side gets false whatever the error was.
            error.printStackTrace();

            MabActivity.getInstance().runOnRenderThread( new Runnable() {
                public void run() {
                    nativeOnFacebookShareComplete(false);
                }
            });
        }

        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            MabLog.msg("SIFAndroidFacebook::DialogCallback() completed");
            boolean result = false;

            // Starting from false, the OR simply copies the did-complete flag; the AND then also
            // requires the "post" gesture. For example, didComplete true with gesture "cancel"
            // gives false, and true with "post" gives true.
            result = result || FacebookDialog.getNativeDialogDidComplete(data);
            result = result && "post".equals(FacebookDialog.getNativeDialogCompletionGesture(data));
            final boolean complete = result;

            MabActivity.getInstance().runOnRenderThread( new Runnable() {
                public void run() {
                    nativeOnFacebookShareComplete(complete);
                }
            });
        }
    }


    /**
     * Implemented through JNI outside Java. Each result path in this class ends in one of these:
     * most run through runOnRenderThread, while Authenticate's immediate paths call
     * nativeOnFacebookLogIn directly.
     */
    public native void nativeOnFacebookLogIn(boolean success);
    public native void nativeOnFacebookInviteComplete(int number_of_invites);
    public native void nativeOnFacebookShareComplete(boolean success);
    public native void nativeOnFacebookFriendsListRecieved(String [] friend_ids, String [] friend_names);
    public native void nativeOnFacebookUserDetailRecieved(String id, String token);
    public native void nativeOnFacebookPermissionsGranted(boolean success);
}
