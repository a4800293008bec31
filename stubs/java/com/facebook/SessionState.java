// Stand-in for the Facebook SDK 3.x sign-in service (not served from any registry):
// the states a Session passes through, as far as the app's callers ask about them.
package com.facebook;

public enum SessionState {
    CREATED(false, false),
    OPENED(true, false),
    CLOSED_LOGIN_FAILED(false, true),
    CLOSED(false, true);

    private final boolean opened;
    private final boolean closed;

    SessionState(boolean opened, boolean closed) {
        this.opened = opened;
        this.closed = closed;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }
}
