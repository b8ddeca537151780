/*
 * Callbacks for the stages of authentication and registration: resolved domains, success, network
 * details, failures, retries and completion.
 */
package com.zalmerel.dialer.callback;

public interface AuthCallback {
    void loadCachedAttributes();

    void onAuthDomainsResolved(byte[] domainIplist, int count);

    void onAuthSuccess(int authCount);

    void onNetworkInfo(int count, String mcc, String mnc);

    void onRestartRequested();

    void onAuthDomainsInvalid();

    void onAuthServerFailed();

    void onRetryRequested();

    void onRegistered();
}
