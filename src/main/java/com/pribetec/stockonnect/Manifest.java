/*
 * Holds the application's custom permission names as string constants for use in code.
 */
package com.pribetec.stockonnect;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.pribetec.stockonnect.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.pribetec.stockonnect.permission.RECEIVE_ADM_MESSAGE";
    }
}
