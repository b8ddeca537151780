/*
 * Preference key names and process-wide state, plus helpers that write groups of settings to the
 * default SharedPreferences. Byte arrays such as IP and port lists are saved Base64 encoded next
 * to a count, and each save helper writes through one editor and commits, so a group is stored
 * together. Some helpers also set static fields here or in AuthController (profileId, mcc, mnc)
 * that other code reads from memory. The update checks compare the stored
 * "lastdialerversionupdate" value with a given or installed version. Every helper does nothing, or
 * returns false, when the context is null.
 */
package com.zalmerel.dialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.zalmerel.dialer.auth.AuthController;
import com.zalmerel.dialer.util.NetworkUtils;

public final class PrefKeys {
    public static int lastRtpSeq;
    /**
     * Set by saveFullConfig and saveDnsAndAuthSettings and shown in the status report; it is kept
     * in memory only, not in preferences.
     */
    public static String profileId;

    /**
     * These values are the names data is stored under; changing one leaves anything already saved
     * under the old name unread.
     */
    public static String balanceIpKey = "balanceip";
    public static String balancePortKey = "balanceport";
    public static String ptimeKey = "ptime";
    public static String encryptKeyKey = "encryptkey";
    public static String accountNameKey = "accountName";
    public static String accountKeySetKey = "accountkeySet";
    public static String accountPrefix = "account@";
    public static String opcodeKey = "opcode";
    public static String cacheOpcodeKey = "cacheopcode";
    public static String usernameKey = "username";
    public static String passwordKey = "password";
    public static String phoneNoKey = "phoneno";
    public static String echoOptionKey = "echooption2";
    public static String audioOptionKey = "audiooption";
    /**
     * Each count key pairs with the list key after it, holding the count saved next to that Base64
     * list.
     */
    public static String primaryIpCountKey = "iNumberOfPrimaryIp";
    public static String primaryIpListKey = "primary_ip_list";
    public static String dnsIpCountKey = "iNumberOfDnsIp_v9";
    public static String dnsIpListKey = "dns_ip_list_v9";
    public static String reportIpCountKey = "iNumberOfReportIp";
    public static String reportIpListKey = "report_ip_list";
    public static String vpnPortUdpCountKey = "iNumberOfVpnPortUdp";
    public static String vpnPortUdpListKey = "vpn_port_list_udp";
    public static String vpnPortTcpCountKey = "iNumberOfVpnPortTcp";
    public static String vpnPortTcpListKey = "vpn_port_list_tcp";
    public static String vpnPortTlsCountKey = "iNumberOfVpnPortTls";
    public static String vpnPortTlsListKey = "vpn_port_list_tls";
    public static String httpdHandshakeKey = "httpd_handshake_supported";
    public static String frontDomainKey = "front_domain";
    public static String subDomainKey = "sub_domain";
    public static String appDomainKey = "app_domain";
    public static String authIndexKey = "auth_index";
    public static String authIpKey = "auth_ip";
    public static String authDomainValue = "";
    public static String quickRegKey = "quick_reg";
    public static String dialerValue = "";
    public static String usePhoneNoKey = "use_phone_no";
    public static String allowSipIncomingKey = "allow_sip_incoming";
    public static String reauthCountKey = "PREF_COUNT_REAUTHENTICATING";
    public static String reportSentKey = "bReportSend";
    public static String dnsVersionKey = "dns_received_for_version";
    public static String successProtocolKey = "pref_success_protocol";
    public static String ignoreSilenceKey = "pref_ignore_silence";
    public static String authIpListKey = "auth_ip_list";
    public static String authIpCountKey = "number_of_auth_ip";
    public static String authDomainResolvedKey = "auth_domain_resolved";
    public static String savedAuthIndexKey = "saved_auth_index";
    public static String forceUpdateKey = "force_update";
    public static String dialerNameKey = "dialername";
    public static String dialerFooterKey = "dialerfooter";
    public static String dialerIvrKey = "dialerivr";
    public static String dialerOpcodeEditKey = "dialeropcodeedit";
    public static String useBalanceServerKey = "bUseBalanceServer";
    public static String dialerBalanceUrlKey = "dialerbalanceurl";
    public static String dialerContactNameKey = "dialerContactName";
    public static String dialerContactNumberKey = "dialerContactNumber";
    public static String dialerContactIdKey = "dialerContactId";
    public static String authTimeKey = "authtime";
    public static String emptyValue = "";
    public static String noProfileKey = "noprofile";
    public static boolean opcodeEditAllowed = false;
    public static boolean echoOptionDefault = false;
    public static boolean flagThree = true;
    public static boolean flagFour = false;
    public static String nullableValue = null;
    /**
     * Updated by isEchoOptionEnabled each time it reads storage with a context.
     */
    public static boolean echoOptionEnabled = false;

    public static boolean defaultFlag = true;
    public static int unsetCount = -1;
    public static boolean connectivityChecked = false;

    /**
     * Writes the full server configuration in one commit, and also stores the installed version
     * name from the util helper under dnsVersionKey.
     */
    public static void saveFullConfig(Context context, int count, byte[] ips,
                                      int udpCount, byte[] udpPorts, int tcpCount, byte[] tcpPorts,
                                      int tlsCount, byte[] tlsPorts, boolean handshook, String front,
                                      String sub, String app, int index, byte[] authBytes, String name,
                                      String ivr, String footer, long authTime,
                                      int dnsIps, byte[] dnsBytes, int authIpCount,
                                      byte[] authIpBytes, String mcc, String mnc, String profile) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(primaryIpCountKey, count);
            // Base64 flag 0 is DEFAULT, which may add line breaks to long output; decoding with
            // DEFAULT, as StatusReportTask does, accepts them.
            edit.putString(primaryIpListKey, Base64.encodeToString(ips, 0));
            edit.putInt(vpnPortUdpCountKey, udpCount);
            edit.putString(vpnPortUdpListKey, Base64.encodeToString(udpPorts, 0));
            edit.putInt(vpnPortTcpCountKey, tcpCount);
            edit.putString(vpnPortTcpListKey, Base64.encodeToString(tcpPorts, 0));
            edit.putInt(vpnPortTlsCountKey, tlsCount);
            edit.putString(vpnPortTlsListKey, Base64.encodeToString(tlsPorts, 0));
            edit.putBoolean(httpdHandshakeKey, handshook);
            edit.putString(frontDomainKey, front);
            edit.putString(subDomainKey, sub);
            edit.putString(appDomainKey, app);
            edit.putInt(authIndexKey, index);
            edit.putString(authIpKey, Base64.encodeToString(authBytes, 0));
            edit.putString(dialerNameKey, name);
            edit.putString(dialerIvrKey, ivr);
            edit.putString(dialerFooterKey, footer);
            edit.putLong(authTimeKey, authTime);
            edit.putInt(dnsIpCountKey, dnsIps);
            edit.putString(dnsIpListKey, Base64.encodeToString(dnsBytes, 0));
            edit.putInt(authIpCountKey, authIpCount);
            edit.putString(authIpListKey, Base64.encodeToString(authIpBytes, 0));
            edit.putString(dnsVersionKey, NetworkUtils.getVersionName(context));
            // These three values are set in memory and not written to preferences, so they do not
            // survive the process ending.
            AuthController.mcc = mcc;
            AuthController.mnc = mnc;
            profileId = profile;
            // commit writes to disk before returning, unlike apply.
            edit.commit();
        }
    }

    /**
     * Replaces only the primary IP list, its count and the three port lists; the port counts and
     * every other setting keep their stored values.
     */
    public static void saveBackupConfig(Context context, int count, byte[] ips,
                                        byte[] udpPorts, byte[] tcpPorts, byte[] tlsPorts) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(primaryIpCountKey, count);
            edit.putString(primaryIpListKey, Base64.encodeToString(ips, 0));
            edit.putString(vpnPortUdpListKey, Base64.encodeToString(udpPorts, 0));
            edit.putString(vpnPortTcpListKey, Base64.encodeToString(tcpPorts, 0));
            edit.putString(vpnPortTlsListKey, Base64.encodeToString(tlsPorts, 0));
            edit.commit();
        }

    }

    /**
     * Updates just the dialer name, IVR, footer and auth time, which saveFullConfig also writes.
     */
    public static void saveDialerInfo(Context context, String name, String ivr, String footer, long authTime) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(dialerNameKey, name);
            edit.putString(dialerIvrKey, ivr);
            edit.putString(dialerFooterKey, footer);
            edit.putLong(authTimeKey, authTime);
            edit.commit();
        }
    }

    public static void saveReportIps(Context context, byte[] reportIps, int reportIpCount) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(reportIpCountKey, reportIpCount);
            edit.putString(reportIpListKey, Base64.encodeToString(reportIps, 0));
            edit.commit();
        }
    }

    /**
     * Overwrites the DNS, auth and report IP lists with their counts, plus the report, protocol,
     * silence and force-update values, and stamps the current version name; profileId changes in
     * memory only.
     */
    public static void saveDnsAndAuthSettings(Context context, byte[] dnsBytes,
                                              int dnsIpCount, byte[] authBytes,
                                              int authIpCount, byte[] reportIpBytes,
                                              int reportIpCount, boolean reportSend,
                                              int pref_success_protocol, boolean pref_ignore_silence,
                                              String profile, boolean forceUpdate) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(dnsIpCountKey, dnsIpCount);
            edit.putString(dnsIpListKey, Base64.encodeToString(dnsBytes, 0));
            edit.putInt(authIpCountKey, authIpCount);
            edit.putString(authIpListKey, Base64.encodeToString(authBytes, 0));
            edit.putInt(reportIpCountKey, reportIpCount);
            edit.putString(reportIpListKey, Base64.encodeToString(reportIpBytes, 0));
            edit.putBoolean(reportSentKey, reportSend);
            edit.putString(dnsVersionKey, NetworkUtils.getVersionName(context));
            edit.putInt(successProtocolKey, pref_success_protocol);
            edit.putBoolean(ignoreSilenceKey, pref_ignore_silence);
            profileId = profile;
            edit.putBoolean(forceUpdateKey, forceUpdate);
            edit.commit();
        }
    }

    /**
     * Returns the flag clearSavedCredentials sets; false when it was never set or there is no
     * context.
     */
    public static boolean isNoProfile(Context context) {
        boolean ret = false;
        if (context != null) {
            ret = Preferences.getBoolean(context, noProfileKey, false);
        }
        return ret;
    }

    /**
     * True when no version is stored, the stored one is empty, or it differs from version ignoring
     * case; e.g. stored "2.1" against "2.1" gives false, against "2.2" gives true. Only equality
     * is checked, not which is newer.
     */
    public static boolean isDialerUpdateRequired(Context context, String version) {
        boolean ret = false;
        if (context != null) {
            String dialerVersion = Preferences.getString(context, "lastdialerversionupdate", null);
            if (dialerVersion == null || dialerVersion.isEmpty() || !dialerVersion.equalsIgnoreCase(version)) {
                ret = true;
            }
        }
        return ret;
    }


    /**
     * Compares the stored version's first two dot-separated parts, as numbers, with the installed
     * major and minor from the util helper; e.g. stored "3.0" against installed 2.9 gives true,
     * "2.9" gives false, and "2.10" gives true since 10 > 9.
     */
    public static boolean isDialerUpdateAvailable(Context context) {
        boolean ret = false;
        if (context != null) {
            String dialerVersion = Preferences.getString(context, "lastdialerversionupdate", null);
            if (dialerVersion != null) {
                String[] versionSplit = dialerVersion.split("\\.");
                // Rejects too few or empty parts, e.g. "3", "3." or ".5"; a non-numeric part such
                // as "3.x" still makes parseInt throw NumberFormatException, which this method
                // does not catch.
                if (versionSplit.length >= 2 && versionSplit[0].length() > 0 && versionSplit[1].length() > 0) {
                    int major = Integer.parseInt(versionSplit[0]);
                    int minor = Integer.parseInt(versionSplit[1]);
                    int[] currentVersion = NetworkUtils.getVersionParts(context);
                    // The minor part decides only when the majors are equal, since a larger major
                    // has already made the first test true.
                    ret = (major > currentVersion[0] || ((major >= currentVersion[0]) && minor > currentVersion[1]));
                }
            }
        }
        return ret;
    }

    /**
     * Wipes every preference except opcode, username, password and phone number, which are read
     * first and written back, then sets noProfileKey.
     */
    public static void clearSavedCredentials(Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int opcode = prefs.getInt(opcodeKey, 0);
            String username = prefs.getString(usernameKey, "");
            String password = prefs.getString(passwordKey, "");
            String phone = prefs.getString(phoneNoKey, "");
            SharedPreferences.Editor edit = prefs.edit();
            // Within one commit clear is applied before the puts, whatever their call order, so
            // the four saved values come back.
            edit.clear();
            edit.putInt(opcodeKey, opcode);
            edit.putString(usernameKey, username);
            edit.putString(passwordKey, password);
            edit.putString(phoneNoKey, phone);
            edit.putBoolean(noProfileKey, true);
            edit.commit();
        }
    }

    /**
     * Reads echoOptionKey from storage and caches it in echoOptionEnabled; with no context it
     * returns false and leaves the cache unchanged.
     */
    public static boolean isEchoOptionEnabled(Context ctx) {
        boolean ret = false;
        if (ctx != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            ret = prefs.getBoolean(echoOptionKey, false);
            echoOptionEnabled = ret;
        }
        return ret;
    }

    /**
     * checkConnectivity in NetworkUtils returns Limited, Selected or Full; None is not produced
     * there.
     */
    public enum ConnectivityState {
        Connectivity_None,
        Connectivity_Limited,
        Connectivity_Selected,
        Connectivity_Full
    }
}
