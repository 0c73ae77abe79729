package com.mirozo.util;

import com.mirozo.core.KB_Stream;
import com.mirozo.jdbc2.AbstractJdbc2Connection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A plain stand-in for integrated Windows sign-in: the Windows sign-in service is not used here.
 * On authentication request 7 the driver answers with the operating-system account, sending a
 * password message that carries the name of the user running this JVM (system property
 * user.name).
 */
public class WindowsAuth
{
	private WindowsAuth()
	{
	}

	public static void windowsSendAuth(AbstractJdbc2Connection conn) throws IOException
	{
		// The OS account name, not the connection user, is the body of the password message, in
		// UTF-8.
		byte[] user = System.getProperty("user.name").getBytes(StandardCharsets.UTF_8);
		KB_Stream stream = conn.getKBStream();
		stream.SendChar('p');
		// The length counts itself, the name and the terminating zero byte.
		stream.SendInteger(4 + user.length + 1, 4);
		stream.Send(user);
		stream.SendChar(0);
		stream.flush();
	}
}
