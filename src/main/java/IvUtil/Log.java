package IvUtil;

/**
  * The program's log: every message goes to standard error.
  */
public class Log
{
    public static void log(String msg)
    {
        System.err.println(msg);
    }

    public static void log(char level, String msg)
    {
        System.err.println(level + " " + msg);
    }

    public static void logTrace(Throwable t)
    {
        t.printStackTrace();
    }
}
