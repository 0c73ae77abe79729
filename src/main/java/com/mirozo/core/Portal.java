package com.mirozo.core;

import java.nio.charset.StandardCharsets;

/**
 * A portal of the extended query protocol. A null name is the unnamed portal.
 */
public class Portal
{
	private String portalName;
	private byte[] encodedPortalName;

	public Portal(String portalName)
	{
		this.portalName = portalName;
		// The name is encoded once here, so every caller gets the same bytes without encoding
		// again. A null name stays null.
		this.encodedPortalName = (portalName == null) ? null : portalName.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * @return the portal name as bytes (without terminator), or null for the unnamed portal
	 */
	public byte[] getEncodedPortalName()
	{
		return encodedPortalName;
	}

	/**
	 * Null for the unnamed portal.
	 */
	public String toString()
	{
		return portalName;
	}
}
