/*
 * Collects serialized DataPackage commands back to back in a fixed 1000-byte array, and refuses
 * any package that would overflow it. Each push overload builds a DataPackage from its arguments
 * and passes it to push(DataPackage), the only place where mBufLen advances. length and toString
 * expose only the filled prefix.
 */
package com.brabevia.kmlib.kmprintAsync;

import com.brabevia.kmlib.kmcommon.common.KMArrays;

public class PackageBuffer {
  public static final int BUFFER_MAX_LENGTH = 1000;
  public final byte[] mBuffer = new byte[BUFFER_MAX_LENGTH];
  public int mBufLen = 0;

  public boolean push(DataPackage dp){
    int l = dp.getPackageLen();
    // A package that does not fit leaves the buffer untouched. For example, with mBufLen 995, a
    // 6-byte package gives 1001, which is over 1000, so push returns false.
    if(mBufLen + l > BUFFER_MAX_LENGTH){
      return false;
    }

    KMArrays.copyTo(mBuffer, mBufLen, dp.toBytes());
    mBufLen += l;
    return true;
  }

  public boolean push(byte cmd){
    return push(new DataPackage(cmd));
  }

  public boolean push(byte cmd, byte[] data){
    return push(new DataPackage(cmd, data));
  }

  public boolean push(byte cmd, byte subCmd){
    return push(new DataPackage(cmd, subCmd));
  }

  public boolean push(byte cmd, byte n1, byte n2){
    return push(new DataPackage(cmd, n1, n2));
  }

  public boolean push(byte cmd, byte n1, byte n2, byte n3){
    return push(new DataPackage(cmd, n1, n2, n3));
  }

  public boolean push(byte cmd, short data, boolean isE16){
    return push(new DataPackage(cmd, data, isE16));
  }

  public boolean pushEBV(byte cmd, short n){
    // Same as push(cmd, n, true).
    return push(new DataPackage(cmd, n, true));
  }

  public int length(){
    return mBufLen;
  }

  @Override
  public String toString() {
    return KMArrays.toString(mBuffer, 0, mBufLen, KMArrays.HexSeperator.WithOx);
  }
}
