// Stand-in for the vendor's native VoIP engine (libckslibrary); not the real engine.
// It runs in-process and opens no connection: it answers the auth-server and SIP registration
// steps through the same callbacks, from what the app hands it and from the stand-in provider's
// settings below; it plays the far end of a call (a tone every 10 ms) and records what the app sends.
package com.component;

import android.util.Log;

import java.util.Arrays;

public abstract class Ckslibrary {
    private static final String TAG = "Ckslibrary";
    private static final int FRAME_SAMPLES = 80;      // 10 ms at 8000 Hz
    private static final int CALL_STEP_MS = 150;
    private static final double TONE_AMPLITUDE = 8000.0;
    private static final int AUTH_PROTOCOL_VERSION = 3;
    private static final int VPN_PROTOCOL_VERSION = 2;

    // The stand-in provider's settings; a run or test may change them before connectAuthServer().
    public static String dialerName = "Gold Dialer";
    public static String ivrNumber = "100";
    public static String[] footerLines = {"Welcome to Gold Dialer", "Low rates to every country"};
    public static int componentVersion = 1;
    // "<pin>" is replaced by the app with the account's username.
    public static String balanceUrl = "http://127.0.0.1:8089/balance?pin=<pin>";
    public static String profileId = "1";
    // IPv4 addresses, 4 bytes each; all on this machine.
    public static byte[] authAddresses = {127, 0, 0, 1};
    public static byte[] vpnAddresses = {127, 0, 0, 2};
    public static byte[] dnsAddresses = {127, 0, 0, 3};
    public static byte[] reportAddresses = {127, 0, 0, 4};
    public static int[] udpPorts = {5060};
    public static int[] tcpPorts = {5061};
    public static int[] tlsPorts = {5062};
    public static int toneHz = 400;

    // true: the "library" is loaded.
    public boolean loaded = true;

    // What setCredentials, SetAddresses and setCachedAttributes handed the engine.
    private volatile String mcc;
    private volatile String mnc;
    private volatile String username;
    private volatile String password;
    private volatile long cachedAuthTime;
    private volatile byte[] givenAuthIps;
    private volatile byte[] givenDnsIps;
    private volatile byte[] cachedVpnIps;
    private volatile byte[] vpnInUse;

    private volatile Thread authThread;
    private volatile boolean registered = false;

    // Call state, guarded by callLock.
    private final Object callLock = new Object();
    private Thread callThread;
    private boolean callEstablished;
    private FarEnd farEnd;
    private volatile boolean muted;
    private volatile boolean onHold;

    // What the far end got from the app, guarded by farEndLock.
    private final Object farEndLock = new Object();
    private int farEndFramesReceived;
    private byte[] farEndLastFrame;
    private int farEndFramesSent;
    private final StringBuilder farEndDtmf = new StringBuilder();

    // Callbacks the engine reports through.
    public abstract void AuthenticationTimeout();
    public abstract void AuthenticationVoid();
    public abstract void BufferAndSerializeRtp(boolean enable);
    public abstract void IncommingCallFrom(String callFrom);
    public abstract void ReAuthenticate();
    public abstract void ReRegister(int vpnCount, byte[] vpnIps, int udpCount, byte[] udpPorts, int tcpCount, byte[] tcpPorts, int tlsCount, byte[] tlsPorts);
    public abstract void ReadyToAuthenticate();
    public abstract void RegistrationCompleted(byte[] dnsIps, int dnsCount, byte[] authIps, int authCount,
                                               byte[] reportIps, int reportCount, boolean reportSend,
                                               int successProtocol, boolean ignoreSilence, String profile,
                                               boolean forceUpdate, String mcc, String mnc);
    public abstract void StoreReportAddress(byte[] ips, int count);
    public abstract void StoreServerAddress(byte[] ips, int count);
    public abstract void UpdateDialerInformation(String name, String ivr, String footer, long authTime);
    public abstract void UpdateDialerState(int state, String message);
    public abstract void UpdateInfo(String info, int length);
    public abstract void UseCashedAuthSettings();
    public abstract void balanceURLRequestTimeout();
    public abstract void receivedBalance(String balance);
    public abstract void receivedBalanceURL(String url);
    public abstract void receivedRtp(byte[] payload, int length, int seq);
    public abstract void usingNewAuthSettings(int vpnCount, byte[] vpnIps, int udpCount, byte[] udpPorts,
                                              int tcpCount, byte[] tcpPorts, int tlsCount, byte[] tlsPorts,
                                              boolean httpHandshake, int authIndex, byte[] authIp,
                                              String frontDomain, String subDomain, String appDomain,
                                              String name, String ivr, String footer, long authTime,
                                              int dnsCount, byte[] dnsIps, int authCount, byte[] authIps,
                                              String mcc, String mnc, String profile);

    // Stops the engine: ends any call and its threads, unregisters.
    public void onExit() {
        Thread t = authThread;
        authThread = null;
        if (t != null) t.interrupt();
        synchronized (callLock) {
            endCall();
        }
        registered = false;
        Log.i(TAG, "engine stopped");
    }

    public void setCredentials(int dialerId, String platform, String osVersion, String model, String deviceId,
                               String mcc, String mnc, int opcode, String username, String password,
                               String phone, int cacheOpcode, long cachedAuthTime, int major, int minor,
                               String version, int connectivity, boolean reauth, int successProtocol,
                               boolean useCustomMccMnc, boolean disconnect, boolean reserved) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.username = username;
        this.password = password;
        this.cachedAuthTime = cachedAuthTime;
        Log.i(TAG, "credentials for " + username + ", app " + version + ", opcode " + opcode);
    }

    public void setPlatinumOpcode(int opcode) {
        Log.d(TAG, "platinum opcode " + opcode);
    }

    public void SetAddresses(int authIpCount, byte[] authIps, int dnsIpCount, byte[] dnsIps) {
        givenAuthIps = firstAddresses(authIps, authIpCount);
        givenDnsIps = firstAddresses(dnsIps, dnsIpCount);
    }

    public void setCachedAttributes(int vpnCount, byte[] vpnIps, int udpCount, byte[] udpPorts,
                                    int tcpCount, byte[] tcpPorts, int tlsCount, byte[] tlsPorts,
                                    boolean httpHandshake, int authIndex, byte[] authIp,
                                    String frontDomain, String subDomain, String appDomain) {
        cachedVpnIps = firstAddresses(vpnIps, vpnCount);
    }

    public void SetAuthDomainResolved(boolean resolved) {
        Log.d(TAG, "auth domain resolved: " + resolved);
    }

    // Answers on a thread of its own, as the provider's auth server and SIP registrar would.
    public void connectAuthServer() {
        Thread old = authThread;
        if (old != null) old.interrupt();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                authenticateAndRegister();
            }
        }, "Ckslibrary-auth");
        t.setDaemon(true);
        authThread = t;
        t.start();
    }

    private boolean authStopped() {
        return Thread.currentThread() != authThread;
    }

    private void authenticateAndRegister() {
        registered = false;
        byte[] auth = authList();
        byte[] dns = dnsList();
        StoreServerAddress(auth, auth.length / 4);
        if (authStopped()) return;

        long authTime;
        if (cachedAuthTime > 0) {
            UseCashedAuthSettings();
            authTime = cachedAuthTime;
            vpnInUse = cachedVpnIps != null ? cachedVpnIps : vpnAddresses.clone();
        } else {
            authTime = System.currentTimeMillis();
            byte[] vpn = vpnAddresses.clone();
            vpnInUse = vpn;
            usingNewAuthSettings(vpn.length / 4, vpn, udpPorts.length, portBytes(udpPorts),
                    tcpPorts.length, portBytes(tcpPorts), tlsPorts.length, portBytes(tlsPorts),
                    false, 0, Arrays.copyOf(auth, 4), "", "", "",
                    dialerName, ivrNumber, footer(), authTime,
                    dns.length / 4, dns, auth.length / 4, auth, orZero(mcc), orZero(mnc), profileId);
        }
        if (authStopped()) return;

        if (username == null || username.length() == 0 || password == null || password.length() == 0) {
            Log.w(TAG, "registration refused: no username or password");
            UpdateDialerState(CkslibraryEnum.EAuthenticationError.getStatus(), "Username or password missing");
            return;
        }
        UpdateDialerState(CkslibraryEnum.ERegistering.getStatus(), "");
        if (authStopped()) return;
        registered = true;
        byte[] report = reportAddresses.clone();
        RegistrationCompleted(dns, dns.length / 4, auth, auth.length / 4, report, report.length / 4,
                false, 0, false, profileId, false, orZero(mcc), orZero(mnc));
        UpdateDialerInformation(dialerName, ivrNumber, footer(), authTime);
        receivedBalanceURL(balanceUrl);
    }

    public boolean IsReady() {
        return registered;
    }

    public void CallToNumber(final String number) {
        synchronized (callLock) {
            if (!registered) {
                Log.w(TAG, "CallToNumber(" + number + "): not registered");
                return;
            }
            if (callThread != null || callEstablished) {
                Log.w(TAG, "CallToNumber(" + number + "): a call is already in progress");
                return;
            }
            Log.i(TAG, "calling " + number);
            callThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    placeCall();
                }
            }, "Ckslibrary-call");
            callThread.setDaemon(true);
            callThread.start();
        }
    }

    private void placeCall() {
        CkslibraryEnum[] steps = {CkslibraryEnum.ECalling, CkslibraryEnum.ERinging, CkslibraryEnum.ECallEstablished};
        for (CkslibraryEnum step : steps) {
            try {
                Thread.sleep(CALL_STEP_MS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (callLock) {
                if (callThread != Thread.currentThread()) return;   // cancelled
                if (step == CkslibraryEnum.ECallEstablished) {
                    callThread = null;
                    callEstablished = true;
                }
                UpdateDialerState(step.getStatus(), "");
                if (callEstablished) startFarEnd();
            }
        }
    }

    public void CancelCall() {
        synchronized (callLock) {
            endCall();
            Log.i(TAG, "call ended");
            UpdateDialerState(CkslibraryEnum.ERegistered.getStatus(), "");
        }
    }

    // Answers the incoming call the driver reported with UpdateDialerState(ECallReceiving, number).
    public void AcceptCall() {
        synchronized (callLock) {
            if (callEstablished) {
                Log.w(TAG, "AcceptCall: a call is already established");
                return;
            }
            endCall();
            callEstablished = true;
            Log.i(TAG, "call accepted");
            UpdateDialerState(CkslibraryEnum.ECallEstablished.getStatus(), "");
            startFarEnd();
        }
    }

    // Caller holds callLock.
    private void endCall() {
        if (callThread != null) {
            callThread.interrupt();
            callThread = null;
        }
        if (farEnd != null) {
            farEnd.running = false;
            farEnd.interrupt();
            farEnd = null;
        }
        callEstablished = false;
        muted = false;
        onHold = false;
    }

    // Caller holds callLock.
    private void startFarEnd() {
        if (farEnd == null) {
            farEnd = new FarEnd();
            farEnd.start();
        }
    }

    // Muted: the far end still gets a frame for each one sent, but all zero (silence).
    public void SetMute(boolean mute) {
        muted = mute;
        Log.i(TAG, mute ? "microphone muted: the far end gets silence" : "microphone unmuted");
    }

    // On hold: no frames either way.
    public void SetHold(boolean hold) {
        onHold = hold;
        Log.i(TAG, hold ? "call on hold" : "call resumed");
    }

    public void SendDtmfSipInfo(char digit) {
        synchronized (farEndLock) {
            farEndDtmf.append(digit);
        }
        Log.i(TAG, "DTMF " + digit);
    }

    // A frame from the app's microphone reaches the far end; the far end never sends it back.
    public void SendRtp(byte[] payload) {
        if (payload == null || onHold) return;
        byte[] frame = muted ? new byte[payload.length] : payload.clone();
        synchronized (farEndLock) {
            farEndFramesReceived++;
            farEndLastFrame = frame;
        }
    }

    public int getFarEndFramesReceived() {
        synchronized (farEndLock) {
            return farEndFramesReceived;
        }
    }

    public byte[] getFarEndLastFrame() {
        synchronized (farEndLock) {
            return farEndLastFrame == null ? null : farEndLastFrame.clone();
        }
    }

    public int getFarEndFramesSent() {
        synchronized (farEndLock) {
            return farEndFramesSent;
        }
    }

    public String getFarEndDtmf() {
        synchronized (farEndLock) {
            return farEndDtmf.toString();
        }
    }

    public void RequestBalanceUrl() {
        receivedBalanceURL(balanceUrl);
    }

    // Undoes (and does) the digit-key XOR: each char XOR (key digit - '0'), the key repeating.
    public String EncryptDecryptAndReturnValue(String text, String key) {
        if (text == null || key == null || key.length() == 0) return text;
        char[] out = new char[text.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (char) (text.charAt(i) ^ (key.charAt(i % key.length()) - '0'));
        }
        return new String(out);
    }

    public int GetComponentVersion() {
        return componentVersion;
    }

    public int GetAuthProtocolVersion() {
        return AUTH_PROTOCOL_VERSION;
    }

    public int GetVpnProtocolVersion() {
        return VPN_PROTOCOL_VERSION;
    }

    public String GetAuthAddress() {
        return dotted(authList());
    }

    public String GetVpnAddress() {
        return dotted(vpnInUse);
    }

    public String GetDnsAddress() {
        return dotted(dnsList());
    }

    private byte[] authList() {
        return givenAuthIps != null ? givenAuthIps : authAddresses.clone();
    }

    private byte[] dnsList() {
        return givenDnsIps != null ? givenDnsIps : dnsAddresses.clone();
    }

    private static String footer() {
        return footerLines == null ? "" : String.join("|", footerLines);
    }

    private static String orZero(String s) {
        return s == null ? "0" : s;
    }

    // The first count 4-byte addresses of list, or null when there are none.
    private static byte[] firstAddresses(byte[] list, int count) {
        if (list == null || count <= 0) return null;
        int n = Math.min(count, list.length / 4);
        return n > 0 ? Arrays.copyOf(list, n * 4) : null;
    }

    private static String dotted(byte[] ips) {
        if (ips == null || ips.length < 4) return "";
        return (ips[0] & 0xff) + "." + (ips[1] & 0xff) + "." + (ips[2] & 0xff) + "." + (ips[3] & 0xff);
    }

    // Ports as 2 bytes each, big-endian.
    private static byte[] portBytes(int[] ports) {
        byte[] out = new byte[ports.length * 2];
        for (int i = 0; i < ports.length; i++) {
            out[i * 2] = (byte) (ports[i] >> 8);
            out[i * 2 + 1] = (byte) ports[i];
        }
        return out;
    }

    // The far end of a call: every 10 ms, 80 samples of a tone as 16-bit little-endian PCM.
    private final class FarEnd extends Thread {
        volatile boolean running = true;

        FarEnd() {
            super("Ckslibrary-farend");
            setDaemon(true);
        }

        @Override
        public void run() {
            double phase = 0;
            double step = 2 * Math.PI * toneHz / 8000.0;
            int seq = 0;
            long next = System.nanoTime();
            while (running) {
                if (!onHold) {
                    byte[] payload = new byte[FRAME_SAMPLES * 2];
                    for (int i = 0; i < FRAME_SAMPLES; i++) {
                        int s = (int) Math.round(TONE_AMPLITUDE * Math.sin(phase));
                        phase += step;
                        if (phase > 2 * Math.PI) phase -= 2 * Math.PI;
                        payload[i * 2] = (byte) s;
                        payload[i * 2 + 1] = (byte) (s >> 8);
                    }
                    // may block while the app is not consuming; endCall() interrupts it
                    receivedRtp(payload, payload.length, seq);
                    if (!running) return;
                    seq = (seq + 1) & 0xFFFF;
                    synchronized (farEndLock) {
                        farEndFramesSent++;
                    }
                }
                next += 10000000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                } else {
                    next = System.nanoTime();   // fell behind: don't burst to catch up
                }
            }
        }
    }
}
