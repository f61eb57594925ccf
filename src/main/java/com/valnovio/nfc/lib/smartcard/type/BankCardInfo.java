/*
 * Serializable holder for a bank card's details, balance, service phone and payment limits, kept
 * in public fields that callers set and read directly.
 */
package com.valnovio.nfc.lib.smartcard.type;

import com.galtebex.signaturecertificate.IType;

import java.io.Serializable;

public class BankCardInfo implements IType,Serializable
{
	/**
	 * Stays fixed so stored serialized instances still match this class while its fields remain
	 * compatible.
	 */
	public static final long serialVersionUID = -1706201591256525225L;

	public String mAtc;
	public boolean mIsSupport = true;		//是否为支持本地应用(默认支持本地)
	public boolean mIsGetedBankInfo = false;//是否已获取银行信息(mIsSupport=true时才有效)
	public String mDcData;
	public String mCardNum;	//二磁卡号码
	public String mBankNam; //银行名称
	public String mBankLogoUrl;	//银行logo的url
	public String mCashBalance; //预计该卡的余额
	public String mBankPhone; //银行客服电话
	public int mMinAmount = 100; //最小支付金额 :(默认为100,单位为分,即1块钱).
	public int mMaxAmount = 100000; //最大支付金额：(客户端默认为100000,单位为分,即1000元)
	public String mBankId;
	public String mCardType;
	public String mJsonStr;
}
