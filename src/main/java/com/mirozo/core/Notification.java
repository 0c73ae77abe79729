package com.mirozo.core;

import com.mirozo.KBNotification;

/**
 * An asynchronous notification: the notified name and the pid of the notifying backend.
 */
public class Notification implements KBNotification
{
	/**
	 * Both fields are set only by the constructor. No setter exists, so a notification does not
	 * change after it is built.
	 */
	private String name;
	private int pid;

	public Notification(String name, int pid)
	{
		this.name = name;
		this.pid = pid;
	}

	public String getName()
	{
		return name;
	}

	public int getPID()
	{
		return pid;
	}
}
