/*
 * Groups the string values of one express payment card transaction, covering card data, bank
 * responses, amounts, codes and dates, as public fields with no behavior or validation; each
 * starts null until a caller assigns it.
 */
package com.valnovio.nfc.lib.smartcard.type;

public class ExpressPayCard 
{
	public String mAip; 										   //应用交互特征(BANK指定的应用) 
	public String mApplicationInfoData; 		   //个人化信息数据(BANK指定的应用) 
	public String mCardApplicationInfoData;       //扩展应用信息数据	 (BANK指定的应用) 
	public String mApplitaionCryptoGram;        //银行返回的卡片 AC 
	public String mTerminalPerformance; 	       //终端性能 
	public String mBankAuthData; 	              //银行返回的数据(发卡行认证数据) 
	public String mBankScript1; 	              //银行返回的脚本数据 
	public String mBankScript2; 	              //银行返回的脚本数据 
	public String mTranMoney;
	public String mOtherMoney;
	public String mCountryCode;
	public String mtranCurrencyCode;
	public String mTranType;
	public String mTranDate;
	public String mTranAtc;
	public String mUnknownData;
	public String mVerificationResult;
}
