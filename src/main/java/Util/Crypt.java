package Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Crypt
{
    /**
      * Keyed hash: SHA-1 over the seed's 8 bytes (big-endian), then the text,
      * as uppercase hex.
      */
    public static String hashIt(long seed, String text)
    {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(ByteBuffer.allocate(8).putLong(seed).array());
            sha.update(text.getBytes());
            return ProductKeyInfoFromPingDaemon.bytes2Hex(sha.digest());
        } catch (NoSuchAlgorithmException nsae) {
            IvUtil.Log.logTrace(nsae);
            return null;
        }
    }
}
