// Stand-in for the Facebook SDK (a sign-in service): see the README. Opening succeeds at once, as
// if the player signed in and granted what was asked; status callbacks come on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {
    private static final String SAVE_KEY = "com.facebook.sdk.Session.saveSessionKey";
    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<String>();
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions = Collections.emptyList();

        public OpenRequest(Activity activity) {
        }

        public final OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public final OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static final class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    /**
     * The context is ignored in this stub, while the SDK's constructor reads the application id
     * from it.
     */
    public Session(Context context) {
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Keeps the session's permissions and whether it holds a token (it does once opened). */
    public static void saveSession(Session session, Bundle bundle) {
        bundle.putStringArrayList(SAVE_KEY, new ArrayList<String>(session.permissions));
        bundle.putBoolean(SAVE_KEY + ".token", session.isOpened());
    }

    /** The saved session, closed as after a restart, or null when the bundle holds none. */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        ArrayList<String> savedPermissions = bundle.getStringArrayList(SAVE_KEY);
        if (savedPermissions == null) {
            return null;
        }
        Session session = new Session(context);
        session.permissions.addAll(savedPermissions);
        session.state = bundle.getBoolean(SAVE_KEY + ".token") ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
        session.addCallback(callback);
        return session;
    }

    public final SessionState getState() {
        return state;
    }

    final boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public final synchronized List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    /**
     * Unlike the SDK, no login activity starts, the OpenRequest's activity is unused, and the
     * state skips OPENING.
     */
    public final void openForRead(OpenRequest openRequest) {
        if (openRequest.callback != null) {
            addCallback(openRequest.callback);
        }
        synchronized (this) {
            permissions.addAll(openRequest.permissions);
        }
        setState(SessionState.OPENED);
    }

    /**
     * Unlike the SDK, no permission dialog is shown, and every permission asked for is granted at
     * once.
     */
    public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        synchronized (this) {
            permissions.addAll(newPermissionsRequest.permissions);
        }
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /** Sign-in finishes at once here, so no result is awaited: answers false. */
    public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final synchronized void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public final synchronized void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void setState(final SessionState newState) {
        final List<StatusCallback> notified;
        synchronized (this) {
            state = newState;
            notified = new ArrayList<StatusCallback>(callbacks);
        }
        for (final StatusCallback callback : notified) {
            handler.post(new Runnable() {
                public void run() {
                    callback.call(Session.this, newState, null);
                }
            });
        }
    }
}
