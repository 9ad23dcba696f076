// Stand-in for the ICBC pay SDK's host settings (com.icbc.paysdk.a.a_2): the two server hosts the app
// sets at start (MyApplication). The stand-in keeps them only; it never contacts them.
package com.icbc.paysdk.a;

public class a_2 {

    /** First pay host; null until the app sets it. */
    public static String c;

    /** Second pay host; null until the app sets it. */
    public static String d;
}
