/*
 * Converts between byte arrays and the text forms of binary and bit values. For database version
 * 40100 and above the text is two hex digits per byte, and for older versions it is a
 * backslash-octal escape form. Strings of '0'/'1' characters are packed into bytes and printed
 * back as bits. Only toBytes and toSYSString consult the connection; they use its version to
 * choose the format.
 */
package com.mirozo.util;

import com.mirozo.core.BaseConnection;

import java.sql.SQLException;
import java.sql.Types;

public class KBbytea {
    public static final int byteSize = 8;
    public static final boolean WITHOUT_PREFIX_SUFFIX = false;
    public static final boolean WITH_PREFIX_SUFFIX = true;
    public static final int TYPE_BIT_VARYING = -1;

    public static byte[] toBytes(byte[] string, BaseConnection conn) throws SQLException {
        if (conn.getDatabaseVersion() >= 40100) {
            return toBytesV4(string);
        }
        return toBytesV3(string);
    }

    /**
     * Bits are packed most-significant first, and a leading partial group fills the first byte.
     * Example: "101100001" (9 chars) gives byte 1 from the first char, then 0x61 from the last
     * eight.
     */
    public static byte[] binaryStringToBytes(byte[] string, BaseConnection conn) throws SQLException {
        if (string == null) {
            return null;
        }
        if (string.length == 0) {
            return string;
        }
        int length = string.length / byteSize;
        int remain = string.length % byteSize;
        if (remain != 0) {
            length++;
        } else {
            // When the length is an exact multiple of 8, the first byte takes a full eight
            // characters.
            remain = byteSize;
        }
        byte[] ret = new byte[length];
        ret[0] = 0;
        for (int i = 0; i < remain; i++) {
            ret[0] = (byte) ((ret[0] << 1) + (string[i] - 48));
        }
        for (int i = 1; i < length; i++) {
            ret[i] = 0;
            for (int j = 0; j < byteSize; j++) {
                ret[i] = (byte) ((ret[i] << 1) + (string[remain + ((i - 1) * byteSize) + j] - 48));
            }
        }
        return ret;
    }

    /**
     * Only Types.BIT is rendered; any other sqlType returns an empty string.
     */
    public static String toSYSBinaryString(byte[] string, int sqlType, int logicalLength, boolean withPrefixSuffix) throws SQLException {
        int fill;
        StringBuffer sb = new StringBuffer();
        if (sqlType == Types.BIT) {
            if (string == null) {
                return null;
            }
            if (string.length == 0) {
                // An empty array gives "" or, when requested, only the literal prefix and suffix.
                return !withPrefixSuffix ? "" : new StringBuffer().append(KBTypeInfo.getAllTypeInfo()[25].getLiteralPrefix()).append(KBTypeInfo.getAllTypeInfo()[25].getLiteralSuffix()).toString();
            }
            int start = 0;
            // Varying bit strings drop the leading zero bits of the first byte but always keep its
            // last bit. Example: 0x05 prints "101".
            if (logicalLength == TYPE_BIT_VARYING) {
                fill = 0;
                start = 7;
            } else {
                fill = logicalLength - (string.length * byteSize);
                if (fill > 0) {
                    start = 0;
                } else {
                    // For a fixed length, the unused high bits of the first byte are skipped.
                    // Example: length 5 with byte 0x15 gives start 3 and prints "10101". When the
                    // length exceeds the stored bits, zeros are padded in front instead; for
                    // example, length 12 with one byte gives 4 zeros.
                    start = (byteSize - (logicalLength % byteSize)) % byteSize;
                }
            }
            if (withPrefixSuffix) {
                sb.append(KBTypeInfo.getAllTypeInfo()[25].getLiteralPrefix());
            }
            for (int i = 0; i < fill; i++) {
                sb.append('0');
            }
            int temp = string[0] & 255;
            boolean first = ((temp >> 7) & 1) == 0 && 0 < start;
            for (int j = 0; j < byteSize; j++) {
                // Once a 1 bit or the start position is reached, every remaining bit of the first
                // byte is printed.
                if (!first || (((temp >> (7 - j)) & 1) != 0 || j >= start)) {
                    first = false;
                    sb.append((char) (((temp >> (7 - j)) & 1) + 48));
                }
            }
            // Every byte after the first contributes all 8 bits.
            for (int i = 1; i < string.length; i++) {
                int temp2 = string[i] & 255;
                for (int j = 0; j < byteSize; j++) {
                    sb.append((char) (((temp2 >> (7 - j)) & 1) + 48));
                }
            }
            if (withPrefixSuffix) {
                sb.append(KBTypeInfo.getAllTypeInfo()[25].getLiteralSuffix());
            }
        }
        return sb.toString();
    }

    public static String toSYSString(byte[] string, BaseConnection conn, int sqlType, boolean withPrefixSuffix) throws SQLException {
        if (conn.getDatabaseVersion() >= 40100) {
            return toSYSStringV4(string, sqlType, withPrefixSuffix);
        }
        return toSYSStringV3(string);
    }

    /**
     * Decodes the escape form: a pair of backslashes becomes one backslash, a backslash followed
     * by three octal digits becomes one byte, and every other byte is copied. Example: "\101"
     * gives 65. Since the output is never longer than the input, it is built in an input-sized
     * array and then trimmed to pos.
     */
    public static byte[] toBytesV3(byte[] string) throws SQLException {
        if (string == null) {
            return null;
        }
        int stringLength = string.length;
        byte[] retVal = new byte[stringLength];
        int pos = 0;
        int i = 0;
        while (i < stringLength) {
            if (string[i] != 92) {
                retVal[pos] = string[i];
            } else if (string[i + 1] == 92) {
                retVal[pos] = string[i + 1];
                i++;
            } else {
                int lval = ((((string[i + 1] - 48) * 8) + (string[i + 2] - 48)) * 8) + (string[i + 3] - 48);
                // Octal values above 127 are moved into the signed byte range. Example: "\377"
                // gives 255, which becomes -1.
                if (lval > 127) {
                    lval -= 256;
                }
                retVal[pos] = (byte) lval;
                i += 3;
            }
            pos++;
            i++;
        }
        byte[] l_retval = new byte[pos];
        System.arraycopy(retVal, 0, l_retval, 0, pos);
        return l_retval;
    }

    public static String toSYSStringV3(byte[] string) throws SQLException {
        if (string == null) {
            return null;
        }
        StringBuffer sbuf = new StringBuffer();
        for (int i = 0; i < string.length; i++) {
            int val = string[i];
            if (val < 0) {
                val += 256;
            }
            // Printable ASCII 32..126 is kept as-is, except that a backslash is doubled; every
            // other byte becomes a backslash and three octal digits, so byte 10 becomes "\012".
            if (val >= 32 && val <= 126) {
                if (string[i] == 92) {
                    sbuf.append("\\\\");
                } else {
                    sbuf.append((char) string[i]);
                }
            } else {
                sbuf.append("\\");
                // The top octal digit only ever holds two bits, since a byte has 8 bits.
                sbuf.append((char) (48 + ((val >> 6) & 3)));
                sbuf.append((char) (48 + ((val >> 3) & 7)));
                sbuf.append((char) (48 + (val & 7)));
            }
        }
        return sbuf.toString();
    }

    /**
     * Writes two uppercase hex digits per byte, with a prefix taken from one of two type entries
     * chosen by whether the type is BLOB, and a closing single quote.
     */
    public static String toSYSStringV4(byte[] string, int sqlType, boolean withPrefixSuffix) throws SQLException {
        if (string == null) {
            return null;
        }
        int val = 0;
        StringBuffer sbuf = new StringBuffer();
        if (withPrefixSuffix) {
            if (sqlType == Types.BLOB) {
                sbuf.append(KBTypeInfo.getAllTypeInfo()[6].getLiteralPrefix());
            } else {
                sbuf.append(KBTypeInfo.getAllTypeInfo()[1].getLiteralPrefix());
            }
        }
        for (int i = 0; i < string.length; i++) {
            val = string[i] & 255;
            // Digit values 10 to 15 would land past '9', so they are shifted onto 'A'..'F'.
            // Example: 0xAB gives "AB".
            if (48 + ((val >> 4) & 15) > 57) {
                sbuf.append((char) (55 + ((val >> 4) & 15)));
            } else {
                sbuf.append((char) (48 + ((val >> 4) & 15)));
            }
            if (48 + (val & 15) > 57) {
                sbuf.append((char) (55 + (val & 15)));
            } else {
                sbuf.append((char) (48 + (val & 15)));
            }
        }
        if (withPrefixSuffix) {
            sbuf.append("'");
        }
        return sbuf.toString();
    }

    /**
     * Every pair of hex digits becomes one byte, with both a-f and A-F accepted; any other
     * character is read as a decimal digit by subtracting '0'. Example: "4f" gives 4*16+15 = 79.
     */
    public static byte[] toBytesV4(byte[] string) throws SQLException {
        if (string == null) {
            return null;
        }
        int stringLength = string.length;
        byte[] retVal = new byte[stringLength / 2];
        // Odd lengths are rejected. Example: length 5 gives 2 output bytes, and 2*2 does not equal
        // 5.
        if (string.length != retVal.length * 2) {
            throw new SQLException("byte[].length in database is invalid:" + stringLength);
        }
        int pos = 0;
        int i = 0;
        while (i < stringLength) {
            retVal[pos] = 0;
            if (string[i] >= 97 && string[i] <= 102) {
                retVal[pos] = (byte) ((string[i] - 97) + 10);
            } else if (string[i] < 65 || string[i] > 70) {
                retVal[pos] = (byte) (string[i] - 48);
            } else {
                retVal[pos] = (byte) ((string[i] - 65) + 10);
            }
            retVal[pos] = (byte) (retVal[pos] << 4);
            i++;
            if (string[i] >= 97 && string[i] <= 102) {
                retVal[pos] = (byte) (retVal[pos] + (string[i] - 97) + 10);
            } else if (string[i] < 65 || string[i] > 70) {
                retVal[pos] = (byte) (retVal[pos] + (string[i] - 48));
            } else {
                retVal[pos] = (byte) (retVal[pos] + (string[i] - 65) + 10);
            }
            pos++;
            i++;
        }
        byte[] l_retval = new byte[pos];
        System.arraycopy(retVal, 0, l_retval, 0, pos);
        return l_retval;
    }
}
