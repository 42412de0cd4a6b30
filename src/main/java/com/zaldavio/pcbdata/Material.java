/*
 * Stores the electrical properties of one material, read through getters, and labels it Dielectric
 * or Metal from its conductivity when built.
 */
package com.zaldavio.pcbdata;

import java.io.Serializable;

public final class Material
    implements Serializable
{

    /**
     * Both labels are static and reassignable; LayerMaterialTable compares a material's type to
     * dielectricLabel by reference, so it relies on this exact object.
     */
    public static String dielectricLabel = "Dielectric";
    public static String metalLabel = "Metal";
    private static boolean autoClassify = true;
    /**
     * Being static and public, a change here applies only to materials constructed afterwards.
     */
    public static double conductivityLimit = 50000D;
    String type;
    double dielectricConstant;
    double lossTangent;
    double permeability;
    double conductivity;

    /**
     * The fifth argument is not stored anywhere.
     */
    public Material(String type, double dielectricConstant, double lossTangent, double permeability, double ignoredValue, double conductivity)
    {
        this.type = type;
        this.dielectricConstant = dielectricConstant;
        this.lossTangent = lossTangent;
        this.permeability = permeability;
        this.conductivity = conductivity;
        // autoClassify is never changed in this class, so the passed type is always replaced. A
        // conductivity of 60000 gives Metal, and 50000 gives Dielectric.
        if(autoClassify)
            if(this.conductivity > conductivityLimit)
                this.type = metalLabel;
            else
                this.type = dielectricLabel;
    }

    public final String getType()
    {
        return type;
    }

    public final double getDielectricConstant()
    {
        return dielectricConstant;
    }

    public final double getLossTangent()
    {
        return lossTangent;
    }

    public final double getPermeability()
    {
        return permeability;
    }

    public final double getConductivity()
    {
        return conductivity;
    }

}
