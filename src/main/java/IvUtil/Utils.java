package IvUtil;

import java.io.File;

public class Utils
{
    /**
      * Returns the install directory named by the install.dir property, else
      * the default one; null when it is not a readable directory.
      */
    public static File findIntravueDir()
    {
        File dir = new File(System.getProperty("install.dir", "/opt/intravue"));
        if (!dir.isDirectory() || !dir.canRead())
            return null;
        return dir;
    }
}
