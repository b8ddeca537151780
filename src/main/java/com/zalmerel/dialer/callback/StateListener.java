/*
 * Callback for state changes; DialerClient's calls always pass a non-null message.
 */
package com.zalmerel.dialer.callback;

import com.component.CkslibraryEnum;

public interface StateListener  {
    void onStateChanged(CkslibraryEnum ckslibraryEnum, String msg);
}
