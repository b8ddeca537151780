package com.zalmerel.dialer.callback;

public interface BalanceUrlListener {
    void onBalanceUrlReceived(String balanceUrl);
}
