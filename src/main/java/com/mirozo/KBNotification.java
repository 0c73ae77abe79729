package com.mirozo;

/**
 * An asynchronous notification (NOTIFY) received from the server.
 */
public interface KBNotification
{
	/**
	 * @return the name of the notification (the condition that was notified)
	 */
	String getName();

	/**
	 * @return the process id of the server backend that sent the notification
	 */
	int getPID();
}
