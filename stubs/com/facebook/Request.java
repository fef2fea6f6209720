/* Stand-in for the Facebook SDK's Request: graph calls answered on the main looper from the
 * stand-in's graph in memory: the signed-in user ("me"), their friends (none until a test or try
 * adds some) and the POSTs made. Every call needs an open session whose token the service has not
 * revoked (a test or try revokes one, playing the user who removed the game's access); otherwise it
 * answers an error. */
package com.facebook;

import android.os.Bundle;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Request {
    public interface Callback { void onCompleted(Response response); }

    public interface GraphUserCallback { void onCompleted(GraphUser user, Response response); }

    public interface GraphUserListCallback { void onCompleted(List<GraphUser> users, Response response); }

    public static final GraphUser me = GraphObject.Factory.create(GraphUser.class);
    public static final List<GraphUser> friends = new ArrayList<GraphUser>();
    public static final List<Request> posts = new ArrayList<Request>();
    public static final Set<String> revoked = new HashSet<String>();

    static {
        me.setProperty("id", "1000");
        me.setProperty("name", "Player");
    }

    final Session session;
    public final String graphPath;
    public final Bundle parameters;
    final HttpMethod method;
    final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.method = httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(Response r) { callback.onCompleted((GraphUser) r.result, r); }
        });
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
            @SuppressWarnings("unchecked")
            public void onCompleted(Response r) { callback.onCompleted((List<GraphUser>) r.result, r); }
        });
    }

    public void executeAsync() { executeBatchAsync(this); }

    public static void executeBatchAsync(final Request... requests) {
        Session.post(new Runnable() {
            public void run() {
                for (Request r : requests) r.callback.onCompleted(r.answer());
            }
        });
    }

    private Response answer() {
        if (session == null || !session.isOpened()) return new Response(null, "No open session");
        if (revoked.contains(session.getAccessToken())) return new Response(null, "Access token revoked");
        if (method == HttpMethod.POST) {
            posts.add(this);
            return new Response(null, null);
        }
        if (graphPath.equals("me")) return new Response(me, null);
        if (graphPath.equals("me/friends")) return new Response(new ArrayList<GraphUser>(friends), null);
        return new Response(null, "Unknown path " + graphPath);
    }
}
