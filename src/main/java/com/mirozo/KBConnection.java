package com.mirozo;

import com.mirozo.fastpath.Fastpath;
import com.mirozo.largeobject.LargeObjectManager;

import java.sql.SQLException;

/**
 * The driver's extensions to java.sql.Connection. An application casts its Connection to this
 * interface to reach them.
 */
public interface KBConnection
{
	/**
	 * @return the large-object API of this connection
	 */
	LargeObjectManager getLargeObjectAPI() throws SQLException;

	/**
	 * @return the fastpath (function call) API of this connection
	 */
	Fastpath getFastpathAPI() throws SQLException;

	/**
	 * @return the notifications received since the last call, or null if there are none
	 */
	KBNotification[] getNotifications();

	/**
	 * Registers the class (a KBobject subclass) that represents values of a server type.
	 *
	 * @param type the server type name
	 * @param name the class name
	 */
	void addDataType(String type, String name);
}
