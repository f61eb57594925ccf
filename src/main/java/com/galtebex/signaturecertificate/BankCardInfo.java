/*
 * Serializable holder for one bank card's details: number, type, alias, bank, phone numbers, logo
 * address, location, status and query state. Every string field except the last-use time starts
 * empty. The class constants give fixed values for card type, card source and query state.
 */
package com.galtebex.signaturecertificate;

import java.io.Serializable;

public class BankCardInfo implements IType, Serializable {
	/**
	 * Fixed, so that serialized instances stay readable after the class changes.
	 */
	private static final long serialVersionUID = -1053593079532058859L;

	private int mIndex = 0;
	
	private String mCardId = "";
	
	private String mCardNo = "";
	
	private String mCardType = "";

	private String mCardAlias = "";
	
	private String mPayPhoneNum = "";
	
	private String mBankName = "";

	/**
	 * Unlike the other strings, this one starts null, so getLastUseTime can return null.
	 */
	private String mLastUseTime;
	
	private String mLogoUrl = "";
	
	private String mBankPhoneNum = "";

	private String mStatus = "";
	
	private String mCardFrom = "";
	
	private String mProvince = "";
	
	private String mCity = "";
	
	private String mBranchBank = "";
	
	private String mQueryState = "";

	public static final String CARD_TYPE_LOANCARD = "贷记卡";

	public static final String CARD_TYPE_CREDITCARD = "信用卡";

	public static final String CARD_TYPE_DEBITCARD = "借记卡";

	public static final String CARD_TYPE_DEPOSITCARD = "储蓄卡";

	public static final String CARD_TYPE_PREPAIDCARD = "储值卡";
	
	/**
	 * Card source values; each string equals its constant's name.
	 */
	public static final String CARD_FROM_SD = "CARD_FROM_SD";
	
	public static final String CARD_FROM_INTERNET = "CARD_FROM_INTERNET";
	
	public static final String CARD_FROM_VIPOS = "CARD_FROM_VIPOS";
	
	/**
	 * Query state values for mQueryState.
	 */
	public static final String CARD_STATE_QUERYSUC = "CARD_STATE_QUERYSUC";
	
	public static final String CARD_STATE_QUERYFAILT = "CARD_STATE_QUERYFAILT";
	
	public static final String CARD_STATE_NOTHING = "CARD_STATE_NOTHING";
	
	public BankCardInfo() {
		
	}

	/**
	 * Sets only the card number; every other field keeps its default.
	 */
	public BankCardInfo(String bankCardNo) {
		mCardNo = bankCardNo;
	}
	
	public String getBankName() {
		return mBankName;
	}

	/**
	 * Ignores null and keeps the previous value. setCardType, setCardNo, setCardAlias,
	 * setBankLogoUrl, setBankPhoneNum and setPayPhoneNum work the same way, so those fields never
	 * become null.
	 */
	public void setBankName(String name) {
		if (name != null) {
			mBankName = name;
		}
	}

	public String getCardType() {
		return mCardType;
	}

	public void setCardType(String type) {
		if (type != null) {
			mCardType = type;
		}
	}

	public String getCardNo() {
		return mCardNo;
	}

	public void setCardNo(String no) {
		if (no != null) {
			mCardNo = no;
		}
	}

	public String getCardAlias() {
		return mCardAlias;
	}

	public void setCardAlias(String cardAlias) {
		if (cardAlias != null) {
			mCardAlias = cardAlias;
		}
	}
	
	public String getBankLogoUrl() {
		return mLogoUrl;
	}

	public void setBankLogoUrl(String logoUrl) {
		if (logoUrl != null) {
			mLogoUrl = logoUrl;
		}
	}

	public int getIndex() {
		return mIndex;
	}

	/**
	 * No range check; the default is 0.
	 */
	public void setIndex(int index) {
		this.mIndex = index;
	}

	public String getBankPhoneNum() {
		return mBankPhoneNum;
	}

	public void setBankPhoneNum(String phoneNum) {
		if (phoneNum != null) {
			mBankPhoneNum = phoneNum;
		}
	}

	public String getPayPhoneNum() {
		return mPayPhoneNum;
	}

	public void setPayPhoneNum(String payPhoneNum) {
		if (payPhoneNum != null) {
			mPayPhoneNum = payPhoneNum;
		}
	}

	public String getCardId() {
		return mCardId;
	}

	/**
	 * From here on the setters store their argument unchecked, so a null given to them is later
	 * returned by the matching getter.
	 */
	public void setCardId(String mCardId) {
		this.mCardId = mCardId;
	}

	public String getLastUseTime() {
		return mLastUseTime;
	}

	public void setLastUseTime(String mLastUseTime) {
		this.mLastUseTime = mLastUseTime;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String mStatus) {
		this.mStatus = mStatus;
	}

	public String getCardFrom() {
		return mCardFrom;
	}

	public void setCardFrom(String mCardFrom) {
		this.mCardFrom = mCardFrom;
	}

	public String getBranchBank() {
		return mBranchBank;
	}

	public void setBranchBank(String mBranchBank) {
		this.mBranchBank = mBranchBank;
	}

	public String getProvince() {
		return mProvince;
	}

	public void setProvince(String mProvince) {
		this.mProvince = mProvince;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String mCity) {
		this.mCity = mCity;
	}

	public String getQueryState() {
		return mQueryState;
	}

	public void setQueryState(String mQueryState) {
		this.mQueryState = mQueryState;
	}
	
}
