/*
 * Wraps the android.util.Log verbose, debug, error, info and warning calls behind one static
 * switch, so that calling doLog(false) silences logging everywhere; while logging is on, each
 * wrapper returns the platform call's result, and while it is off, each returns 0.
 */
package com.zensara.util.log;

public class Log
{
    static private boolean  m_doLog = true;

    static public void doLog(boolean doLog)
    {
        m_doLog = doLog;
    }

    static public int v(String tag, String string)
    {
        int ret = 0;
        // When logging is off, nothing is written and 0 is returned, so a caller cannot tell a
        // suppressed message from one the platform reported as zero bytes written.
        if ( m_doLog ) ret = android.util.Log.v(tag, string);
        return ret;
    }

    static public int d(String tag, String string)
    {
        int ret = 0;
        if ( m_doLog ) ret = android.util.Log.d(tag, string);
        return ret;
    }
    
    static public int e(String tag, String string)
    {
        int ret = 0;
        if ( m_doLog ) ret = android.util.Log.e(tag, string);
        return ret;
    }

    static public int e(String tag, String string, Exception excp)
    {
        int ret = 0;
        if ( m_doLog ) ret = android.util.Log.e(tag, string, excp);
        return ret;
    }

    static public int i(String tag, String string)
    {
        int ret = 0;
        if ( m_doLog ) ret = android.util.Log.i(tag, string);
        return ret;
    }

    static public int w(String tag, String string)
    {
        int ret = 0;
        if ( m_doLog ) ret = android.util.Log.w(tag, string);
        return ret;
    }
}
