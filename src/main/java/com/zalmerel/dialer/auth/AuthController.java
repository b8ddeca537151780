/*
 * Drives one authentication attempt against a dialer component reached through a DialerClient
 * bridge, and handles that component's callbacks. startAuth runs a worker thread that checks
 * connectivity, resolves and caches auth host addresses and reads the carrier codes. It then
 * passes credentials and device details to the bridge, hands it the auth and DNS address lists
 * from applyAddresses, and asks it to connect. Results come back through the AuthCallback methods,
 * which persist address lists and counts in Preferences. On failure they clear the resolved state
 * and restart after a delay. The static mcc, mnc, reauthPending and resolving fields are shared
 * with the rest of the app.
 */
package com.zalmerel.dialer.auth;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.zalmerel.dialer.CksTabService;
import com.zalmerel.dialer.DialerManager;
import com.zalmerel.dialer.DnsHostNames;
import com.zalmerel.dialer.IpAddressUtils;
import com.zalmerel.dialer.NetworkUtils;
import com.zalmerel.dialer.PrefKeys;
import com.zalmerel.dialer.Preferences;
import com.zalmerel.dialer.callback.AuthCallback;
import com.zalmerel.dialer.callback.DialerClient;
import com.zalmerel.dialer.security.SecurityChecks;
import com.component.CkslibraryEnum;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuthController implements AuthCallback {

    public interface AuthListener {
        void onAuthReady();

        void resetAuth();
    }

    /**
     * A single static listener shared by every instance; setListener replaces any earlier one.
     */
    private static AuthListener authListener;
    /**
     * Mobile country and network codes, "0" until read; an mnc of "0" also lets the connect step
     * run on a rooted device.
     */
    public static String mcc = "0";
    public static String mnc = "0";

    public static AuthListener getListener() {
        return authListener;
    }

    public static void setListener(AuthListener listener) {
        authListener = listener;
    }

    /**
     * Set after a successful auth and passed to setCredentials on the next attempt; cleared when
     * custom carrier codes are used.
     */
    public static boolean reauthPending = false;
    public static boolean resolving = false;
    /**
     * Read from preferences at each attempt; onAuthSuccess stores it as the cache opcode, which a
     * later non-retry attempt then sends.
     */
    private int settingsOpcode;
    /**
     * True while a retry is being started, so the worker skips the cached opcode and auth time;
     * the worker clears it once read.
     */
    public boolean restartPending = false;

    /**
     * Only the latest worker is tracked; startAuth interrupts it before creating another.
     */
    private Thread authThread = null;

    public int domainCount = 0;
    public boolean domainsResolved = false;
    /**
     * Stays None until the worker's first connectivity check; fetchAuthDomains only resolves hosts
     * when this is Full.
     */
    private PrefKeys.ConnectivityState connectivityType = PrefKeys.ConnectivityState.Connectivity_None;
    public DialerClient bridge;
    public boolean cancelled = false;


    /**
     * Registers itself as the bridge's callback listener and restores domainCount from the
     * persisted count, so a positive cached count skips DNS resolution on the first attempt.
     */
    public AuthController(DialerClient bridge) {
        this.bridge = bridge;
        if (this.bridge != null) {
            this.bridge.listener = this;
        }
        domainCount = Preferences.getInt(CksTabService.getAppContext(), PrefKeys.authIpCountKey, 0);
        if (domainCount > 0) domainsResolved = true;
        else domainsResolved = false;
    }

    public static boolean isValidIpv4(String string) {

        Pattern pattern = Pattern.compile(
                "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
        Matcher matcher = pattern.matcher(string);
        return matcher.matches();
    }

    /**
     * Builds a multi-line text report of version numbers, the decoded auth domain names and the
     * built-in DNS server addresses, with each list numbered from 1.
     */
    public static String buildDebugInfo() {


        DialerClient dialerClient = DialerClient.getInstance();
        String info = "";
        info += "\nApplication version : " + com.zalmerel.dialer.util.NetworkUtils.getVersionName(CksTabService.getAppContext()) + "\n";
        info += "\nComponent version : " + dialerClient.GetComponentVersion() + "\n";
        info += "\nDialer ID : " + 8 + "\n";
        info += "\nAuth Protocol version : " + dialerClient.GetAuthProtocolVersion() + "\n";
        info += "\nVPN Protocol version : " + dialerClient.GetVpnProtocolVersion() + "\n";
        String domains = "";
        for (int i = 0; i < DnsHostNames.encodedNames.length; i++) {
            domains += (i + 1) + ". "
                    + com.zalmerel.dialer.util.NetworkUtils.xorDecode(
                    "53266502",
                    DnsHostNames.encodedNames[i]) + "\n";
        }
        info += "\nAuth Domains : \n" + domains + "\n";
        String servers = "";
        for (int i = 0; i < DnsHostNames.dnsServers.length; i++) {
            servers += (i + 1) + ". "
                    + com.zalmerel.dialer.util.NetworkUtils.intToIpString(DnsHostNames.dnsServers[i]) + "\n";
        }
        info += "\nDNS IP list : \n" + servers + "\n";
        return info;
    }


    /**
     * Resolves the auth host names to IPv4 addresses only while no resolved list is held and
     * connectivity is Full. It then stores the count and a Base64 copy of the list in preferences.
     * DataOutputStream.writeInt writes each address as 4 bytes, high byte first.
     */
    private void fetchAuthDomains() {

        byte[] ipList = null;
        int ipListCount;

        if (!domainsResolved) {
            if (connectivityType != PrefKeys.ConnectivityState.Connectivity_Full) {
                return;
            }
            bridge.UpdateDialerState(CkslibraryEnum.EAuthenticating.getStatus(), "");

            List<String> list = NetworkUtils.resolveAuthHosts();
            // An empty lookup result leaves domainsResolved false and preferences untouched, so
            // the next attempt tries again.
            if (list.size() > 0) {
                Log.d("Authentication", "Auth ip list: " + list.toString());
                int[] ipListValues = new int[list.size()];
                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);

                try {
                    for (int i = 0; i < list.size(); i++) {
                        ipListValues[i] = com.zalmerel.dialer.util.NetworkUtils.resolveIpv4(list.get(i));

                        dataOutputStream.writeInt(com.zalmerel.dialer.util.NetworkUtils.resolveIpv4(list.get(i)));
                    }

                } catch (Exception e) {
                    // A failed lookup ends the loop early, but the addresses already written are
                    // still cached below.
                    Log.e("", e.toString());
                }

                ipList = byteOutputStream.toByteArray();
                ipListCount = ipList.length / 4;      // the addresses written before any failure
                // Cache the resolved IP list
                Preferences.putInt(CksTabService.getAppContext(), PrefKeys.authIpCountKey, ipListCount);
                domainCount = ipListCount;

                // The same Base64.DEFAULT flag is used when applyAddresses decodes this string.
                String encodedIpList = Base64.encodeToString(ipList, Base64.DEFAULT);
                Preferences.putString(CksTabService.getAppContext(), PrefKeys.authIpListKey, encodedIpList);

                // A count of zero keeps resolution enabled for the next attempt.
                domainsResolved = ipListCount > 0;

            }
        }
    }

    /**
     * Builds the auth and DNS address byte lists for bridge.SetAddresses. Auth uses the custom
     * single address, or else the cached list when domainCount is positive. DNS uses the custom
     * single address, or the cached list stored under the current app version, or else the
     * built-in servers.
     */
    private void applyAddresses() {
        int dnsIpCount = 1;
        int addressCount = 0;
        int authIpCount = domainCount;
        byte[] authIpList = new byte[0];
        byte[] dnsIpList = new byte[0];

        // AUTH IP LIST
        // Custom auth IP override
        if (DialerManager.customAuthEnabled) {
            String customAuthIp = Preferences.getString(CksTabService.getAppContext(), "auth_ip_1", "");
            String[] ipArray = {customAuthIp};
            if (customAuthIp != null && customAuthIp.length() > 0) {
                // The custom address is converted to bytes by IpAddressUtils as a one-element
                // array.
                authIpList = IpAddressUtils.ipToBytes(ipArray);
                authIpCount = 1;
            } else {
                authIpCount = 0;
            }

        }

        // Use the cached IP list if one is stored
        else {

            String encodedAuthIpList = Preferences.getString(CksTabService.getAppContext(), PrefKeys.authIpListKey, "");

            if (authIpCount > 0 && encodedAuthIpList != null && encodedAuthIpList.length() > 0) {
                authIpList = Base64.decode(encodedAuthIpList, Base64.DEFAULT);
            }
        }

        // DNS IP LIST
        // Custom DNS override; it also clears the auth IP count
        if (DialerManager.customDnsEnabled) {
            String customDns = Preferences.getString(CksTabService.getAppContext(), "dns_ip_custom", "");
            String[] index = {customDns};
            if (customDns != null && customDns.length() > 0) {
                dnsIpList = IpAddressUtils.ipToBytes(index);

            } else {
                dnsIpCount = 0;
            }
            // With custom DNS on, zero auth addresses are sent, whatever auth list was built
            // above.
            authIpCount = 0;
        }
        // Check for cached IP list and if values meet requirements
        else {
            // When no count is stored, the default is the number of built-in DNS servers.
            dnsIpCount = Preferences.getInt(CksTabService.getAppContext(), PrefKeys.dnsIpCountKey, DnsHostNames.dnsServers.length);

            String encodedDnsIpList = Preferences.getString(CksTabService.getAppContext(), PrefKeys.dnsIpListKey, "");


            String cachedDnsVersion = Preferences.getString(CksTabService.getAppContext(), PrefKeys.dnsVersionKey, "");
            String componentVersion = com.zalmerel.dialer.util.NetworkUtils.getVersionName(CksTabService.getAppContext());

            // The cached DNS list is tied to the app version it was stored under, so after an
            // upgrade the built-in list is used instead.
            boolean cachedVersionSame = componentVersion.equals(cachedDnsVersion);

            // If cached IP list meet requirements() then use it, otherwise fallback to default IP list.
            if (encodedDnsIpList != null && encodedDnsIpList.length() > 0 && cachedVersionSame) {

                dnsIpList = Base64.decode(encodedDnsIpList, Base64.DEFAULT);
            }

            else {
                // Each built-in server int is packed low byte first: 0x0A000001 becomes the bytes
                // 01 00 00 0A.
                dnsIpCount = DnsHostNames.dnsServers.length;

                byte[] ips = new byte[DnsHostNames.dnsServers.length * 4];
                byte[] buf = new byte[4];
                int idx = 0;
                for (int i = 0; i < DnsHostNames.dnsServers.length; ++i) {
                    int v = DnsHostNames.dnsServers[i];
                    buf[3] = (byte) (v >> 24);
                    buf[2] = (byte) (v >> 16);
                    buf[1] = (byte) (v >> 8);
                    buf[0] = (byte) (v);
                    System.arraycopy(buf, 0, ips, idx, 4);
                    idx += 4;
                }
                dnsIpList = ips;
            }
        }


        Preferences.getInt(CksTabService.getAppContext(), PrefKeys.reportIpCountKey, 0);
        String encodedStatsIpList = Preferences.getString(CksTabService.getAppContext(), PrefKeys.reportIpListKey, "");
        if (encodedStatsIpList != null && encodedStatsIpList.length() > 0) {
            Base64.decode(encodedStatsIpList, Base64.DEFAULT);
        }


        // A one-shot flag: when it is set, this call sends zero auth addresses and clears the
        // flag, so later calls send authIpCount again.
        if (DialerManager.skipAuthAddresses) {
            DialerManager.skipAuthAddresses = false;
        } else {
            addressCount = authIpCount;
        }
        bridge.SetAddresses(addressCount, authIpList, dnsIpCount, dnsIpList);

    }

    /**
     * Marks the next attempt as a retry and starts it on a fresh worker after 4000 ms.
     */
    private void retryAfterDelay() {
        restartPending = true;
        cancelled = false;

        final int delay = 4000;

        this.startAuth(delay);
    }

    /**
     * Starts a worker only when the bridge is non-null, the network is connected and
     * PrefKeys.isNoProfile is true. Only the offline case reports a state before returning. The
     * delay is spent inside the worker, so the caller is not blocked.
     */
    public final void startAuth(final int delayMs) {
        if (bridge != null) {
            // Stops the earlier worker first so that two attempts don't run side by side.
            stopAuthThread();

            // Check connectivity and abort if not connected
            boolean isNetworkAvailable = com.zalmerel.dialer.util.NetworkUtils.isNetworkConnected(CksTabService.getAppContext());
            if (!isNetworkAvailable) {
                bridge.UpdateDialerState(CkslibraryEnum.EConnectionError.getStatus(), "You are offline!");
                return;
            }

            if (!PrefKeys.isNoProfile(CksTabService.getAppContext())) {
                return;
            }

            authThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // An interrupt during this sleep throws InterruptedException, caught
                        // below, which ends that attempt with only a log line.
                        if (delayMs > 0) Thread.sleep(delayMs);

                        // Guarded by the static PrefKeys.connectivityChecked flag, so the check
                        // runs once until something clears that flag, not on every attempt.
                        if (!PrefKeys.connectivityChecked) {
                            mcc = "0";
                            mnc = "0";

                            Log.d("Authentication", "detecting network");
                            bridge.UpdateDialerState(CkslibraryEnum.EAuthenticating.getStatus(), "");
                            connectivityType = NetworkUtils.checkConnectivity();
                            Log.i("Authentication", "Connectivity Type: " + connectivityType.toString());
                            PrefKeys.connectivityChecked = true;
                        }
                        fetchAuthDomains();

                        settingsOpcode = Preferences.getInt(CksTabService.getAppContext(), com.zalmerel.dialer.PrefKeys.opcodeKey, 0);

                        Preferences.getInt(CksTabService.getAppContext(), com.zalmerel.dialer.PrefKeys.cacheOpcodeKey, 0);

                        // Custom carrier codes replace the ones read from the device and clear
                        // reauthPending.
                        if (DialerManager.useCustomMccMnc) {
                            mcc = DialerManager.customMcc;
                            mnc = DialerManager.customMnc;
                            reauthPending = false;
                        } else {
                            mcc = com.zalmerel.dialer.util.NetworkUtils.getMcc(CksTabService.getAppContext());
                            mnc = com.zalmerel.dialer.util.NetworkUtils.getMnc(CksTabService.getAppContext());
                        }
                        Log.d("Authentication", mcc + ", " + mnc);

                        // The listener is told after mcc and mnc are set and before any
                        // credentials are sent.
                        if (authListener != null) authListener.onAuthReady();

                        // Reuse cached session values unless this is a retry
                        int primaryIpCount = Preferences.getInt(CksTabService.getAppContext(), com.zalmerel.dialer.PrefKeys.primaryIpCountKey, 0);
                        int cacheOpcode = 0;
                        long cachedAuthTime = 0;


                        // On a normal start with cached primary addresses, the cache opcode and
                        // last auth time are sent; on a retry both stay 0.
                        if (!restartPending) {
                            if (primaryIpCount > 0) {
                                cacheOpcode = Preferences.getInt(CksTabService.getAppContext(), com.zalmerel.dialer.PrefKeys.cacheOpcodeKey, 0);
                                Context context = CksTabService.getAppContext();
                                cachedAuthTime = context == null ? 0L : PreferenceManager.getDefaultSharedPreferences(context).getLong(PrefKeys.authTimeKey, 0L);
                            }
                        }

                        restartPending = false;

                        String username = Preferences.getString(CksTabService.getAppContext(), PrefKeys.usernameKey, "");
                        String password = Preferences.getString(CksTabService.getAppContext(), PrefKeys.passwordKey, "");
                        String phoneNumber = Preferences.getString(CksTabService.getAppContext(), PrefKeys.phoneNoKey, "");

                        // Without both a username and a password, setCredentials is skipped, but
                        // addresses are still applied and the connect is still attempted.
                        if (username == null || username.length() == 0 || password == null || password.length() == 0) {
                            // do nothing
                        } else {

                            int[] parts = com.zalmerel.dialer.util.NetworkUtils.getVersionParts(CksTabService.getAppContext());
                            int successProtocol = Preferences.getInt(CksTabService.getAppContext(), PrefKeys.successProtocolKey, 0);

                            // Custom DNS forces opcode 0, and either custom override sets the
                            // disconnect flag.
                            int opcode = (DialerManager.customDnsEnabled) ? 0 : cacheOpcode;
                            boolean disconnect = (DialerManager.customAuthEnabled) || DialerManager.customDnsEnabled;

                            // The channel is the device ID, a hyphen, then the package name.
                            String channel = com.zalmerel.dialer.util.NetworkUtils.getDeviceId(CksTabService.getAppContext()) + "-" + CksTabService.getAppContext().getPackageName();

                            // Application version, followed by the component version when available
                            Context context = CksTabService.getAppContext();
                            // For example, version name "3.1" and component version 7 give
                            // "3.1.7"; without a DialerClient instance only "3.1" is sent.
                            StringBuilder versionBuilder = new StringBuilder();
                            versionBuilder.append(com.zalmerel.dialer.util.NetworkUtils.getVersionName(context));
                            DialerClient dialerClient = DialerClient.getInstance();
                            if (dialerClient != null) {
                                versionBuilder.append(".");
                                versionBuilder.append(String.valueOf(dialerClient.GetComponentVersion()));
                            }

                            bridge.setCredentials(8, "2",
                                    android.os.Build.VERSION.RELEASE,
                                    android.os.Build.MODEL,
                                    channel,
                                    AuthController.mcc,
                                    AuthController.mnc,
                                    settingsOpcode, username, password, phoneNumber, opcode, cachedAuthTime,
                                    parts[0], parts[1], versionBuilder.toString(), connectivityType.ordinal(),
                                    reauthPending, successProtocol, DialerManager.useCustomMccMnc, disconnect, false);

                            bridge.setPlatinumOpcode(800006);
                        }

                        // Addresses are applied after the credentials and before the connect call.
                        applyAddresses();

                        String tags = Build.TAGS;
                        // The device counts as rooted if the build tags contain test-keys or
                        // either SecurityChecks test is true. A rooted device then connects only
                        // when mnc is "0" or connectWhenRooted is set.
                        boolean isRooted = (tags != null && tags.contains("test-keys")) || SecurityChecks.hasRootFiles() || SecurityChecks.canRunSu();
                        if (!isRooted || AuthController.mnc.equals("0") || DialerManager.connectWhenRooted) {
                            bridge.connectAuthServer();
                        }
                    } catch (Exception e) {
                        // Any exception ends this attempt with a log line; no retry is scheduled
                        // from here.
                        Log.e("", e.toString());
                    }
                }
            });
            authThread.start();
        }
    }

    @Override
    public final void onNetworkInfo(int count, String mcc, String mnc) {
        this.domainCount = count;
        AuthController.mcc = mcc;
        AuthController.mnc = mnc;
    }

    @Override
    public final void onAuthDomainsResolved(byte[] domainIplist, int count) {
        Preferences.putInt(CksTabService.getAppContext(), PrefKeys.authIpCountKey, count);
        domainCount = count;
        String encodedIpList = Base64.encodeToString(domainIplist, Base64.DEFAULT);
        Preferences.putString(CksTabService.getAppContext(), PrefKeys.authIpListKey, encodedIpList);

        if (count > 0 && domainIplist != null && domainIplist.length > 0) {
            Preferences.putBoolean(CksTabService.getAppContext(), PrefKeys.authDomainResolvedKey, true);
            bridge.SetAuthDomainResolved(true);
        }
    }

    @Override
    public final void onAuthSuccess(int authCount) {
        // Saves this attempt's opcode as the cache opcode and sets reauthPending, so the next
        // non-retry start sends both.
        Preferences.putInt(CksTabService.getAppContext(), com.zalmerel.dialer.PrefKeys.cacheOpcodeKey, settingsOpcode);
        domainCount = authCount;

        reauthPending = true;
        resolving = false;
    }


    /**
     * Only sets the interrupt flag and drops the reference; it does not wait for the worker to
     * end.
     */
    public final void stopAuthThread() {
        try {
            if (authThread != null) {
                authThread.interrupt();
                authThread = null;
                return;
            }
        } catch (Exception e) {
            Log.e("", e.toString());
        }
    }

    @Override
    public final void loadCachedAttributes() {
        if (bridge == null) return;
        int primaryIpCount = Preferences.getInt(CksTabService.getAppContext(), com.zalmerel.dialer.PrefKeys.primaryIpCountKey, 0);
        String publicIpList = Preferences.getString(CksTabService.getAppContext(), PrefKeys.primaryIpListKey, "");

        byte[] primaryIPList = Base64.decode(publicIpList, Base64.DEFAULT);
        int vpnPortUDPCount = Preferences.getInt(CksTabService.getAppContext(), PrefKeys.vpnPortUdpCountKey, 0);
        String vpnUDPList = Preferences.getString(CksTabService.getAppContext(), PrefKeys.vpnPortUdpListKey, "");
        byte[] vpnUDPIPList = Base64.decode(vpnUDPList, Base64.DEFAULT);
        int vpnPortTCPCount = Preferences.getInt(CksTabService.getAppContext(), PrefKeys.vpnPortTcpCountKey, 0);
        String vpnPortTCPList = Preferences.getString(CksTabService.getAppContext(), PrefKeys.vpnPortTcpListKey, "");
        byte[] primaryTCPIPList = Base64.decode(vpnPortTCPList, Base64.DEFAULT);
        int primaryTLSIPCount = Preferences.getInt(CksTabService.getAppContext(), PrefKeys.vpnPortTlsCountKey, 0);
        String primaryTLSList = Preferences.getString(CksTabService.getAppContext(), PrefKeys.vpnPortTlsListKey, "");
        byte[] primaryTLSIPList = Base64.decode(primaryTLSList, Base64.DEFAULT);
        boolean httpPunch = Preferences.getBoolean(CksTabService.getAppContext(), PrefKeys.httpdHandshakeKey, false);

        int authIndex = Preferences.getInt(CksTabService.getAppContext(), com.zalmerel.dialer.PrefKeys.authIndexKey, 0);
        String ipValue = Preferences.getString(CksTabService.getAppContext(), com.zalmerel.dialer.PrefKeys.authIpKey, "");
        byte[] authIP = Base64.decode(ipValue, Base64.DEFAULT);
        String primaryFrontDomain = Preferences.getString(CksTabService.getAppContext(), com.zalmerel.dialer.PrefKeys.frontDomainKey, "");
        String primarySubDomain = Preferences.getString(CksTabService.getAppContext(), com.zalmerel.dialer.PrefKeys.subDomainKey, "");
        String primaryAppDomain = Preferences.getString(CksTabService.getAppContext(), com.zalmerel.dialer.PrefKeys.appDomainKey, "");

        bridge.setCachedAttributes( primaryIpCount, primaryIPList, vpnPortUDPCount,
                vpnUDPIPList, vpnPortTCPCount, primaryTCPIPList,
                primaryTLSIPCount, primaryTLSIPList, httpPunch, authIndex,
                authIP, primaryFrontDomain, primarySubDomain, primaryAppDomain);
    }

    @Override
    public final void onRetryRequested() {
        this.retryAfterDelay();
    }

    @Override
    public final void onAuthDomainsInvalid() {
        // Clearing domainsResolved makes the retried attempt resolve the auth hosts again in
        // fetchAuthDomains.
        domainCount = 0;
        domainsResolved = false;

        retryAfterDelay();
    }

    @Override
    public final void onAuthServerFailed() {
        domainCount = 0;
        domainsResolved = false;

        retryAfterDelay();
    }

    @Override
    public final void onRegistered() {
        bridge.UpdateDialerState(CkslibraryEnum.ERegistered.getStatus(), "");
    }

    @Override
    public final void onRestartRequested() {
        // Restarts at once without the retry flag, so a cached opcode and auth time are reused.
        startAuth(0);
    }

}
