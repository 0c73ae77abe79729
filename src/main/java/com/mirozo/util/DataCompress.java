/*
 * Wraps native routines for compression, decompression, key generation and in-place encryption of
 * byte arrays. The native library is loaded during class initialisation, so the class cannot be
 * used if that load fails.
 */
package com.mirozo.util;

public class DataCompress
{
  /**
   * Length in bytes of each key that genKey produces.
   */
  public static int KEY_LEN = 8;
  
  private static native int Compress(byte[] srcBuf, int srcLen, byte[] dstBuf, int dstLen, int level);
  
  private static native int Uncompress(byte[] srcBuf, int srcLen, byte[] destBuf, int destLen);
  
  private static native int XorEncrypt(byte[] Data, int DataLen, String key);
  
  private static native int MakeEncryptKey(int key, byte[] outKey, int outKeyLen);
  
  private static native int UncompressSize(byte[] data, int len);
  
  private static native int MaxCompressSize(int size);
  
  static
  {
    System.loadLibrary("kci");
  }
  
  /**
   * Allocates the worst-case output size reported by MaxCompressSize, compresses into it, then
   * trims the array to the length Compress returns.
   */
  public static byte[] packMessage(byte[] data, int level)
  {
    int maxzipLen = MaxCompressSize(data.length);
    byte[] bytes = new byte[maxzipLen];
    
    int len = Compress(data, data.length, bytes, maxzipLen, level);
    byte[] data2 = new byte[len];
    System.arraycopy(bytes, 0, data2, 0, len);
    return data2;
  }
  


  /**
   * The output array is sized from the length UncompressSize reads out of the compressed data.
   */
  public static byte[] unPackMessage(byte[] zipData)
  {
    int len = zipData.length;
    int size = UncompressSize(zipData, len);
    byte[] uzipData = new byte[size];
    Uncompress(zipData, len, uzipData, size);
    return uzipData;
  }
  


  public static byte[] genKey(int num)
  {
    byte[] key = new byte[KEY_LEN];
    MakeEncryptKey(num, key, KEY_LEN);
    return key;
  }
  


  /**
   * Changes msg in place and returns the same array; the key bytes are turned into a String using
   * the platform default charset.
   */
  public static byte[] Encrypt(byte[] msg, int msgLen, byte[] key)
  {
    XorEncrypt(msg, msgLen, new String(key));
    return msg;
  }
}
