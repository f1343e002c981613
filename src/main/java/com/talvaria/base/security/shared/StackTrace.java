package com.talvaria.base.security.shared;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records when and where a log call was made: the time, and the caller's class
 * with the method and line that called make.
 */
public class StackTrace
{
    private String time;
    private String location;

    public static StackTrace make(Object caller)
    {
        StackTraceElement[] frames = new Throwable().getStackTrace();
        // frames[0] is make itself, so frames[1] is its caller. Calling make through a helper
        // would record the helper's method and line.
        StackTraceElement frame = frames[1];

        StackTrace st = new StackTrace();
        st.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        // The class comes from caller, not from the frame, so a subclass instance gives the
        // subclass name.
        st.location = caller.getClass().getName() + "." + frame.getMethodName() + ":" + frame.getLineNumber();
        return st;
    }

    public String getTime()
    {
        return time;
    }

    public String getLocation()
    {
        return location;
    }
}
