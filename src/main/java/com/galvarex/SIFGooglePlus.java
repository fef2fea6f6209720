package com.galvarex;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.UserRecoverableNotifiedException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.IOException;

public class SIFGooglePlus implements ResultCallback<People.LoadPeopleResult> {

    public SIFGooglePlus(long object) {
        MabLog.msg("SIFGooglePlus: C-Tor");

        this.object = object;
        activity = MabActivity.getInstance();
        handler = new Handler(MabActivity.getInstance().getMainLooper());

        MabActivity.OnStart.add(this, "onStart");
        MabActivity.OnStop.add(this, "onStop");
        MabActivity.OnActivityResult.add(this, "onActivityResult");

        // Each new instance starts the backoff at the shortest wait.
        token_refresh_delay = MIN_TOKEN_DELAY_SECONDS;

        attempting_login = false;
        is_signed_in = false;

        // Define the options we want for sign-in, requesting the Google+ login scope
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestScopes(new Scope(scopes))
            .requestEmail()
            .build();

        // Configure the google client that mediates us logging in / logging out
        google_client = new GoogleApiClient.Builder(activity)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .addApi(Plus.API)
            .build();

        google_client.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    public void Destroy() {
        // The method-name strings must match those passed to add in the constructor, or the
        // listeners stay registered.
        MabActivity.OnStart.remove(this, "onStart");
        MabActivity.OnStop.remove(this, "onStop");
        MabActivity.OnActivityResult.remove(this, "onActivityResult");

        // A zero handle makes the object != 0 guards skip native callbacks that arrive after
        // Destroy. The nulled handler and client mean no other method may be called afterwards.
        object = 0;
        activity = null;
        handler.removeCallbacksAndMessages(null);
        handler = null;
        google_client.disconnect();
        google_client = null;
    }

    public void onStart() {
        MabLog.msg("SIFGooglePlus: onStart");

        // If we've just walked through our login dialog, avoid sending a redundant signin request
        if (attempting_login) {
            MabLog.msg("SIFGooglePlus: Login was true, bailing");
            // Cleared here so the following onStart reconnects normally.
            attempting_login = false;
        } else {
            google_client.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        }
    }

    public void onStop() {
        MabLog.msg("SIFGooglePlus: onStop");

        // If we're just jumping into an activity to walk the user through logging in,
        // avoid disconnecting them from Google.
        if (!attempting_login) {
            google_client.disconnect();
        }
    }

    public void Connect(boolean silent) {
        MabLog.msg("SIFGooglePlus: Connect (silent: " + !silent + ")");

        // Interactive - launch signin activity and bind to onActivityResult
        if (silent) {
            // Set before the activity starts so the onStop it causes keeps the client connected,
            // and the onStart on return skips the redundant sign-in request.
            attempting_login = true;

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(google_client);
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        } else {
            // Attempt a non-interactive login (e.g. the user approved a previous sign-in)
            OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(google_client);

            // If we got a pre-cached login, complete the process immediately
            if (pendingResult.isDone()) {
                MabLog.msg("SIFGooglePlus: Got cached sign-in");
                onConnected(pendingResult.get().getSignInAccount().getEmail());
            }
            // Otherwise, wait for the pending sign-in result
            else {
                MabLog.msg("SIFGooglePlus: Sign-in pending...");
                // Also covers the wait for the pending result, so an onStop in between keeps the
                // client connected.
                attempting_login = true;

                pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult result) {
                        attempting_login = false;
                        MabLog.msg("SIFGooglePlus: sign-in response!");
                        // A result that arrives after Destroy is dropped, with its native callback.
                        if (object == 0) {
                            return;
                        }

                        // Was the sign-in a success?
                        if (result.isSuccess()) {
                            String email = result.getSignInAccount().getEmail();
                            onConnected(email);
                        }
                        // In all other cases, report that the login did not succeed
                        else {
                            MabLog.msg("SIFGooglePlus: sign-in failed");
                            MabActivity.getInstance().runOnRenderThread(new Runnable() {
                                @Override
                                public void run() {
                                    OnLogin(object, false);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    public void Disconnect() {
        MabLog.msg("SIFGooglePlus: Disconnect");

        if (is_signed_in) {
            // Cleared before the call, so repeated calls do nothing until the next sign-in.
            is_signed_in = false;
            Auth.GoogleSignInApi.signOut(google_client);
        }
    }

    public void Deauthenticate() {
        if (is_signed_in) {
            is_signed_in = false;
            Auth.GoogleSignInApi.revokeAccess(google_client).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    MabActivity mab = MabActivity.getInstance();
                    mab.runOnRenderThread(new Runnable() {
                        @Override
                        public void run() {
                            OnDeauthentication(object);
                        }
                    });
                }
            });
        }
    }

    public void Logout() {
        if (is_signed_in) {
            // Sign-out completes asynchronously. Only then does the callback open the interactive
            // sign-in, so the user signs in again from a signed-out state.
            is_signed_in = false;
            Auth.GoogleSignInApi.signOut(google_client).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    Connect(true);
                }
            });
        }
    }

    @Override
    public void onResult(People.LoadPeopleResult circleList) {
        MabLog.msg("SIFGooglePlus requesting visible circles: " + circleList.getStatus());

        // Did the request succeed?
        if (circleList.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
            // Get the circle buffer
            PersonBuffer circles = circleList.getPersonBuffer();
            try {
                // Extract IDs, names and display image URLs from the circle buffer
                int length = circles.getCount();

                // Parallel arrays: index i in each describes the same person. A zero-length buffer
                // yields empty arrays, which still count as a non-null list downstream.
                String[] ids = new String[length];
                String[] names = new String[length];
                String[] urls = new String[length];

                for (int i = 0; i < length; i++) {
                    MabLog.msg("Display name: " + circles.get(i).getDisplayName());

                    Person person = circles.get(i);
                    ids[i] = person.getId();
                    names[i] = person.getDisplayName();
                    urls[i] = person.getImage().getUrl();
                }

                // Notify completion of the friend list
                OnFriendListReceivedComplete(ids, names, urls);
            } finally {
                // Runs even if reading an entry throws partway through the loop.
                circles.release();
            }
        } else {
            MabLog.msg("Error requesting visible circles: " + circleList.getStatus());
        }
    }

    public void OnFriendListReceivedComplete(String[] ids, String[] names, String[] urls) {
        // Inform the game C++ that the friend's list has been recieved
        if (ids == null) {
            MabLog.msg("SIFGooglePlus: OnFriendsListRecieved: no friends!");
        } else {
            MabLog.msg("SIFGooglePlus: OnFriendsListRecieved: found " + ids.length + " friends");

            // Relinquish execution to the C++ in the game object
            if (object != 0) {
                // Skipped after Destroy has cleared the handle; the list is then dropped.
                MabActivity.getInstance().runOnRenderThread(new Runnable() {
                    private String[] ids;
                    private String[] names;
                    private String[] image_urls;

                    @Override
                    public void run() {
                        OnFriendsListReceived(object, ids, names, image_urls);
                    }

                    // Copies the arrays into the Runnable and returns it, so it can be built and
                    // passed to runOnRenderThread in one expression.
                    public Runnable init(String[] ids, String names[], String[] image_urls) {
                        this.ids = ids;
                        this.names = names;
                        this.image_urls = image_urls;
                        return this;
                    }

                }.init(ids, names, urls));
            }
        }
    }

    public void onConnected(String email) {
        MabLog.msg("SIFGooglePlus: onConnected");
        MabLog.msg("SIFGooglePlus: onConnected - object = " + object);

        attempting_login = false;
        // Set before anything else so IsAuthenticated is true by the time the native login
        // callback or token arrives.
        is_signed_in = true;

        // Inform the game C++ that the user has successfully logged in
        if (object != 0) {
            // Posted before the token fetch starts, so the native side sees the login before any
            // token.
            MabActivity.getInstance().runOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    OnLogin(object, true);
                }
            });
        }

        // Fetch the developer token using the user's E-mail
        RefreshToken(email);

        // Fetch the user's friend list
        Plus.PeopleApi.loadVisible(google_client, null).setResultCallback(this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MabLog.msg("SIFGooglePlus: onActivityResult - requestCode=" + Integer.toString(requestCode) + " resultCode=" + Integer.toString(resultCode));

        if (requestCode == RC_SIGN_IN) {
            // Cleared before branching; every outcome ends this login.
            attempting_login = false;

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            if(result.isSuccess()) {
                // Signed in; continue with the account's E-mail
                onConnected(result.getSignInAccount().getEmail());
            } else if(result.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                MabLog.msg("SIFGooglePlus: user canceled");
                // The user canceled
                MabActivity.getInstance().runOnRenderThread(new Runnable() {
                    @Override
                    public void run() {
                        OnLogin(object, false);
                    }
                });
            } else {
                // Any other failure is reported as a failed login too, not retried, so a lasting
                // error does not reopen the sign-in screen again and again.
                MabLog.msg("SIFGooglePlus: failed to connect!");

                MabActivity.getInstance().runOnRenderThread(new Runnable() {
                    @Override
                    public void run() {
                        OnLogin(object, false);
                    }
                });
            }
        }
    }

    public boolean IsAuthenticated() {
        // Returns false after Destroy even if the user was signed in.
        return (google_client != null && is_signed_in);
    }

    public void GetFriendsList() {
        Plus.PeopleApi.loadVisible(google_client, null).setResultCallback(this);
    }

    public void RefreshToken(String email) {
        // Fetch the token once the current backoff delay has passed
        SIFGooglePlus plus = this;

        // The fetch goes through the main-looper handler, so the task is always started from the
        // main thread, as AsyncTask expects. The wait uses the current delay, and the delay is
        // doubled only after this, so the first attempt waits 1 second.
        handler.postDelayed(new Runnable() {
            public void run() {
                new TokenRefresher(plus, email).execute();
            }
        }, token_refresh_delay * 1000);

        // Double the delay for the next attempt, up to the maximum
        token_refresh_delay <<= 1;
        // The delay doubles before this check, so 64 becomes 128 and is clamped back to 64. Waits
        // between attempts run 1, 2, 4, 8, 16, 32, 64, 64... seconds until a token arrives.
        if (token_refresh_delay > MAX_TOKEN_DELAY_SECONDS) {
            token_refresh_delay = MAX_TOKEN_DELAY_SECONDS;
        }
    }

    public void OnTokenRefreshed(String token) {
        // Reset our retry counter since we've successfully fetched a new token
        token_refresh_delay = MIN_TOKEN_DELAY_SECONDS;

        // The backoff has already been reset even when the handle is cleared and the token is
        // dropped.
        if (object != 0) {
            // Submit the result of the credential fetch to the native side
            OnToken(object, token);
        }
    }

    public void Share(String message) {
        PlusShare.Builder share = new PlusShare.Builder(activity);
        share.addCallToAction("INSTALL", Uri.parse("http://links.example/detect/bbl"), "");
        share.setContentUrl(Uri.parse("http://links.example/detect/bbl"));
        share.setContentDeepLinkId("rest=TESTNG");
        share.setText(message);

        activity.startActivityForResult(share.getIntent(), 0);
    }

    // The request code for the Google sign-in intent
    private static final int RC_SIGN_IN = 9001;

    // The request code for recovering backend authentication.
    private static final int RESOLVE_TOKEN_ERROR_REQUEST_CODE = 910;

    // Min and max delay time before attempting to refresh our credentials
    private static final int MIN_TOKEN_DELAY_SECONDS = 1;
    private static final int MAX_TOKEN_DELAY_SECONDS = 64;

    public static final String scopes = "https://www.googleapis.com/auth/plus.login";

    // The object handle back to the native side
    private long object;

    // Set while a login flow is in progress
    private boolean attempting_login;

    // Set to true when we are fully signed-in
    private boolean is_signed_in;

    // The amount of time to delay before attempting to refresh our credentials.
    // This doubles after each attempt (exponential backoff).
    private int token_refresh_delay;

    private MabActivity activity;
    private GoogleApiClient google_client;
    private Handler handler;

    /**
     * An AsyncTask that fetches the developer token.
     */
    private class TokenRefresher extends AsyncTask<Void, Void, String> {
        boolean retry;
        String email;
        SIFGooglePlus plus;

        public TokenRefresher(SIFGooglePlus plus, String email) {
            this.plus = plus;
            this.email = email;
            this.retry = false;
        }

        protected String doInBackground(Void... params) {
            // UserRecoverableNotifiedException and UserRecoverableAuthException are subclasses of
            // GoogleAuthException, so their catches must stay above it.
            try {
                Bundle options = new Bundle();
                options.putBoolean("suppressProgressScreen", true);
                return GoogleAuthUtil.getToken(activity, email, "oauth2:"+scopes, options);
            } catch (UserRecoverableNotifiedException ex) {
                MabLog.msg(ex.toString());
            } catch (UserRecoverableAuthException ex) {
                // This result arrives with RESOLVE_TOKEN_ERROR_REQUEST_CODE, and onActivityResult
                // acts only on RC_SIGN_IN, so no refresh follows from it here.
                MabActivity.getInstance().startActivityForResult(ex.getIntent(), RESOLVE_TOKEN_ERROR_REQUEST_CODE);
                MabLog.msg(ex.toString());
            } catch (GoogleAuthException ex) {
                MabLog.msg(ex.toString());
            } catch (IOException ex) {
                MabLog.msg(ex.toString());
                // Only an IOException asks for another attempt, and only while the object is not
                // destroyed. Every other failure returns null with retry false, so the backoff chain
                // stops until RefreshToken is called again.
                retry = true;
            } catch (IllegalStateException ex) {
                MabLog.msg(ex.toString());
            }

            return null;
        }

        protected void onPostExecute(final String token) {
            MabActivity.getInstance().runOnRenderThread(new Runnable() {
                public void run() {
                    // This runs on the render thread. A retry therefore reaches RefreshToken
                    // there, and RefreshToken then hands the work back to the main looper.
                    if (token != null) {
                        // Get the token
                        plus.OnTokenRefreshed(token);
                    } else {
                        // Retry the token fetch
                        if (retry && object != 0) {
                            plus.RefreshToken(email);
                        }
                    }
                }
            });
        }
    }

    // Callbacks into the native side
    private native void OnLogin(long object, boolean is_authenticated);
    private native void OnDeauthentication(long object);
    private native void OnToken(long object, String token);

    private native void OnFriendsListReceived(long object, String[] ids, String names[], String[] urls);
}
