// Stand-in for the Facebook SDK 3.x sign-in service (not served from any registry):
// the active session. A test or a run names the account a tap on LoginButton signs in with
// useAccount(...); the token it issues ("fbstub-<id>-<millis>") is the one the auth stand-in
// server accepts.
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final Object LOCK = new Object();
    private static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private static Session activeSession;
    private static Account account;

    private final SessionState state;
    private final String accessToken;

    private Session(SessionState state, String accessToken) {
        this.state = state;
        this.accessToken = accessToken;
    }

    public static Session getActiveSession() {
        synchronized (LOCK) {
            return activeSession;
        }
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Names the account that the next tap on LoginButton signs in (null id: no account, the
     * sign-in fails). Also clears the active session, so each test or run starts signed out.
     */
    public static void useAccount(String id, String firstName, String lastName, String username) {
        synchronized (LOCK) {
            account = id == null ? null : new Account(id, firstName, lastName, username);
            activeSession = null;
        }
    }

    /**
     * For LoginButton only (another package): signs in the account given by useAccount, makes
     * the result the active session, tells the registered status callbacks, and returns the
     * account's user, or null when the sign-in failed.
     */
    public static GraphUser signInGivenAccount() {
        Account acc;
        Session session;
        List<StatusCallback> targets;
        synchronized (LOCK) {
            acc = account;
            if (acc != null) {
                session = new Session(SessionState.OPENED,
                        "fbstub-" + acc.id + "-" + System.currentTimeMillis());
            } else {
                session = new Session(SessionState.CLOSED_LOGIN_FAILED, null);
            }
            activeSession = session;
            targets = new ArrayList<StatusCallback>(callbacks);
        }
        Exception error = acc == null ? new Exception("Facebook stand-in: no account given") : null;
        for (StatusCallback callback : targets) {
            callback.call(session, session.getState(), error);
        }
        return acc;
    }

    static void addCallback(StatusCallback callback) {
        synchronized (LOCK) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    static void removeCallback(StatusCallback callback) {
        synchronized (LOCK) {
            callbacks.remove(callback);
        }
    }

    private static final class Account implements GraphUser {
        private final String id;
        private final String firstName;
        private final String lastName;
        private final String username;

        Account(String id, String firstName, String lastName, String username) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.username = username;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getFirstName() {
            return firstName;
        }

        @Override
        public String getLastName() {
            return lastName;
        }

        @Override
        public String getUsername() {
            return username;
        }
    }
}
