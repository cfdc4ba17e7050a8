/*
 * Holds six public String constants, each computed once during class initialization by passing a
 * fixed array of longs to a new StringDecoder and taking its toString result.
 */
package com.norsator.symmetric.console.impl;

/**
 * <p>Use this class to store string constants that should be obfuscated in
 * SymmetricDS Pro JAR files.</p>
 */
public class StringConstants {

    /**
     * Built from six longs, the longest array here; encodedTextB uses two and the remaining four
     * use three each.
     */
    public static final String encodedTextA = new StringDecoder(new long[] { -986868158257955134L, 3692159776236919258L, 
            -8568365670028431502L, 8821764855108017531L, -2286106255745703857L, -2880049749856290155L }).toString();

    public static final String encodedTextB = new StringDecoder(new long[] { 7827435347057178372L, 7473068586273492102L }).toString();

    public static final String encodedTextC = new StringDecoder(new long[] { -8063835186287749671L, -2085043689596481733L, 
            7440995299819036165L }).toString();

    public static final String encodedTextD = new StringDecoder(new long[] { -1754709145964460933L, -3376956867984332071L, 
            -6229321132596547640L }).toString();

    public static final String encodedTextE = new StringDecoder(new long[] { -744851592624774232L, -3211650222270319300L, 
            8394367700409047228L }).toString();

    public static final String encodedTextF = new StringDecoder(new long[] { -253593532032065493L, -2581730634611159998L, 
            -4896410199467082209L }).toString();

}
