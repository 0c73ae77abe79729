package com.mirozo;

/**
 * A result set read from a server REFCURSOR value.
 */
public interface KBRefCursorResultSet
{
}
