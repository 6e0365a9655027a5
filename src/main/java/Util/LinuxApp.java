package Util;

import IvUtil.Utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

public class LinuxApp
{
    /**
      * Registration code of a product key for a key code: MD5 over the key,
      * then the key code, as 32 uppercase hex characters.
      */
    public static String rc(String pk, String keyCode)
    {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(pk.getBytes());
            md5.update(keyCode.getBytes());
            return ProductKeyInfoFromPingDaemon.bytes2Hex(md5.digest());
        } catch (NoSuchAlgorithmException nsae) {
            IvUtil.Log.logTrace(nsae);
            return null;
        }
    }

    /**
      * The MAC address of the first non-loopback interface that has a 6-byte one, as
      * 12 uppercase hex characters; null when there is none.
      */
    public static String macAsKeyCode()
    {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte [] mac = ni.getHardwareAddress();
                if (!ni.isLoopback() && mac != null && mac.length == 6)
                    return ProductKeyInfoFromPingDaemon.bytes2Hex(mac);
            }
        } catch (SocketException se) {
            IvUtil.Log.logTrace(se);
        }
        return null;
    }

    /**
      * The key code of an appliance, a Linux machine with an install directory;
      * null elsewhere, where the ping daemon holds the license.
      */
    public static String applianceKeyCode()
    {
        if (!"Linux".equals(System.getProperty("os.name")) || Utils.findIntravueDir() == null)
            return null;
        return macAsKeyCode();
    }
}
