/*
 * Callback that receives a balance URL forwarded by DialerClient.receivedBalanceURL.
 */
package com.zalmerel.dialer.callback;

public interface BalanceUrlListener {
    void onBalanceUrl(String balanceUrl);
}
