/*
 * Growable byte buffer: copy appends data, getBuffer returns a copy of the first endPos bytes, and
 * clear resets the length but keeps the capacity.
 */
package com.mirozo.util;

public class KBByteBuffer
{
  private static int BUF_SIZE = 8192;
  private byte[] buffer;
  private int endPos = 0;
  
  public int getEndPos() {
    return this.endPos;
  }
  
  public KBByteBuffer() {
    this.buffer = new byte[BUF_SIZE];
  }
  
  /**
   * Reads any index of the backing array, even past endPos, and the byte is returned
   * sign-extended.
   */
  public int getByte(int index) {
    return this.buffer[index];
  }
  
  public byte[] getBuffer() {
    byte[] retBuf = new byte[this.endPos];
    System.arraycopy(this.buffer, 0, retBuf, 0, this.endPos);
    return retBuf;
  }
  
  public void copy(byte[] sourceData, int offset)
  {
    // The buffer doubles its capacity or grows to the exact size needed, whichever is larger.
    // Example: capacity 8192 with endPos 8000, plus 500 new bytes, grows to 16384.
    if (this.endPos + sourceData.length - offset > this.buffer.length) {
      this.buffer = java.util.Arrays.copyOf(this.buffer, Math.max(this.buffer.length * 2, this.endPos + sourceData.length - offset));
    }
    System.arraycopy(sourceData, offset, this.buffer, this.endPos, sourceData.length - offset);
    
    this.endPos += sourceData.length - offset;
  }
  
  public void clear() {
    this.endPos = 0;
  }
}
