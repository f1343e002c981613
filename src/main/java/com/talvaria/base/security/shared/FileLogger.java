/*
 * Appends timestamped lines to "DsSecurityProvider.log" in a configurable directory, through one
 * shared instance returned by getLogger. Each write call checks the level, opens the file in
 * append mode, writes one line and closes the file. Any failure during the write is swallowed, so
 * it never reaches the caller. The level starts at OFF, so nothing is written until initialize
 * sets SEVERE or INFO.
 */
package com.talvaria.base.security.shared;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class FileLogger
{
    // use to specify logging control
    public static int OFF = 0;
    /**
     * Levels are ordered and the checks use <, so INFO (2) also passes the SEVERE check in logErr.
     */
    public static int SEVERE = 1;
    public static int INFO = 2;

    private static String LOG_FILE_NAME = "DsSecurityProvider.log";
    /**
     * Created on the first getLogger call and shared by every caller afterwards.
     */
    private static FileLogger logger = null;

    private int level = OFF;
    private String logPath;

    public static FileLogger getLogger()
    {
        if (logger == null)
        {
            logger = new FileLogger();
        }
        return logger;
    }

    private FileLogger()
    {
        // Default directory until initialize supplies another one.
        logPath = System.getProperty("user.home");
    }

    /**
     * Replaces the level and path for all users of the shared instance;
     * LoginUserRegistry.initialize calls it.
     */
    public void initialize(int level, String logPath)
    {
        this.logPath = logPath;
        this.level = level;
    }

    public int getLevel()
    {
        return level;
    }

    /**
     * deletes the existing log file.
     */
    public void delete()
    {
        // Creates the directory if it is missing, then removes the log file if present, so the
        // next write starts a new file.
        File file = new File(logPath);
        if (file.exists() == false)
        {
            file.mkdirs();
        }
        file = new File(file, LOG_FILE_NAME);
        if (file.exists() == true)
        {
            file.delete();
        }
    }

    private final FileOutputStream openLogStream() throws FileNotFoundException
    {
        File file = new File(logPath);
        if (file.exists() == false)
        {
            file.mkdirs();
        }

        file = new File(file, LOG_FILE_NAME);
        // The true flag appends, so existing entries are kept across calls and restarts.
        return new FileOutputStream(file.getAbsolutePath(), true);
    }

    public void entering(StackTrace location, Object[] parms)
    {
        // Needs INFO; at SEVERE or OFF nothing is written.
        if (getLevel() < INFO)
        {
            return;
        }
        try
        {
            FileOutputStream fos = openLogStream();
            PrintStream ps = new PrintStream(fos);
            StringBuffer buf = new StringBuffer();
            buf.append("[");
            buf.append(location.getTime());
            buf.append("]");
            buf.append("@[");
            buf.append(location.getLocation());
            buf.append("]: ENTRANCE { ");
            // Parameters are joined with commas, so {"bob", 3} gives "ENTRANCE { bob, 3 } "; a
            // null array throws inside the try and the entry is silently dropped.
            for (int i = 0; i < parms.length; i++)
            {
                if (i > 0)
                {
                    buf.append(", ");
                }
                buf.append(parms[i]);
            }
            buf.append(" } ");
            ps.println(buf.toString());
            ps.flush();
            // The file is closed after every line, so it is never held open between messages.
            ps.close();
            fos.flush();
            fos.close();
        }
        catch (Throwable e)
        {
        }
    }

    public void logErr(StackTrace location, String msg, Throwable t)
    {
        // Passes at SEVERE or INFO; a null Throwable fails inside the try and nothing is written.
        if (getLevel() < SEVERE)
        {
            return;
        }

        try
        {

            FileOutputStream fos = openLogStream();
            PrintStream ps = new PrintStream(fos);
            StringBuffer buf = new StringBuffer();
            buf.append("[");
            buf.append(location.getTime());
            buf.append("]");
            buf.append("@[");
            buf.append(location.getLocation());
            buf.append("]: MESSAGE: " + msg);
            buf.append(" EXCEPTION: ");
            buf.append("[" + t.getClass().getName() + "]: " + t.getMessage());

            ps.println(buf.toString());
            ps.flush();
            ps.close();
            fos.flush();
            fos.close();
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Same as the other logErr, but without the message part.
     */
    public void logErr(StackTrace location, Throwable t)
    {
        if (getLevel() < SEVERE)
        {
            return;
        }

        try
        {
            FileOutputStream fos = openLogStream();
            PrintStream ps = new PrintStream(fos);
            StringBuffer buf = new StringBuffer();
            buf.append("[");
            buf.append(location.getTime());
            buf.append("]");
            buf.append("@[");
            buf.append(location.getLocation());
            buf.append("]: EXCEPTION: ");
            buf.append("[" + t.getClass().getName() + "]: " + t.getMessage());

            ps.println(buf.toString());
            ps.flush();
            ps.close();
            fos.flush();
            fos.close();
        }
        catch (Throwable e)
        {
        }
    }

    public void logMsg(StackTrace location, String msg)
    {
        if (getLevel() < INFO)
        {
            return;
        }
        try
        {
            FileOutputStream fos = openLogStream();
            PrintStream ps = new PrintStream(fos);
            StringBuffer buf = new StringBuffer();
            buf.append("[");
            buf.append(location.getTime());
            buf.append("]");
            buf.append("@[");
            buf.append(location.getLocation());
            buf.append("]: ");
            buf.append(msg);

            ps.println(buf.toString());
            ps.flush();
            ps.close();
            fos.flush();
            fos.close();
        }
        catch (Throwable e)
        {
        }

    }

    /**
     * The whole trace is written as one logMsg entry, so it is recorded only at INFO, not at
     * SEVERE; a null Throwable writes nothing.
     */
    public void logStackTrace(StackTrace st, Throwable e)
    {
        if (e != null)
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(os));
            logMsg(st, os.toString());
        }
    }

  
}
