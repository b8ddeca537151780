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
    public static final BlockingQueue<EncodedFrame> rtpQueue = new ArrayBlockingQueue<>(100);
    private static volatile DialerClient instance = null;
    public AuthCallback listener;
    public BalanceUrlListener balanceUrlListener;
    public StateListener stateListener;
    private CkslibraryEnum state = CkslibraryEnum.EAccessPoint;
    private List<Integer> seqNumbers = new ArrayList<>(5);
    private List<EncodedFrame> rtpPackets = new ArrayList<>(5);

    private DialerClient() {
    }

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

    private static boolean isNewerSeq(int watIndeksi, int noviIndeks) {
        return (watIndeksi > 65335 && noviIndeks < 200) || (watIndeksi < noviIndeks && (watIndeksi == -1 || watIndeksi >= 200 || noviIndeks <= 65335));
    }

    @Override
    public void AuthenticationTimeout() {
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
    public void BufferAndSerializeRtp(boolean geriAbspielen) {
        DialerManager.onHold = geriAbspielen;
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
    public void ReRegister(int result, byte[] ip1, int port1, byte[] ip2, int port2, byte[] ip3, int port3, byte[] ip4) {
        PrefKeys.saveBackupConfig(CksTabService.getAppContext(), result, ip1, ip2, ip3, ip4);
        if (listener != null) {
            listener.onRetryRequested();
        }
    }

    @Override
    public void ReadyToAuthenticate() {

    }

    @Override
    public void RegistrationCompleted(byte[] ip1, int port1, byte[] ip2, int port2, byte[] ip3,
                                      int port3, boolean logPackets, int filterCount, boolean useFilter,
                                      String filterValue, boolean authFlag, String serverUrl, String balanceUrl) {
        try {
            PrefKeys.saveDnsAndAuthSettings(CksTabService.getAppContext(), ip1, port1, ip2, port2, ip3, port3,
                    logPackets, filterCount, useFilter, filterValue, authFlag);
            if (listener != null) {
                listener.onNetworkInfo(port2, serverUrl, balanceUrl);
            }
            if (stateListener != null) {
                stateListener.onStateChanged(CkslibraryEnum.ERegistered, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void StoreReportAddress(byte[] challenge, int ip) {
        PrefKeys.saveReportIps(CksTabService.getAppContext(), challenge, ip);
    }

    @Override
    public void StoreServerAddress(byte[] ip, int port) {
        if (listener != null) {
            listener.onAuthDomainsResolved(ip, port);
        }
    }

    @Override
    public void UpdateDialerInformation(String title, String version, String info, long time) {
        PrefKeys.saveDialerInfo(CksTabService.getAppContext(), title, version, info, time);
        if (listener != null) {
            listener.onRegistered();
        }
    }

    @Override
    public void UpdateDialerState(int state, String message) {
        CkslibraryEnum stat = CkslibraryEnum.findById(state);
        if (stat != this.state || (stat == CkslibraryEnum.EAuthTrying)) {
            this.state = stat;
            if (this.stateListener != null) {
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
        super.onExit();
        instance = null;
    }

    @Override
    public void receivedBalance(String balance) {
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
            if (DialerManager.onHold) {
                List<EncodedFrame> tempBuffer = new ArrayList<>();
                if (isNewerSeq(PrefKeys.attemptCount, seqnr)) {
                    // Vstavi paket na ustrezno mesto v poslanem sporočilu
                    int pozicija = seqNumbers.size() - 1;
                    while (pozicija >= 0 && !isNewerSeq(seqNumbers.get(pozicija), seqnr)) {
                        --pozicija;
                    }
                    seqNumbers.add(pozicija + 1, seqnr);
                    rtpPackets.add(pozicija + 1, newFrame);
                }

                // Naslednji podatki bodo pripravljeni za čakalno vrsto
                while (PrefKeys.attemptCount == -1 || (seqNumbers.size() > 0 && ((PrefKeys.attemptCount + 1) % 65536) == seqNumbers.get(0)) || rtpPackets.size() == 5) {
                    int s = seqNumbers.remove(0);
                    tempBuffer.add(rtpPackets.remove(0));
                    PrefKeys.attemptCount = s;
                }
                for (EncodedFrame f : tempBuffer) {
                    rtpQueue.put(f); // Lahko pride do izjeme.
                }

            } else {
                rtpQueue.put(newFrame);
            }
        } catch (Exception e) {
            Log.e("receivedRtp exception", Log.getStackTraceString(e));
            reset();
        }

    }

    public final void reset() {
        rtpQueue.clear();
        seqNumbers.clear();
        rtpPackets.clear();
        PrefKeys.attemptCount = -1;
    }

    @Override
    public void usingNewAuthSettings(int method, byte[] aip, int aPort, byte[] sip, int sPort,
                                     byte[] oip, int oPort, byte[] lic, boolean logPackets,
                                     int filterCNT, byte[] filterList, String seven, String eight,
                                     String nine, String ten, String eleven, String twelve,
                                     long thirteen, int fourteen, byte[] fifteen, int sixteen,
                                     byte[] seventeen, String eighteen, String nineteen,String twenty) {
        PrefKeys.saveFullConfig(CksTabService.getAppContext(), method, aip, aPort, sip, sPort,
                oip, oPort, lic, logPackets, seven, eight, nine, filterCNT, filterList, ten,
                eleven, twelve, thirteen, fourteen, fifteen, sixteen, seventeen, eighteen, nineteen,
                twenty);
        if (listener != null) {
            listener.onAuthSuccess(sixteen);
        }
    }
}
