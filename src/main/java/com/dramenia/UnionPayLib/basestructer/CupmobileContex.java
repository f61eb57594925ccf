/*
 * Keeps values from the most recent transaction package in static fields that every caller in the
 * process shares. saveCupmobileContex copies six values from a CupmobileDataPackage, and DC data
 * and the application cryptogram can also be set on their own. Before any save, the string getters
 * return "" instead of null, while getLastApplicationCryptogram returns null until it is set.
 */
package com.dramenia.UnionPayLib.basestructer;

/**CupmobileContex
 * @function
 * This class contains global information that
 * is needed by the system to make transaction.
 *
 */
public class CupmobileContex
{
	private static String mLastTerminalId;
	private static String mLastTransactionAmount;
	private static String mLastAccountNumber1;
	private static String mLastICNumber;
	private static String mLastDCData;
	private static String mLastTransactionSubmitTime;
	private static byte[] mLastApplicationCryptogram;
	private CupmobileContex()
	{
		
	}
	/**reserve the last packet used information.
	 * @param cupmobilePackage
	 */
	public static void saveCupmobileContex(CupmobileDataPackage cupmobilePackage){
		// A save overwrites DC data but leaves the application cryptogram as it was, so a
		// cryptogram set earlier survives later saves.
		mLastTerminalId = cupmobilePackage.getTerminalId();
		mLastTransactionAmount = cupmobilePackage.getTransactionAmount();
		mLastAccountNumber1 = cupmobilePackage.getAccountNumber1();
		mLastICNumber = cupmobilePackage.getICNumber();
		mLastDCData = cupmobilePackage.getDCData();
		mLastTransactionSubmitTime = cupmobilePackage.getTransactionSubmitTime();
	}

	public static String getLastTerminalId() {
		return mLastTerminalId==null?"":mLastTerminalId;
	}



	public static String getLastTransactionAmount() {
		return mLastTransactionAmount==null?"":mLastTransactionAmount;
	}



	public static String getLastAccountNumber1() {
		return mLastAccountNumber1==null?"":mLastAccountNumber1;
	}



	public static String getLastICNumber() {
		return mLastICNumber==null?"":mLastICNumber;
	}



	public static String getLastDCData() {
		return mLastDCData==null?"":mLastDCData;
	}
	
	/**
	 * Replaces only DC data, so a later saveCupmobileContex will overwrite this value again.
	 */
	public static void setLastDCData(String data){
		mLastDCData=data;
	}



	public static String getLastTransactionSubmitTime() {
		return mLastTransactionSubmitTime==null?"":mLastTransactionSubmitTime;
	}
	public static byte[] getLastApplicationCryptogram() {
		return mLastApplicationCryptogram;
	}
	public static void setLastApplicationCryptogram(
			byte[] lastApplicationCryptogram) {
		CupmobileContex.mLastApplicationCryptogram = lastApplicationCryptogram;
	}
}
