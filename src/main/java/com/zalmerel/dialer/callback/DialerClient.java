/*
 * Adapts the callbacks of the Ckslibrary base class to the app. Each overridden callback saves the
 * settings it receives through PrefKeys and forwards the event to whichever listener field is set.
 * A single instance is created lazily by getInstance and dropped by onExit. State changes pass
 * through UpdateDialerState, which suppresses repeats. Incoming RTP frames go straight into the
 * shared rtpQueue. While DialerManager.onHold is true (set by BufferAndSerializeRtp), they instead
 * pass through a five-slot reordering buffer that releases them in sequence order, and reset
 * clears all of it.
 */
package com.zalmerel.dialer.callback;

import android.util.Log;

import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.DialerManager;
import com.zalmerel.dialer.PrefKeys;
import com.zalmerel.dialer.Preferences;
import com.zalmerel.dialer.audio.EncodedFrame;
import com.component.Ckslibrary;
import com.component.CkslibraryEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class DialerClient extends Ckslibrary {
    /**
     * Bounded at 100 frames and shared across all instances; put blocks while it is full, and
     * reset empties it.
     */
    public static final BlockingQueue<EncodedFrame> rtpQueue = new ArrayBlockingQueue<>(100);
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully assigned reference;
     * onExit sets it back to null.
     */
    private static volatile DialerClient instance = null;
    public AuthCallback listener;
    public BalanceUrlListener balanceUrlListener;
    public StateListener stateListener;
    /**
     * Last state accepted by UpdateDialerState, used to drop repeated notifications.
     */
    private CkslibraryEnum state = CkslibraryEnum.EAccessPoint;
    /**
     * Parallel to rtpPackets: index i of both lists describes the same buffered frame, kept in
     * ascending sequence order, with at most five entries.
     */
    private List<Integer> seqNumbers = new ArrayList<>(5);
    private List<EncodedFrame> rtpPackets = new ArrayList<>(5);

    private DialerClient() {
    }

    /**
     * Returns null when the inherited loaded flag is false after construction, leaving instance
     * null so a later call tries again. On the first successful creation it restores the persisted
     * auth-domain-resolved flag into the library.
     */
    public static DialerClient getInstance() {
        if (instance == null) {
            synchronized (DialerClient.class) {
                if (instance == null) {
                    instance = new DialerClient();
                    if (!instance.loaded) {
                        instance = null;
                        return null;
                    }
                    boolean auth = Preferences.getBoolean(CksTabService.getAppContext(), PrefKeys.authDomainResolvedKey, false);
                    instance.SetAuthDomainResolved(auth);
                }
            }
        }

        return instance;
    }

    /**
     * Compares 16-bit sequence numbers across wraparound. Examples: last 65400 and new 5 give true
     * (wrapped); last 100 and new 65500 give false, so the packet is treated as old; last -1
     * accepts any new value above -1.
     */
    private static boolean isNewerSeq(int lastSeq, int newSeq) {
        return (lastSeq > 65335 && newSeq < 200) || (lastSeq < newSeq && (lastSeq == -1 || lastSeq >= 200 || newSeq <= 65335));
    }

    @Override
    public void AuthenticationTimeout() {
        // The state update and the failure callback both happen only when an auth listener is
        // attached.
        if (listener != null) {
            UpdateDialerState(CkslibraryEnum.EReconnecting.getStatus(), "Search Timeout");

            listener.onAuthServerFailed();
        }
    }

    @Override
    public void AuthenticationVoid() {
        if (listener != null) {
            UpdateDialerState(CkslibraryEnum.EReconnecting.getStatus(), "Not Found");

            listener.onAuthDomainsInvalid();
        }
    }

    @Override
    public void BufferAndSerializeRtp(boolean enable) {
        // Only flips the global flag; receivedRtp reads it for each packet to choose between
        // direct queueing and reordering.
        DialerManager.onHold = enable;
    }

    @Override
    public void IncommingCallFrom(String callfrom) {

    }

    @Override
    public void ReAuthenticate() {
        if (listener != null) {
            listener.onRestartRequested();
        }
    }

    @Override
    public void ReRegister(int vpnCount, byte[] vpnIps, int udpCount, byte[] udpPorts, int tcpCount, byte[] tcpPorts, int tlsCount, byte[] tlsPorts) {
        PrefKeys.saveBackupConfig(CksTabService.getAppContext(), vpnCount, vpnIps, udpPorts, tcpPorts, tlsPorts);
        if (listener != null) {
            listener.onRetryRequested();
        }
    }

    @Override
    public void ReadyToAuthenticate() {

    }

    @Override
    public void RegistrationCompleted(byte[] dnsIps, int dnsCount, byte[] authIps, int authCount, byte[] reportIps,
                                      int reportCount, boolean reportSend, int successProtocol, boolean ignoreSilence,
                                      String profile, boolean forceUpdate, String mcc, String mnc) {
        // Any exception from saving or from either listener is printed and swallowed, so a failure
        // here never reaches the caller.
        try {
            PrefKeys.saveDnsAndAuthSettings(CksTabService.getAppContext(), dnsIps, dnsCount, authIps, authCount, reportIps, reportCount,
                    reportSend, successProtocol, ignoreSilence, profile, forceUpdate);
            if (listener != null) {
                listener.onNetworkInfo(authCount, mcc, mnc);
            }
            if (stateListener != null) {
                // Sent directly, bypassing UpdateDialerState, so the stored state field is not
                // changed to ERegistered.
                stateListener.onStateChanged(CkslibraryEnum.ERegistered, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void StoreReportAddress(byte[] ips, int count) {
        PrefKeys.saveReportIps(CksTabService.getAppContext(), ips, count);
    }

    @Override
    public void StoreServerAddress(byte[] ips, int count) {
        if (listener != null) {
            listener.onAuthDomainsResolved(ips, count);
        }
    }

    @Override
    public void UpdateDialerInformation(String name, String ivr, String footer, long authTime) {
        PrefKeys.saveDialerInfo(CksTabService.getAppContext(), name, ivr, footer, authTime);
        if (listener != null) {
            listener.onRegistered();
        }
    }

    @Override
    public void UpdateDialerState(int state, String message) {
        CkslibraryEnum stat = CkslibraryEnum.findById(state);
        // Repeats of the current state are dropped, except EAuthTrying, which is always
        // re-announced. The field is updated even when no listener is attached.
        if (stat != this.state || (stat == CkslibraryEnum.EAuthTrying)) {
            this.state = stat;
            if (this.stateListener != null) {
                // Null and empty messages both reach the listener as "".
                if (!(message == null || message.equals(""))) {
                    this.stateListener.onStateChanged(stat, message);
                } else {
                    this.stateListener.onStateChanged(stat, "");
                }
            }
        }
    }

    @Override
    public void UpdateInfo(String info, int length) {
        Log.d("UpdateInfo", "UpdateInfo: " + info + "\n" + "Length: " + length);

    }

    @Override
    public void UseCashedAuthSettings() {
        if (listener != null) {
            listener.loadCachedAttributes();
        }
    }

    @Override
    public void balanceURLRequestTimeout() {

    }

    @Override
    public void onExit() {
        // Clearing instance after the superclass exit makes the next getInstance build a fresh
        // client.
        super.onExit();
        instance = null;
    }

    @Override
    public void receivedBalance(String balance) {
        // Null balances are ignored.
        if (stateListener != null && balance != null) {
            stateListener.onStateChanged(CkslibraryEnum.JBalanceReceived, balance);

        }
    }

    @Override
    public void receivedBalanceURL(String balanceUrl) {
        if (balanceUrlListener != null) {
            balanceUrlListener.onBalanceUrl(balanceUrl);
        }
    }

    @Override
    public void receivedRtp(byte[] payload, int length, int seqnr) {
        try {
            EncodedFrame newFrame = new EncodedFrame(payload);
            // On hold, frames that are not newer than the last released sequence are dropped;
            // newer ones are inserted into the sorted buffer and then released in order.
            if (DialerManager.onHold) {
                List<EncodedFrame> tempBuffer = new ArrayList<>();
                if (isNewerSeq(PrefKeys.lastRtpSeq, seqnr)) {
                    // Vstavi paket na ustrezno mesto v poslanem sporočilu
                    int position = seqNumbers.size() - 1;
                    while (position >= 0 && !isNewerSeq(seqNumbers.get(position), seqnr)) {
                        --position;
                    }
                    seqNumbers.add(position + 1, seqnr);
                    rtpPackets.add(position + 1, newFrame);
                }

                // Naslednji podatki bodo pripravljeni za čakalno vrsto
                while (PrefKeys.lastRtpSeq == -1 || (seqNumbers.size() > 0 && ((PrefKeys.lastRtpSeq + 1) % 65536) == seqNumbers.get(0)) || rtpPackets.size() == 5) {
                    int s = seqNumbers.remove(0);
                    tempBuffer.add(rtpPackets.remove(0));
                    PrefKeys.lastRtpSeq = s;
                }
                // Frames are queued only after lastRtpSeq has already been advanced past them.
                for (EncodedFrame f : tempBuffer) {
                    rtpQueue.put(f); // Lahko pride do izjeme.
                }

            } else {
                rtpQueue.put(newFrame);
            }
        } catch (Exception e) {
            // Any failure, including an interrupted put, discards all buffered and queued audio
            // through reset.
            Log.e("receivedRtp exception", Log.getStackTraceString(e));
            reset();
        }

    }

    /**
     * Also restores lastRtpSeq to -1, so the next held packet is accepted and released at once.
     */
    public final void reset() {
        rtpQueue.clear();
        seqNumbers.clear();
        rtpPackets.clear();
        PrefKeys.lastRtpSeq = -1;
    }

    @Override
    public void usingNewAuthSettings(int vpnCount, byte[] vpnIps, int udpCount, byte[] udpPorts, int tcpCount,
                                     byte[] tcpPorts, int tlsCount, byte[] tlsPorts, boolean httpHandshake,
                                     int authIndex, byte[] authIp, String frontDomain, String subDomain,
                                     String appDomain, String name, String ivr, String footer,
                                     long authTime, int dnsCount, byte[] dnsIps, int authCount,
                                     byte[] authIps, String mcc, String mnc, String profile) {
        // Stored before onAuthSuccess fires.
        PrefKeys.saveFullConfig(CksTabService.getAppContext(), vpnCount, vpnIps, udpCount, udpPorts, tcpCount,
                tcpPorts, tlsCount, tlsPorts, httpHandshake, frontDomain, subDomain, appDomain, authIndex, authIp, name,
                ivr, footer, authTime, dnsCount, dnsIps, authCount, authIps, mcc, mnc,
                profile);
        if (listener != null) {
            listener.onAuthSuccess(authCount);
        }
    }
}
