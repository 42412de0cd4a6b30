package com.zaldavio.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files ending in ".ext", in any case.
 */
public final class ExtensionFileFilter extends FileFilter
{
    private String extension;

    public ExtensionFileFilter(String ext)
    {
        extension = ext;
    }

    public boolean accept(File f)
    {
        return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
    }

    public String getDescription()
    {
        return "*." + extension;
    }

    /** Filters for the same extension are equal, so a chooser lists each one once. */
    public boolean equals(Object o)
    {
        return o instanceof ExtensionFileFilter && ((ExtensionFileFilter)o).extension.equalsIgnoreCase(extension);
    }

    public int hashCode()
    {
        return extension.toLowerCase().hashCode();
    }

    /**
     * The path with ".ext" appended, unless it ends in it already.
     */
    public static String withExtension(String path, String ext)
    {
        return path.endsWith("." + ext) ? path : path + "." + ext;
    }
}
