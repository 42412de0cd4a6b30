package com.zaldavio.util;

import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * This machine's hardware address.
 */
public final class MacAddress
{
    private MacAddress()
    {
    }

    /**
     * The address of the first network interface that has one, as hex pairs joined by "-"; an
     * empty string when there is none. It never throws.
     */
    public static String getAddress()
    {
        try
        {
            for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();)
            {
                byte[] mac = ((NetworkInterface)e.nextElement()).getHardwareAddress();
                if (mac == null || mac.length == 0)
                    continue;
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < mac.length; i++)
                    sb.append((i > 0 ? "-" : "") + String.format("%02X", mac[i]));
                return sb.toString();
            }
        }
        catch (Exception e)
        {
            // no address to give
        }
        return "";
    }
}
