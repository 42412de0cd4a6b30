/*
 * Stand-in for the printf-style number formatter that this project imports and no package
 * registry serves: the pattern is handed on to String.format.
 */
package com.horstmann.format;

import java.util.Locale;

public class Format
{
    private String pattern;

    public Format(String pattern)
    {
        this.pattern = pattern;
    }

    public String form(double value)
    {
        return String.format(Locale.ROOT, pattern, value);
    }
}
