/*
 * Waits five seconds, then restarts balance and authentication; exceptions are swallowed.
 */
package com.zalmerel.dialer;

final class Reconnector implements Runnable
{
	final DialerManager manager;

	Reconnector(DialerManager m)
	{
		manager = m;
	}

	@Override
	public final void run()
	{
		try {
			Thread.sleep(5000);
			manager.refreshBalance();
		} catch (Exception e) {
		}
	}

}
