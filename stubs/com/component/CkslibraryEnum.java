// Stand-in for the dialer states of the vendor's native VoIP engine (libckslibrary); not the real engine.
package com.component;

public enum CkslibraryEnum {
    EAccessPoint(null),
    EAuthTrying("Authenticating..."),
    EAuthenticating("Authenticating..."),
    EAuthenticationError("Authentication Error"),
    ERegistering("Registering..."),
    ERegistered("Registered"),
    EUnregistered("Unregistered"),
    EConnectionError("Connection Error"),
    EReconnecting("Reconnecting..."),
    ECalling("Calling..."),
    ERinging("Ringing..."),
    ECallReceiving("Incoming Call"),
    EInvited("Calling..."),
    ECallEstablished("Call Established"),
    JBalanceReceived(null),
    JContact(null);

    private final String message;

    CkslibraryEnum(String message) {
        this.message = message;
    }

    // The state's id, as passed through UpdateDialerState and Message.what.
    public int getStatus() {
        return ordinal();
    }

    // Never null: an unknown id (e.g. -1) gives EInvited, a state the dialer screen has no case for.
    public static CkslibraryEnum findById(int id) {
        CkslibraryEnum[] states = values();
        if (id >= 0 && id < states.length) {
            return states[id];
        }
        return EInvited;
    }

    // Notification text for a state id; null for states that show none.
    public static String getStatusMessage(int ordinal) {
        CkslibraryEnum[] states = values();
        if (ordinal >= 0 && ordinal < states.length) {
            return states[ordinal].message;
        }
        return null;
    }
}
