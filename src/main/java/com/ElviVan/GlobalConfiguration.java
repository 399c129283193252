/*
 * Holds process-wide static settings: user-type flags, operator codes, a shared call-log item list
 * and voice configuration, readable from any class.
 */
package com.ElviVan;

import java.util.ArrayList;

public class GlobalConfiguration {	
	public static boolean isPlutinumUser=true;
	public static long operatorCode=23986;
	public static boolean isBaseUser;
	public static long baseOperatorCode;
	public static ArrayList ItemsCallloglist = new ArrayList();
		
	
	public static String minuteSpeed="";
	public static int voice_configuration=3;
	
}
