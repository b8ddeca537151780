/*
 * Callback DialerManager.notifyListener uses to pass on states and messages.
 */
package com.zalmerel.dialer;

import com.component.CkslibraryEnum;

public interface StateListener {

	public void onStateChanged(CkslibraryEnum status, String message);
}
