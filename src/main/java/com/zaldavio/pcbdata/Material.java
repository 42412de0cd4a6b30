package com.zaldavio.pcbdata;

import java.io.Serializable;

public final class Material
    implements Serializable
{

    public static String dielectricLabel = "Dielectric";
    public static String metalLabel = "Metal";
    private static boolean autoClassify = true;
    public static double resistanceLimit = 50000D;
    String type;
    double lowerBound;
    double upperBound;
    double nominal;
    double sheetResistance;

    /**
     * ignoredValue is not stored.
     */
    public Material(String type, double lowerBound, double upperBound, double nominal, double ignoredValue, double sheetResistance)
    {
        this.type = type;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.nominal = nominal;
        this.sheetResistance = sheetResistance;
        // autoClassify is never changed in this class, so the passed type is always replaced. A
        // sheet resistance of 60000 gives Metal, and 50000 gives Dielectric.
        if(autoClassify)
            if(this.sheetResistance > resistanceLimit)
                this.type = metalLabel;
            else
                this.type = dielectricLabel;
    }

    public final String getType()
    {
        return type;
    }

    public final double getLowerBound()
    {
        return lowerBound;
    }

    public final double getUpperBound()
    {
        return upperBound;
    }

    public final double getNominal()
    {
        return nominal;
    }

    public final double getSheetResistance()
    {
        return sheetResistance;
    }

}
