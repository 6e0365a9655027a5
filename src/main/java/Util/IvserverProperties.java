package Util;

import IvUtil.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class IvserverProperties
{
    static File loadedFile = null;
    static long loadedModified = 0;

    /**
      * Loads ivserver.properties from the install directory into the System
      * properties, unless it is the same file, unchanged, as the one loaded last.
      */
    public static synchronized void updateCacheIfNeeded()
    {
        File dir = Utils.findIntravueDir();
        if (dir == null)
            return;
        File f = new File(dir, "ivserver.properties");
        long modified = f.lastModified();
        if (!f.canRead() || (f.equals(loadedFile) && modified == loadedModified))
            return;
        try (FileInputStream stream = new FileInputStream(f)) {
            Properties props = new Properties();
            props.load(stream);
            System.getProperties().putAll(props);
            loadedFile = f;
            loadedModified = modified;
        } catch (Exception e) {
            IvUtil.Log.logTrace(e);
        }
    }
}
