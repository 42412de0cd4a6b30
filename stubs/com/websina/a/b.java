/*
 * Stand-in for the commercial licence library that TraceAnalyzer.checkLicense() calls. It always
 * refuses: the licence holds no entry, is not valid and has no days left. No key, file, date or
 * setting changes that.
 */
package com.websina.a;

public class b
{
    /** The licence of this machine: always an empty one. */
    public static b a()
    {
        return new b();
    }

    /** The licence entry under this key: always empty. */
    public String a(String key)
    {
        return "";
    }

    /** Whether the licence is valid: never. */
    public boolean b()
    {
        return false;
    }

    /** Days left: none. */
    public int c()
    {
        return 0;
    }
}
