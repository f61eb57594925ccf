/*
 * Mutable process-wide statics: a default smart card type and an Android Context that stays null
 * until some caller assigns it.
 */
package com.dramenia.UnionPayLib.util;

import android.content.Context;

import com.dramenia.UnionPayLib.smartcard.SmartCardType;

public class Constants {
	
	public static final String PATH = "LIB_PATH";
	
	public static SmartCardType SMARTDEVICE_TYPE = SmartCardType.TSM;
	public static Context context = null;
}
