package com.zaldavio.util;

import java.io.File;

/**
 * String helpers for the files that a project names.
 */
public final class StringUtil
{
    private StringUtil()
    {
    }

    /**
     * The path as a project file names it: the file's own name, which the project reader resolves
     * against the project's folder.
     */
    public static String escape(String path)
    {
        return new File(path).getName();
    }
}
