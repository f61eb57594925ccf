/*
 * Holds the fields of one transaction message and serializes them to an XML request string,
 * encrypting selected fields first. buildXML(byte[]) uses the cardless application and version and
 * encrypts account fields with Security.encryptSection under the given session key. It then wraps
 * one cupMobile element in a cupMobiles root. buildXML(SmartCardReader, boolean) uses the card
 * application and version, and the reader's device type picks one of two paths. The audio path
 * exchanges tag-length-value bytes with the reader and copies returned fields back. The SD path
 * reads card data, encrypts fields and computes a MAC on the reader. Both paths overwrite fields
 * in place, so a second build on the same instance would encrypt already-encrypted values.
 */
package com.dramenia.UnionPayLib.basestructer;

import android.util.Xml;

import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;
import com.dramenia.UnionPayLib.smartcard.SmartCardReader;
import com.dramenia.UnionPayLib.util.Security;
import com.dramenia.UnionPayLib.util.StringEncode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Callers fill the fields through the setters, then call exactly one buildXML overload. The build
 * methods read the same fields, rewrite several of them, and then emit whatever is left.
 */
public class CupmobileDataPackage {
	
	/**
	 * These tag strings are keys passed to PBOCContext.get on the virtual-card SD path.
	 * getPBOCTagValue hex-encodes the returned bytes for the PAN, track 2 and expire-date tags,
	 * while the IC-number tag is read as a single byte.
	 */
	public static final String TAG_PAN = "5A";
	public static final String TAG_TRACK2 = "57";
	public static final String TAG_EXPIREDATE = "5F24";
	public static final String TAG_ICNUMBER = "5F34";
	public static final String TAG_AUTHDATA = "91";
	public static final String TAG_SCRIPT = "86";
	public static final String TAG_RUNSCRIPTRESULT = "DF31";
	public static final int TAG_RUNSCRIPTRESULTLENGTH = 5;
	public static final String TAG_APPLICATIONCRYPTOGRAM = "9F26";
	public static final int TAG_APPLICATIONCRYPTOGRAMTOTALLEN = 22;
	
	/**
	 * buildBaseXML checks for these two markers around mServiceInfo. When both are present it
	 * strips them and writes the inner text as a CDATA section instead of escaped text.
	 */
	private static final String CDATA_PREFIX = "<![CDATA[";
	private static final String CDATA_SUFFIX = "]]>";
	
	/**
	 * A value of -1 means no bank card was chosen. doAudioWork then sends the card tags only when
	 * they have a value, and doSDWork skips getBankCardInfo.
	 */
	private int mBankCardIndex = -1;
	
	//transaction type name
	public static final String TRANSACTION_TYPE_PAYINIT = "PayInit";
	/**
	 * Any of these names can go into mTransactionTypeName. buildBaseXML joins it with the
	 * direction to form the transaction type attribute, for example "Purchase" becomes
	 * "Purchase.APReq".
	 */
	public static final String TRANSACTION_TYPE_BANKSUPPORTENQUIRY = "BankSupportEnquiry";
	
	public static final String TRANSACTION_TYPE_CARDINFOENQUIRY = "CardInfoEnquiry";
	public static final String TRANSACTION_TYPE_CARDTRANSINFOENQUIRY = "CardTransInfoEnquiry";
	public static final String TRANSACTION_TYPE_SMSGENERATE = "SMSGenerate";
	public static final String TRANSACTION_TYPE_SMSVERIFICATION = "SMSVerification";
	public static final String TRANSACTION_TYPE_PURCHASE = "Purchase";
	public static final String TRANSACTION_TYPE_PURCHASEADVICE = "PurchaseAdvice";
	
	public static final String TRANSACTION_TYPE_AUTHENTICATE = "Authenticate";
	public static final String TRANSACTION_TYPE_BALANCEENQUIRY = "BalanceEnquiry";
	public static final String TRANSACTION_TYPE_LOAD = "Load";
	public static final String TRANSACTION_TYPE_TRANSFERLOAD = "Transferload";
	public static final String TRANSACTION_TYPE_CASHLOAD = "Cashload";
	public static final String TRANSACTION_TYPE_CARDINFORETRIEVAL = "CardInfoRetrieval";
	public static final String TRANSACTION_TYPE_TRANSACTION = "Transaction";
	public static final String TRANSACTION_TYPE_VOID = "Void";
	public static final String TRANSACTION_TYPE_REFUND = "Refund";
	public static final String TRANSACTION_TYPE_REVERSAL = "Reversal";
	public static final String TRANSACTION_TYPE_BILLENQUIRY = "BillEnquiry";
	public static final String TRANSACTION_TYPE_RESULTADVICE = "ResultAdvice";
	
	/**
	 * Matched case-insensitively in getMAC; for these three names the MAC input leaves out the
	 * settle date and the transaction serial number.
	 */
	public static final String TRANSACTION_TYPE_LOADREVERSAL = "LoadReversal";
	public static final String TRANSACTION_TYPE_TRANSFERLOADREVERSAL = "TransferloadReversal";
	public static final String TRANSACTION_TYPE_CASHLOADREVERSAL = "CashloadReversal";
	public static final String TRANSACTION_TYPE_SCSTATUSMNG = "ScStatusMng";
	public static final String TRANSACTION_TYPE_ACCOUNTVERIFY = "AccountVerify";
	
	//transaction type direction
	public static final String TRANSACTION_DIRECTION_APREQ = "APReq";
	
	public static final String SECURITYCHIPTP_SD = "01";//for SD
	
	public static final String SECURITYCHIPTP_VIPOS = "06";//for vipos
	
	public static final String SECURITYCHIPTP_VIPOSPERSONAL = "51";//for vipos_personal_version
	
	public static final String SECURITYCHIPTP_VIPOSBUSSINESS = "52";//for vipos_bussiness_version
	
	
	public static final String SECURITYCHIPTP_UNIONDEV = "53";//for UnionPatnerDev
	
	/**
	 * Fallback IC number used by doSDWork when the virtual card context has no entry for
	 * TAG_ICNUMBER.
	 */
	private static final String DEFULT_ICNUMBER = "001";
	
	public static final String TRANSACTION_TYPE_PURCHASEINIT = "PurchaseInit";
	public static final String TRANSACTION_TYPE_PURCHASEADVICEINIT = "PurchaseAdviceInit";
	public static final String TRANSACTION_TYPE_REPAYMENTINIT = "RepaymentInit";
	public static final String TRANSACTION_TYPE_BILLPAYINIT = "BillPayInit";
	public static final String TRANSACTION_TYPE_PAY = "Pay";
	
	/**
	 * Used both as the serializer's output encoding and to decode the bytes back into a String, so
	 * the two always match.
	 */
	public static final String ENCODING_TYPE = "UTF-8";
	
	/**
	 * fillDefaultData picks one of these pairs. buildXML(byte[]) gets the cardless pair, and the
	 * SmartCardReader overload always gets the card pair.
	 */
	public static final String CUPMBILE_CARDLESS_APPLICATION = "UPNoCards";
	public static final String CUPMBILE_CARDLESS_VERSION = "1.01";
	public static final String CUPMBILE_CARD_APPLICATION = "UPCards";
	public static final String CUPMBILE_CARD_VERSION = "1.01";
	
	/**
	 * Overwritten by fillDefaultData at the start of every build, so a value set through
	 * setApplication does not reach the XML; the same holds for mVersion and
	 * mTransactionTypeDirection.
	 */
	private String mApplication;
	private String mVersion;
	
	private String mTransactionTypeName;
	private String mTransactionTypeDirection;
	private String mTransactionSubmitTime;
	/**
	 * Null versus non-null picks how buildBaseXML writes the order element, not just whether the
	 * generateTime attribute appears.
	 */
	private String mTransactionOrderGenerateTime;
	private String mTransactionOrderId;
	private String mTransactionOrder;
	private String mTransactionAmount;
	private String mTransactionAmountCurrency;
	
	//related to marchant
	private String mTerminalId;
	private String mMerchantCountry;
	private String mMerchantId;
	private String mMerchantName;
	
	private String mContentProvide;
	
	private String mServiceInfo;
	
	private String mSenderSignature;
	
	//related to mobileTermial
	private String mMobileTerminalType;
	private String mMobileTerminalOs;
	private String mMobileTerminalImei;
	
	private String mSysProvide;
	
	private String mUserProvide;
	
	private String mSessionID;
	
	//related to Account
	private String mAccountUniqueID;
	private String mAccountNumber1;
	private String mTransactionPin;
	
	/**
	 * On the virtual-card path this is read from the card context and cut to at most four
	 * characters before encryption.
	 */
	private String mBandCardExpireDate;
	private String mBankCardCVN2;
	
	private String mTransactionPhoneNum;
	
	//related to sessionKey
	private String mKeyIndex;
	private String mTransactionSessionKey;
	
	/**
	 * Written as the msgAuthCode element and never computed here; the value the reader computes
	 * goes into mMAC instead.
	 */
	private String mTransactionMsgAuthCode;
	
	private String mTransactionSerialNumber;
	
	private String mTransactionTime;
	private String mTransactionLimitedAmout;
	private String mCreditBankList;
	private String mDebitBankList;
	private String mPrepayBankList;
	private String mBandCardType;
	private String mBankCardIssuerName;
	private String mBankCardIssuerLOGO;
	
	private String mMerchantLimitedAmount;
	private String mMerchantRemainingAmount;
	private String mPreviousTransTime;
	private String mPreviousTransAmount;
	private String mPreviousTransAmountCurrency;
	
	private String mBillAmount;
	private String mBillAmountCurrency;
	private String mBillAmountConvertRate;
	private String mAccountBalance;
	private String mAccountBalanceCurrency;
	private String mTransactionSettleDate;
	
	/**
	 * Only mResponseCode reaches the XML and the MAC input; this message-level code is stored and
	 * returned but not serialized.
	 */
	private String mMsgResponseCode;
	private String mResponseCode;
	private String mOrigSubmitTime;
	private String mTrack2Data;
	private String mTrack3Data;
	private String mCardholderIdInfo;
	private String mCardSerialNumber;
	private String mCmspReserved;
	private String mUpCashData;
	private String mAccountNumber2;
	private String mDynamicKeyData;
	private String mSecurityChipTp;
	private String mSpId;
	private String mICNumber;
	private String mOrgTransSerNo;
	private String mCreditAcctBal;
	private String mCreditAcctBalCurrency;
	private String mDCData;
	private String mDigest;
	private String mSignature;
	/**
	 * Set by getMAC on the SD path. On the audio path it is sent as tag 0x1f, and a tag 31 in the
	 * reader's response overwrites it.
	 */
	private String mMAC;
	
	/**************************************setData functions***********************************************/
	public void setBankCardIndex(int index)
	{
		// Read on the physical-card SD path as the index passed to getBankCardInfo. On the audio
		// path, any value other than -1 forces the account, PIN, track and dynamic-key tags to be
		// sent even when empty.
		mBankCardIndex = index;
	}

	public String getApplication() {
		return mApplication;
	}

	public void setApplication(String mApplication) {
		this.mApplication = mApplication;
	}
	
	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String mVersion) {
		this.mVersion = mVersion;
	}
	
	public String getTransactionTypeName() {
		return mTransactionTypeName;
	}
	
	public void setTransactionTypeName(String mTransactionTypeName) {
		this.mTransactionTypeName = mTransactionTypeName;
	}
	
	public String getTransactionTypeDirection() {
		return mTransactionTypeDirection;
	}
	
	public void setTransactionTypeDirection(String mTransactionTypeDirection) {
		this.mTransactionTypeDirection = mTransactionTypeDirection;
	}
	
	public String getTransactionSubmitTime() {
		return mTransactionSubmitTime;
	}
	
	public void setTransactionSubmitTime(String mTransactionSubmitTime) {
		this.mTransactionSubmitTime = mTransactionSubmitTime;
	}
	
	public String getTransactionOrderId() {
		return mTransactionOrderId;
	}
	
	public void setTransactionOrderId(String mTransactionOrderId) {
		this.mTransactionOrderId = mTransactionOrderId;
	}
	
	public String getTransactionOrder() {
		return mTransactionOrder;
	}
	
	public void setTransactionOrder(String mTransactionOrder) {
		this.mTransactionOrder = mTransactionOrder;
	}
	
	public String getTransactionAmount() {
		return mTransactionAmount;
	}

	public void setTransactionAmount(String mTransactionAmount) {
		this.mTransactionAmount = mTransactionAmount;
	}

	public String getTransactionAmountCurrency() {
		return mTransactionAmountCurrency;
	}
	
	public void setTransactionAmountCurrency(String mTransactionAmountCurrency) {
		this.mTransactionAmountCurrency = mTransactionAmountCurrency;
	}
	
	public String getTerminalId() {
		return mTerminalId;
	}
	
	public void setTerminalId(String mTerminalId) {
		this.mTerminalId = mTerminalId;
	}
	
	public String getMerchantCountry() {
		return mMerchantCountry;
	}
	
	public void setMerchantCountry(String mMerchantCountry) {
		this.mMerchantCountry = mMerchantCountry;
	}
	
	public String getMerchantId() {
		return mMerchantId;
	}
	
	public void setMerchantId(String mMerchantId) {
		this.mMerchantId = mMerchantId;
	}
	
	public String getMerchantName() {
		return mMerchantName;
	}
	
	public void setMerchantName(String mMerchantName) {
		this.mMerchantName = mMerchantName;
	}
	
	public String getContentProvide() {
		return mContentProvide;
	}
	
	public void setContentProvide(String mContentProvide) {
		this.mContentProvide = mContentProvide;
	}
	
	public String getServiceInfo() {
		return mServiceInfo;
	}
	
	public void setServiceInfo(String mServiceInfo) {
		this.mServiceInfo = mServiceInfo;
	}
	
	public String getSenderSignature() {
		return mSenderSignature;
	}
	
	public void setSenderSignature(String mSenderSignature) {
		this.mSenderSignature = mSenderSignature;
	}
	
	public String getMobileTerminalType() {
		return mMobileTerminalType;
	}
	
	public void setMobileTerminalType(String mMobileTerminalType) {
		this.mMobileTerminalType = mMobileTerminalType;
	}
	
	public String getMobileTerminalOs() {
		return mMobileTerminalOs;
	}
	
	public void setMobileTerminalOs(String mMobileTerminalOs) {
		this.mMobileTerminalOs = mMobileTerminalOs;
	}
	
	public String getMobileTerminalImei() {
		return mMobileTerminalImei;
	}
	
	public void setMobileTerminalImei(String mMobileTerminalImei) {
		this.mMobileTerminalImei = mMobileTerminalImei;
	}
	
	public String getSysProvide() {
		return mSysProvide;
	}
	
	public void setSysProvide(String mSysProvide) {
		this.mSysProvide = mSysProvide;
	}
	
	public String getSessionID() {
		return mSessionID;
	}

	public void setSessionID(String mSessionID) {
		this.mSessionID = mSessionID;
	}
	
	public String getAccountUniqueID() {
		return mAccountUniqueID;
	}
	
	public void setAccountUniqueID(String mAccountUniqueID) {
		this.mAccountUniqueID = mAccountUniqueID;
	}
	
	public String getAccountNumber1() {
		return mAccountNumber1;
	}
	
	public void setAccountNumber1(String mAccountNumber1) {
		this.mAccountNumber1 = mAccountNumber1;
	}
	
	public String getTransactionPin() {
		return mTransactionPin;
	}
	
	public void setTransactionPin(String mTransactionPin) {
		this.mTransactionPin = mTransactionPin;
	}
	
	
	public String getBandCardExpireDate() {
		return mBandCardExpireDate;
	}
	
	public void setBandCardExpireDate(String mBandCardExpireDate) {
		this.mBandCardExpireDate = mBandCardExpireDate;
	}
	
	public String getBankCardCVN2() {
		return mBankCardCVN2;
	}
	
	public void setBankCardCVN2(String mBankCardCVN2) {
		this.mBankCardCVN2 = mBankCardCVN2;
	}
	
	public String getTransactionPhoneNum() {
		return mTransactionPhoneNum;
	}
	
	public void setTransactionPhoneNum(String mTransactionPhoneNum) {
		this.mTransactionPhoneNum = mTransactionPhoneNum;
	}
	
	public String getTransactionSessionKey() {
		return mTransactionSessionKey;
	}
	
	public void setTransactionSessionKey(String mTransactionSessionKey) {
		this.mTransactionSessionKey = mTransactionSessionKey;
	}

	public String getTransactionMsgAuthCode() {
		return mTransactionMsgAuthCode;
	}
	
	public void setTransactionMsgAuthCode(String mTransactionMsgAuthCode) {
		this.mTransactionMsgAuthCode = mTransactionMsgAuthCode;
	}
	
	public String getTransactionSerialNumber() {
		return mTransactionSerialNumber;
	}
	
	public void setTransactionSerialNumber(String mTransactionSerialNumber) {
		this.mTransactionSerialNumber = mTransactionSerialNumber;
	}
	
	/**
	 * Accessor pair for mResponseCode, which is separate from mMsgResponseCode despite the similar
	 * name.
	 */
	public String getTransactionResponseCode() {
		return mResponseCode;
	}
	public void setTransactionResponseCode(String mResponseCode) {
		this.mResponseCode = mResponseCode;
	}
	
	public String getTransactionTime() {
		return mTransactionTime;
	}
	
	public void setTransactionTime(String mTransactionTime) {
		this.mTransactionTime = mTransactionTime;
	}
	
	public String getTransactionLimitedAmout() {
		return mTransactionLimitedAmout;
	}
	
	public void setTransactionLimitedAmout(String amount) {
		this.mTransactionLimitedAmout = amount;
	}
	
	public String getCreditBankList() {
		return mCreditBankList;
	}
	
	public void setCreditBankList(String list) {
		this.mCreditBankList = list;
	}
	
	public String getDebitBankList() {
		return mDebitBankList;
	}
	
	public void setDebitBankList(String list) {
		this.mDebitBankList = list;
	}
	
	public String getPrepayBankList() {
		return mPrepayBankList;
	}
	
	public void setPrepayBankList(String list) {
		this.mPrepayBankList = list;
	}
	
	public String getBandCardType() {
		return mBandCardType;
	}
	
	public void setBandCardType(String type) {
		this.mBandCardType = type;
	}
	
	public String getBankCardIssuerName() {
		return mBankCardIssuerName;
	}
	
	public void setBankCardIssuerName(String name) {
		this.mBankCardIssuerName = name;
	}
	
	public String getBankCardIssuerLOGO() {
		return mBankCardIssuerLOGO;
	}
	
	public void setBankCardIssuerLOGO(String logo) {
		this.mBankCardIssuerLOGO = logo;
	}
	
	public String getMerchantLimitedAmount() {
		return mMerchantLimitedAmount;
	}
	
	public void setMerchantLimitedAmount(String mMerchantLimitedAmount) {
		this.mMerchantLimitedAmount = mMerchantLimitedAmount;
	}
	
	public String getMerchantRemainingAmount() {
		return mMerchantRemainingAmount;
	}
	
	public void setMerchantRemainingAmount(String amount) {
		this.mMerchantRemainingAmount = amount;
	}
	
	public String getPreviousTransTime() {
		return mPreviousTransTime;
	}
	
	public void setPreviousTransTime(String mPreviousTransTime) {
		this.mPreviousTransTime = mPreviousTransTime;
	}
	
	public String getPreviousTransAmount() {
		return mPreviousTransAmount;
	}
	
	public void setPreviousTransAmount(String amount) {
		this.mPreviousTransAmount = amount;
	}
	
	public String getPreviousTransAmountCurrency() {
		return mPreviousTransAmountCurrency;
	}
	
	public void setPreviousTransAmountCurrency(String currency) {
		this.mPreviousTransAmountCurrency = currency;
	}
	
	public String getBillAmount() {
		return mBillAmount;
	}
	
	public void setBillAmount(String amount) {
		this.mBillAmount = amount;
	}
	
	public String getBillAmountCurrency() {
		return mBillAmountCurrency;
	}
	
	public void setBillAmountCurrency(String currency) {
		this.mBillAmountCurrency = currency;
	}
	
	public String getBillAmountConvertRate() {
		return mBillAmountConvertRate;
	}
	
	public void setBillAmountConvertRate(String rate) {
		this.mBillAmountConvertRate = rate;
	}
	
	public String getAccountBalance() {
		return mAccountBalance;
	}
	
	public void setAccountBalance(String balance) {
		this.mAccountBalance = balance;
	}
	
	public String getAccountBalanceCurrency() {
		return mAccountBalanceCurrency;
	}
	
	public void setAccountBalanceCurrency(String currency) {
		this.mAccountBalanceCurrency = currency;
	}
	
	public String getTransactionSettleDate() {
		return mTransactionSettleDate;
	}
	
	public void setTransactionSettleDate(String date) {
		this.mTransactionSettleDate = date;
	}
	
	public String getMsgResponseCode() {
		return mMsgResponseCode;
	}
	
	public void setMsgResponseCode(String code) {
		this.mMsgResponseCode = code;
	}
	
	public String getOrigSubmitTime() {
		return mOrigSubmitTime;
	}
	
	public void setOrigSubmitTime(String time) {
		this.mOrigSubmitTime = time;
	}
	
	public String getTrack2Data() {
		return mTrack2Data;
	}
	
	public void setTrack2Data(String track) {
		this.mTrack2Data = track;
	}
	
	public String getTrack3Data() {
		return mTrack3Data;
	}
	
	public void setmTrack3Data(String track3) {
		this.mTrack3Data = track3;
	}
	
	public String getCardholderIdInfo() {
		return mCardholderIdInfo;
	}
	
	public void setCardholderIdInfo(String info) {
		this.mCardholderIdInfo = info;
	}
	
	public String getCardSerialNumber() {
		return mCardSerialNumber;
	}
	
	public void setCardSerialNumber(String number) {
		this.mCardSerialNumber = number;
	}
	
	public String getCmspReserved() {
		return mCmspReserved;
	}
	
	public void setCmspReserved(String field) {
		this.mCmspReserved = field;
	}
	
	public String getUpCashData() {
		return mUpCashData;
	}
	
	public void setUpCashData(String data) {
		this.mUpCashData = data;
	}
	
	public String getAccountNumber2() {
		return mAccountNumber2;
	}
	
	public void setAccountNumber2(String number ) {
		this.mAccountNumber2 = number;
	}
	
	public String getDynamicKeyData() {
		return mDynamicKeyData;
	}
	
	public void setDynamicKeyData(String data) {
		this.mDynamicKeyData = data;
	}
	
	public String getSecurityChipTp() {
		return mSecurityChipTp;
	}
	
	public void setSecurityChipTp(String tp) {
		this.mSecurityChipTp = tp;
	}
	
	public String getSpId() {
		return mSpId;
	}
	
	public void setSpId(String id) {
		this.mSpId = id;
	}
	
	public String getICNumber() {
		return mICNumber;
	}
	
	public void setICNumber(String num) {
		this.mICNumber = num;
	}
	
	public String getOrgTransSerNo() {
		return mOrgTransSerNo;
	}
	
	public void setOrgTransSerNo(String serNo) {
		this.mOrgTransSerNo = serNo;
	}
	
	public String getCreditAcctBal() {
		return mCreditAcctBal;
	}
	
	public void setCreditAcctBal(String balance) {
		this.mCreditAcctBal = balance;
	}
	
	public String getCreditAcctBalCurrency() {
		return mCreditAcctBalCurrency;
	}
	
	public void setCreditAcctBalCurrency(String currency) {
		this.mCreditAcctBalCurrency = currency;
	}
	
	public String getDCData() {
		return mDCData;
	}
	
	public void setDCData(String data) {
		this.mDCData = data;
	}
	
	public String getDigest() {
		return mDigest;
	}
	
	public void setDigest(String digest) {
		this.mDigest = digest;
	}
	
	public String getSignature() {
		return mSignature;
	}
	
	public void setSignature(String sig) {
		this.mSignature = sig;
	}
	
	public String getMAC() {
		return mMAC;
	}
	
	public void setMAC(String mac) {
		this.mMAC = mac;
	}
	
	/**************************************setData functions end***********************************************/

	
	public String buildXML(byte[] encodedSessionKey)
			throws IllegalArgumentException, IllegalStateException, IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// Sets application, version and the APReq direction before anything is serialized;
		// buildBaseXML writes mVersion and mApplication as attributes without a validity check and
		// depends on this call.
		fillDefaultData(false);
		// Replaces the plaintext account, phone, expire date, CVN2 and PIN fields with their
		// encrypted form, so buildBaseXML only ever sees the encrypted values.
		encryptData(encodedSessionKey);
		
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		serializer.setOutput(bout, ENCODING_TYPE);
		serializer.startDocument(ENCODING_TYPE, null);
		// This overload adds a cupMobiles wrapper around cupMobile; the SmartCardReader overload
		// makes cupMobile the document root.
		serializer.startTag("", "cupMobiles");
		buildBaseXML(serializer);
		serializer.endTag("", "cupMobiles");
		serializer.endDocument();
		
		// Decodes with the same encoding the serializer was given, so non-ASCII merchant names or
		// service info come back intact.
		return new String(bout.toByteArray(), ENCODING_TYPE);
	}

	/**
	 * Writes one cupMobile element whose children follow a fixed order, closes transaction, then
	 * adds authentication, chip type, sender signature and mac. Most children go through
	 * addXmlElement and are left out when their value is null or empty, so unset fields leave no
	 * empty tags.
	 */
	private void buildBaseXML(XmlSerializer serializer) throws IOException {
		serializer.startTag("", "cupMobile");
		serializer.attribute("", "version", mVersion);
		serializer.attribute("", "application", mApplication);
		
		serializer.startTag("", "transaction");
		// mTransactionTypeDirection is always set by fillDefaultData, so in practice the type
		// attribute appears exactly when a transaction type name was set.
		if (isValid(mTransactionTypeName) && isValid(mTransactionTypeDirection)) {
			serializer.attribute("", "type", mTransactionTypeName + "." + mTransactionTypeDirection);
		}
		
		addXmlElement(serializer, "submitTime", mTransactionSubmitTime);
		addXmlElement(serializer, "accountUniqueID", mAccountUniqueID);
		addXmlElement(serializer, "accountNumber1", mAccountNumber1);
		addXmlElement(serializer, "sessionID", mSessionID);
		addXmlElement(serializer, "phoneNum", mTransactionPhoneNum);
		addXmlElement(serializer, "msgAuthCode", mTransactionMsgAuthCode);
		addXmlElement(serializer, "expireDate", mBandCardExpireDate);
		addXmlElement(serializer, "CVN2", mBankCardCVN2);
		addXmlElement(serializer, "pin", mTransactionPin);
		
		addXmlElement(serializer, "responseCode", mResponseCode);
		addXmlElement(serializer, "origSubmitTime", mOrigSubmitTime);
		addXmlElement(serializer, "transSerialNumber", mTransactionSerialNumber);
		addXmlElement(serializer, "track2Data", mTrack2Data);
		addXmlElement(serializer, "track3Data", mTrack3Data);
		addXmlElement(serializer, "cardholderIdInfo", mCardholderIdInfo);
		addXmlElement(serializer, "cardSerialNumber", mCardSerialNumber);
		addXmlElement(serializer, "cmspReserved", mCmspReserved);
		addXmlElement(serializer, "accountBalance", mAccountBalance, "currency", mAccountBalanceCurrency);
		addXmlElement(serializer, "upCashData", mUpCashData);
		addXmlElement(serializer, "accountNumber2", mAccountNumber2);
		
		// A null generate time uses the plain helper. Any non-null value, even an empty one, takes
		// the branch below, which always writes the order element, with its id and text when set.
		if (mTransactionOrderGenerateTime == null) {
			addXmlElement(serializer, "order", mTransactionOrder, "id", mTransactionOrderId);
		} else {
			serializer.startTag("", "order");
			if (isValid(mTransactionOrderGenerateTime)) {
				serializer.attribute("", "generateTime", mTransactionOrderGenerateTime);
			}
			if (isValid(mTransactionOrderId)) {
				serializer.attribute("", "id", mTransactionOrderId);
			}
			if (isValid(mTransactionOrder)) {
				serializer.text(mTransactionOrder);
			}
			serializer.endTag("", "order");
		}
		
		addXmlElement(serializer, "settleDate", mTransactionSettleDate);
		addXmlElement(serializer, "transAmount", mTransactionAmount, "currency", mTransactionAmountCurrency);
		
		// Empty text means this element is written only when mTerminalId is set, and then it
		// carries the id as an attribute and no text.
		addXmlElement(serializer, "terminal", "", "id", mTerminalId);

		// Attributes are written in the order country, name, id, whatever order the fields were
		// tested in the condition. A merchant with none of the three set produces no element.
		if (isValid(mMerchantCountry) || isValid(mMerchantId) || isValid(mMerchantName)) {
			serializer.startTag("", "merchant");
			if (isValid(mMerchantCountry)) { 
				serializer.attribute("", "country", mMerchantCountry);
			}
			if (isValid(mMerchantName)) { 
				serializer.attribute("", "name", mMerchantName);
			}
			if (isValid(mMerchantId)) { 
				serializer.attribute("", "id", mMerchantId);
			}
				serializer.endTag("", "merchant");
		}
		
		if (isValid(mServiceInfo)) {
			serializer.startTag("", "serviceInfo");
			// Worked example: "<![CDATA[abc]]>" has length 15, so substring(9, 12) gives "abc",
			// which is emitted unescaped as a CDATA section. A value carrying only one of the
			// markers is written as ordinary escaped text.
			if (mServiceInfo.startsWith(CDATA_PREFIX) && mServiceInfo.endsWith(CDATA_SUFFIX)) {
				String temp = mServiceInfo.substring(CDATA_PREFIX.length(),
						mServiceInfo.length() - CDATA_SUFFIX.length());
				serializer.cdsect(temp);
			} else {
				serializer.text(mServiceInfo);
			}
			serializer.endTag("", "serviceInfo");	
		}
		
		addXmlElement(serializer, "dynamicKeyData", mDynamicKeyData);
		addXmlElement(serializer, "SpId", mSpId);
		
		if (isValid(mMobileTerminalOs) || isValid(mMobileTerminalType) || isValid(mMobileTerminalImei)) {
			serializer.startTag("", "mobileTerminal");
			if (isValid(mMobileTerminalOs)) {
				serializer.attribute("", "os", mMobileTerminalOs);
			}
			if (isValid(mMobileTerminalType)) {
				serializer.attribute("", "type", mMobileTerminalType);
			}
			if (isValid(mMobileTerminalImei)) {
				serializer.attribute("", "imei", mMobileTerminalImei);
			}
			serializer.endTag("", "mobileTerminal");
		}
		
		addXmlElement(serializer, "contentProvide", mContentProvide);
		addXmlElement(serializer, "sysProvide", mSysProvide);
		addXmlElement(serializer, "userProvide", mUserProvide);
		addXmlElement(serializer, "ICNumber", mICNumber);
		addXmlElement(serializer, "DCData", mDCData);
		
		// Follows the same null-versus-set pattern as the order element above: a null key index
		// defers to the plain helper.
		if (mKeyIndex == null) {
			addXmlElement(serializer, "sessionKey", mTransactionSessionKey);
		} else {
			serializer.startTag("", "sessionKey");
			if (isValid(mKeyIndex)) {
				serializer.attribute("", "keyIndex", mKeyIndex);
			}
			serializer.text(mTransactionSessionKey);
			serializer.endTag("", "sessionKey");
		}
		serializer.endTag("", "transaction");
		
		// The merchantAuthentication wrapper sits after the transaction element closes and appears
		// only when at least one of digest or signature is set. Each child is still skipped
		// individually when empty.
		if (isValid(mDigest) || isValid(mSignature)) {
			serializer.startTag("", "merchantAuthentication");
			addXmlElement(serializer, "digest", mDigest);
			addXmlElement(serializer, "signature", mSignature);
			serializer.endTag("", "merchantAuthentication");
		}
		addXmlElement(serializer, "securityChipTp", mSecurityChipTp);
		addXmlElement(serializer, "senderSignature", mSenderSignature);
		
		// The mac element comes last inside cupMobile. On the SD path it holds the value getMAC
		// computed over the already-encrypted fields.
		addXmlElement(serializer, "mac", mMAC);
		serializer.endTag("", "cupMobile");
	}
	
	/**
	 * The element is written when either the text or the attribute has a value. The attribute is
	 * added before the text because XmlSerializer rejects attributes once content has started.
	 * Example: empty balance with currency "156" yields an accountBalance element carrying only
	 * the currency attribute.
	 */
	private void addXmlElement(XmlSerializer serializer, String tag, String tagValue, String attributeName, String attributeValue) throws IllegalArgumentException, IllegalStateException, IOException {
		if (isValid(tagValue) ||  isValid(attributeValue)) {
			serializer.startTag("", tag);
			if (isValid(attributeValue)) {
				serializer.attribute("", attributeName, attributeValue);
			}
			if (isValid(tagValue)) {
				serializer.text(tagValue);
			}
			serializer.endTag("", tag);
		}
	}

	/**
	 * Writes the element only for a non-null, non-empty value, so an empty string and null are
	 * treated the same.
	 */
	private void addXmlElement(XmlSerializer serializer, String tag, String tagValue) throws IllegalArgumentException, IllegalStateException, IOException {
		if (isValid(tagValue)) {
			serializer.startTag("", tag);
			serializer.text(tagValue);
			serializer.endTag("", tag);
		}
	}
	
	
	/**
	 * Card-based build: fills defaults, lets operateSmartCard rewrite and encrypt the fields
	 * through the reader, then serializes with cupMobile as the document root.
	 */
	public String buildXML(SmartCardReader smartCardReader, boolean isVirtualCard)
			throws IOException, UnionPayPaymentException
	{
		// Passes true whatever isVirtualCard is, so this overload always writes the card
		// application and version.
		fillDefaultData(true);
		operateSmartCard(smartCardReader, isVirtualCard);
		
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		serializer.setOutput(bout, ENCODING_TYPE);
		serializer.startDocument(ENCODING_TYPE, null);
		
		buildBaseXML(serializer);
		
		serializer.endDocument();
		
		return new String(bout.toByteArray(), ENCODING_TYPE);
	}
	

	/**
	 * The VIPOS bit is tested first, so a device type with both bits set takes the audio path. A
	 * type with neither bit set fails with UnionPayPaymentException(26) before any XML is
	 * produced.
	 */
	private void operateSmartCard(SmartCardReader smartCardReader, boolean isVirtualCard) throws IOException, UnionPayPaymentException
	{
		byte encryptDevType = smartCardReader.getDevType();
		if ((encryptDevType & SmartCardReader.ENCRYPT_DEVTYPE_VIPOS) == SmartCardReader.ENCRYPT_DEVTYPE_VIPOS) {
			//audio
			doAudioWork(smartCardReader);
		}else if ((encryptDevType & SmartCardReader.ENCRYPT_DEVTYPE_UPCARD) == SmartCardReader.ENCRYPT_DEVTYPE_UPCARD) {
			//SD
			doSDWork(smartCardReader, isVirtualCard);
		}else {
			//other
			throw new UnionPayPaymentException(26);
		}
	}


	/**
	 * Packs the transaction fields into a tag-length-value byte stream, sends it in a single
	 * Transcation call, and parses the reply back into the same fields. Unlike the SD path, this
	 * method does no encryption or MAC work itself.
	 */
	private void doAudioWork(SmartCardReader smartCardReader) throws UnionPayPaymentException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		boolean isCardNeeded = true;
		// With no card index, the card-related tags below pass needed=false and are sent only when
		// they hold a value.
		if (-1 == mBankCardIndex) {
			isCardNeeded = false;
		}
		// Arguments are tag, MAC flag, encrypt flag, value, output stream and needed. For example,
		// tag 0x05 with both flags becomes the byte 0xC5, followed by the length and the merchant
		// id bytes.
		writeTransTagData((byte)0x03,	false, false,	mTransactionTypeName, out,	false);
		writeTransTagData((byte)0x04,	true,	false,	mTransactionSubmitTime, out,	false);
		writeTransTagData((byte)0x05,	true,	true,	mMerchantId, out,	false);
		
		writeTransTagData((byte)0x08,	true,	true,	mTerminalId, out,	false);
		writeTransTagData((byte)0x09,	true,	true,	mTransactionOrderId, out,	false);
		writeTransTagData((byte)0x0a,	true,	true,	mTransactionAmount, out,	false);
		writeTransTagData((byte)0x0b,	true,	true,	mTransactionAmountCurrency, out,	false);
		
		writeTransTagData((byte)0x0c,	true,	true,	mAccountNumber1, out,isCardNeeded);
		writeTransTagData((byte)0x0d,	false,	true,	mTransactionPin, out,isCardNeeded);
		
		writeTransTagData((byte)0x0e,	true,	false,	mOrigSubmitTime, out,	false);
		
		writeTransTagData((byte)0x10,	true,	true,	mTrack2Data, out, isCardNeeded);
		writeTransTagData((byte)0x11,	true,	true,	mTrack3Data, out, isCardNeeded);
		
		// Card serial number and MAC always pass needed=true, so their tags are sent with a zero
		// length even when the fields are empty.
		writeTransTagData((byte)0x12,	true, false,	mCardSerialNumber, out, true);
		
		writeTransTagData((byte)0x13,	true,	true,	mAccountNumber2, out, false);
		
		writeTransTagData((byte)0x16,	false,	false,	mDynamicKeyData, out, isCardNeeded);
		
		writeTransTagData((byte)0x1c,	true,	false,	mDigest, out,	false);
		
		writeTransTagData((byte)0x1f,	false, false,	mMAC, out, true);
		
		byte[] response = smartCardReader.Transcation((byte)0, out.toByteArray(), false);
		
		// Parsed with bigEndian=true, so every recognised field in the reply is replaced by the
		// hex string of its raw bytes.
		setTransTagData(response, true);
	}
	
	// Writes one TLV entry: tag byte (low 6 bits, 0x80 = MAC, 0x40 = encrypt), length byte, value bytes
	private void writeTransTagData(byte tag, boolean mac, boolean encrypt,
			String value, ByteArrayOutputStream out, boolean needed) throws IOException {
		
		// An optional tag with no value is left out entirely. A needed tag with no value is still
		// sent, as tag plus a zero length.
		if (needed == false && isValid(value) == false) {
			return;
		}
		
		// Only tag numbers 0 to 63 survive the mask. Example: tag 0x1f with mac=true and
		// encrypt=false gives 0x9f.
		byte a = (byte) (tag & 0x3f);
		if (mac) {
			a |= 0x80;
		} 
		if (encrypt) {
			a |= 0x40;
		}
		
		out.write(a);
		if (isValid(value) == false) {
			out.write(0);
		} else {
			// Example: value "123456" writes the length byte 0x06 followed by the six bytes from
			// getBytes().
			out.write(value.length() & 0xff);
			out.write(value.getBytes());
		}
		
	}

	/**
	 * Walks a tag, length, value sequence until the array ends. It expects well-formed input: a
	 * length that runs past the end makes System.arraycopy throw IndexOutOfBoundsException.
	 */
	private void setTransTagData(byte[] data, boolean bigEndian) {
		int i = 0;
		while ( i < data.length) {
			// Only the low 6 bits name the field, so the MAC and encrypt flag bits set by
			// writeTransTagData are dropped here. Example: the bytes 0x88 0x02 0x12 0x34 give tag 8
			// and length 2, and mTerminalId is set from the hex encoding of 0x12 0x34.
			byte tag = (byte) (data[i++] & 0x3f);
			// Masked to read the length unsigned, so bytes 0x80 to 0xff mean 128 to 255 rather
			// than negative counts.
			int len = data[i++] & 0xff;
			byte[] temp = new byte[len];
			System.arraycopy(data, i, temp, 0, len);
			
			// Recognised tags are 5 to 20, 22, 25, 27, 28 and 31. Others, including 3 and 4 which
			// doAudioWork sends, fall to default and are skipped. Tags 20, 25 and 27 fill fields
			// the request never sent.
			switch (tag) {
			
			case 5:
				if(bigEndian) {
					mMerchantId = StringEncode.hexEncode(temp);
				} else {
					mMerchantId = temp.toString();
				}
				break;
			case 6:
				if(bigEndian) {
					mMerchantName = StringEncode.hexEncode(temp);
				} else {
					mMerchantName = temp.toString();
				}
				break;
			case 7:
				if(bigEndian) {
					mMerchantCountry = StringEncode.hexEncode(temp);
				} else {
					mMerchantCountry = temp.toString();
				}
				break;
			case 8:
				if(bigEndian) {
					mTerminalId = StringEncode.hexEncode(temp);
				} else {
					mTerminalId = temp.toString();
				}
				break;
			case 9:
				if(bigEndian) {
					mTransactionOrderId = StringEncode.hexEncode(temp);
				} else {
					mTransactionOrderId = temp.toString();
				}
				break;
			case 10:
				if(bigEndian) {
					mTransactionAmount = StringEncode.hexEncode(temp);
				} else {
					mTransactionAmount = temp.toString();
				}
				break;
			case 11:
				if(bigEndian) {
					mTransactionAmountCurrency = StringEncode.hexEncode(temp);
				} else {
					mTransactionAmountCurrency = temp.toString();
				}
				break;
			case 12:
				if(bigEndian) {
					mAccountNumber1 = StringEncode.hexEncode(temp);
				} else {
					mAccountNumber1 = temp.toString();
				}
				break;
			case 13:
				if(bigEndian) {
					mTransactionPin = StringEncode.hexEncode(temp);
				} else {
					mTransactionPin = temp.toString();
				}
				break;
			case 14:
				if(bigEndian) {
					mOrigSubmitTime = StringEncode.hexEncode(temp);
				} else {
					mOrigSubmitTime = temp.toString();
				}
				break;
			case 15:
				if(bigEndian) {
					mTransactionSerialNumber = StringEncode.hexEncode(temp);
				} else {
					mTransactionSerialNumber = temp.toString();
				}
				break;
			case 16:
				if(bigEndian) {
					mTrack2Data = StringEncode.hexEncode(temp);
				} else {
					mTrack2Data = temp.toString();
				}
				break;
			case 17:
				if(bigEndian) {
					mTrack3Data = StringEncode.hexEncode(temp);
				} else {
					mTrack3Data = temp.toString();
				}
				break;
			case 18:
				if(bigEndian) {
					mCardSerialNumber = StringEncode.hexEncode(temp);
				} else {
					mCardSerialNumber = temp.toString();
				}
				break;
			case 19:
				if(bigEndian) {
					mAccountNumber2 = StringEncode.hexEncode(temp);
				} else {
					mAccountNumber2 = temp.toString();
				}
				break;
			case 20:
				if(bigEndian) {
					mBandCardExpireDate = StringEncode.hexEncode(temp);
				} else {
					mBandCardExpireDate = temp.toString();
				}
				break;
			case 22:
				if(bigEndian) {
					mDynamicKeyData = StringEncode.hexEncode(temp);
				} else {
					mDynamicKeyData = temp.toString();
				}
				break;
			case 25:
				if(bigEndian) {
					mICNumber = StringEncode.hexEncode(temp);
				} else {
					mICNumber = temp.toString();
				}
				break;
			case 27:
				if(bigEndian) {
					mDCData = StringEncode.hexEncode(temp);
				} else {
					mDCData = temp.toString();
				}
				break;
			case 28:
				if(bigEndian) {
					mDigest = StringEncode.hexEncode(temp);
				} else {
					mDigest = temp.toString();
				}
				break;
			case 31:
				if(bigEndian) {
					mMAC = StringEncode.hexEncode(temp);
				} else {
					mMAC = temp.toString();
				}
				break;
			default:
				break;
			}
			
			// Advances past the value even for unrecognised tags, so one unknown entry does not
			// misalign the rest of the stream.
			i += len;
		}
		
	}


	/**
	 * A virtual card uses channel 1 and takes its card data from PBOCContext. A physical card is
	 * power-cycled onto channel 0 and, when an index is set, reads its data through
	 * getBankCardInfo. Both then select the application, read the serial number and encrypt fields
	 * on the reader.
	 */
	private void doSDWork(SmartCardReader smartCardReader, boolean isVirtualCard) throws UnionPayPaymentException, IOException {
		if (isVirtualCard == true) {
			smartCardReader.setChannel(1);
			mAccountNumber1 = getPBOCTagValue(TAG_PAN);
			mTrack2Data = getPBOCTagValue(TAG_TRACK2);
			mBandCardExpireDate = getPBOCTagValue(TAG_EXPIREDATE);
			// Example: "251231" becomes "2512"; values of four or fewer characters are kept as
			// they are.
			if (null != mBandCardExpireDate &&  mBandCardExpireDate.length() > 4 ) {
				mBandCardExpireDate = mBandCardExpireDate.substring(0, 4);
			}
			byte[] value = PBOCContext.get(TAG_ICNUMBER);
			if ( null != value) {
				// The first byte is printed as a signed decimal and left-padded to three digits: 5
				// gives "005", 42 gives "042". A three-character result such as 100 matches
				// neither branch, so mICNumber keeps its previous value.
				String temp = Integer.toString(value[0]);
				if ( temp.length() == 1 ) {
					mICNumber = "00" + temp;
				}else if ( temp.length() == 2 ) {
					mICNumber = "0" + temp;
				}
			}else {
				mICNumber = DEFULT_ICNUMBER;
			}
		} else {
			// Cycling power resets the physical card before channel 0 is selected. The finally
			// block below powers it down again.
			smartCardReader.powerDown();
			smartCardReader.powerUp();
			smartCardReader.setChannel(0);
		}
		
		try {
			smartCardReader.selectCupmobile();
			
			mCardSerialNumber = smartCardReader.getCardSerialNumber();
			
			// Only a physical card with a chosen index reads bank card data, and this replaces any
			// account, track and dynamic-key values set by the caller.
			if (isVirtualCard == false && (-1 != mBankCardIndex)) {
				BankCardInfo bankInfor = smartCardReader.getBankCardInfo(mBankCardIndex, mTransactionSubmitTime);
				mAccountNumber1 = bankInfor.getCardNumber();
				mTrack2Data = bankInfor.getTrack2();
				mTrack3Data = bankInfor.getTrack3();
				mDynamicKeyData = bankInfor.getDynamicKey();
			}
			
			// Called while the card fields still hold their unencrypted values, before encryptData
			// replaces them.
			CupmobileContex.saveCupmobileContex(this);
			
			encryptData(smartCardReader, isVirtualCard);
		} finally {
			// Only the physical card was powered up here, so only it is powered down. This runs
			// even when selection, card reads or encryption throw.
			if (isVirtualCard == false) { 
				smartCardReader.powerDown();
			}
		}
	}

	// Hex value of a PBOC tag, with a trailing 'F' pad nibble removed
	private String getPBOCTagValue(String tagValue) {
		byte[] value = PBOCContext.get(tagValue);
		String temp = null;
		
		if (null != value) {
			temp = StringEncode.hexEncode(value);
			// At most one trailing F is removed, and the check is case-sensitive. Example: the
			// bytes 0x12 0x3F encode to "123F" and become "123". A missing tag returns null, which
			// the callers leave in the field.
			if (temp.endsWith("F")) {
				temp = temp.substring(0, temp.length() - 1);
			}
		}
		return temp;
	}

	/**
	 * Runs at the start of both build paths, so the application, version and direction always come
	 * from here rather than from the setters.
	 */
	private void fillDefaultData(boolean isVirtualCard) {
		if (isVirtualCard) {
			mApplication = CUPMBILE_CARD_APPLICATION;
			mVersion = CUPMBILE_CARD_VERSION;
		} else {
			mApplication = CUPMBILE_CARDLESS_APPLICATION;
			mVersion = CUPMBILE_CARDLESS_VERSION;
		}
		mTransactionTypeDirection = TRANSACTION_DIRECTION_APREQ;
	}

	/**
	 * The single presence test used throughout: null and "" count as absent, while whitespace such
	 * as " " counts as a value and is serialized and encrypted.
	 */
	private boolean isValid(String data) {
		if (null == data || "".equals(data)) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Each field that holds a value is replaced in place by Security.encryptSection under the
	 * given key. Empty fields stay as they are, and fields such as track data and merchant id are
	 * left in plaintext on this path.
	 */
	private void encryptData(byte[] encodedSessionKey) throws InvalidKeyException, UnsupportedEncodingException,
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		if (isValid(mAccountUniqueID)) {
			mAccountUniqueID = Security.encryptSection(encodedSessionKey, mAccountUniqueID);
		}
		if (isValid(mAccountNumber1)) {
			mAccountNumber1 = Security.encryptSection(encodedSessionKey, mAccountNumber1);
		}
		
		if (isValid(mTransactionPhoneNum)) {
			mTransactionPhoneNum = Security.encryptSection(encodedSessionKey, mTransactionPhoneNum);
		}
		if (isValid(mBandCardExpireDate)) {
			mBandCardExpireDate = Security.encryptSection(encodedSessionKey, mBandCardExpireDate);
		}
		if (isValid(mBankCardCVN2)) {
			mBankCardCVN2 = Security.encryptSection(encodedSessionKey, mBankCardCVN2);
		}
		if (isValid(mTransactionPin)) {
			mTransactionPin = Security.encryptSection(encodedSessionKey, mTransactionPin);
		}
	}

	private void encryptData(SmartCardReader smartCardReader, boolean isVirtualCard)
			throws IOException, UnionPayPaymentException {
		// Track 2 is encrypted here only for a virtual card, where it came from the card context.
		// On the physical path the value from getBankCardInfo is left as returned.
		if (isVirtualCard && isValid(mTrack2Data)) {
			mTrack2Data = smartCardReader.encryptMessage(mTrack2Data, mTransactionSubmitTime);
		}
		
		if (isValid(mMerchantId)) {
			mMerchantId = smartCardReader.encryptMessage(mMerchantId, mTransactionSubmitTime);
		}
		if ( isValid(mTerminalId)) {
			mTerminalId = smartCardReader.encryptMessage(mTerminalId, mTransactionSubmitTime);
		}
		if (isValid(mTransactionOrderId)) {
			mTransactionOrderId = smartCardReader.encryptMessage(mTransactionOrderId, mTransactionSubmitTime);
		}
		if (isValid(mTransactionAmount)) {
			mTransactionAmount = smartCardReader.encryptMessage(mTransactionAmount, mTransactionSubmitTime);
		}
		if (isValid(mTransactionAmountCurrency)) {
			mTransactionAmountCurrency = smartCardReader.encryptMessage(mTransactionAmountCurrency, mTransactionSubmitTime);
		}
		
		
		if (isValid(mAccountNumber1)) {
			mAccountNumber1 = smartCardReader.encryptMessage(mAccountNumber1, mTransactionSubmitTime);
		}
		
		if (isValid(mCardholderIdInfo)) {
			mCardholderIdInfo = smartCardReader.encryptMessage(mCardholderIdInfo, mTransactionSubmitTime);
		}
		if (isValid(mAccountNumber2)) {
			mAccountNumber2 = smartCardReader.encryptMessage(mAccountNumber2, mTransactionSubmitTime);
		}
		
		
		if (isValid(mBandCardExpireDate)) { 
			mBandCardExpireDate = smartCardReader.encryptMessage(mBandCardExpireDate, mTransactionSubmitTime);
		}
		// The PIN goes through encryptPIN, while every other field uses encryptMessage. All calls
		// pass mTransactionSubmitTime along with the value.
		if (isValid(mTransactionPin)) { 
			mTransactionPin = smartCardReader.encryptPIN(mTransactionPin, mTransactionSubmitTime);
		}
		
		// do compute mac
		mMAC = getMAC(smartCardReader, mTransactionSubmitTime);
	}

	/**
	 * Joins the valid fields with single spaces in a fixed order, drops the trailing space and
	 * asks the reader for a MAC over that string. A null mTransactionTypeName throws
	 * NullPointerException, and the field order must match whatever the receiver verifies.
	 */
	private String getMAC(SmartCardReader smartCardReader, String dateAndTime)
			throws IOException, UnionPayPaymentException {
			
		// True for LoadReversal, CashloadReversal and TransferloadReversal in any letter case;
		// these leave the settle date and serial number out of the MAC input.
		boolean isReversaState = (mTransactionTypeName.equalsIgnoreCase(CupmobileDataPackage.TRANSACTION_TYPE_LOADREVERSAL)
				|| mTransactionTypeName.equalsIgnoreCase(CupmobileDataPackage.TRANSACTION_TYPE_CASHLOADREVERSAL)
				|| mTransactionTypeName.equalsIgnoreCase(CupmobileDataPackage.TRANSACTION_TYPE_TRANSFERLOADREVERSAL));	
		
		StringBuffer stringBuffer = new StringBuffer();	
		addElement(stringBuffer, mTransactionSubmitTime);
		addElement(stringBuffer, mMerchantId);
		addElement(stringBuffer, mTerminalId);
		addElement(stringBuffer, mTransactionOrderId);
		if (!isReversaState)
		{
			addElement(stringBuffer, mTransactionSettleDate);
		}
		
		addElement(stringBuffer, mTransactionAmount);
		addElement(stringBuffer, mTransactionAmountCurrency);
		addElement(stringBuffer, mBillAmount);
		addElement(stringBuffer, mBillAmountCurrency);
		addElement(stringBuffer, mBillAmountConvertRate);
		addElement(stringBuffer, mAccountNumber1);
		addElement(stringBuffer, mResponseCode);
		
		addElement(stringBuffer, mOrigSubmitTime);
		if (!isReversaState)
		{
			addElement(stringBuffer, mTransactionSerialNumber);
		}
		
		addElement(stringBuffer, mTrack2Data);
		addElement(stringBuffer, mTrack3Data);

		addElement(stringBuffer, mCardSerialNumber);
		addElement(stringBuffer, mAccountNumber2);

		addElement(stringBuffer, mBandCardExpireDate);
		
		addElement(stringBuffer, mICNumber);
		addElement(stringBuffer, mDCData);

		addElement(stringBuffer, mDigest);

		// Example: with only submit time "A" and merchant id "B" set, the buffer is "A B " and the
		// string sent is "A B". If no field is set the buffer is empty and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		String buf = stringBuffer.toString();
		buf = buf.substring(0, buf.length() - 1);  // remove the last space
		
		return smartCardReader.calcMAC(buf, dateAndTime);
	}

	/**
	 * Appends the value and a separating space only when it is present, so empty fields leave no
	 * double spaces in the MAC input.
	 */
	private void addElement(StringBuffer stringBuffer, String element) {
		
		if (isValid(element))
		{
			stringBuffer.append(element + " ");
		}
	}

	public String getUserProvide() {
		return mUserProvide;
	}

	public void setUserProvide(String mUserProvide) {
		this.mUserProvide = mUserProvide;
	}

	public String getKeyIndex() {
		return mKeyIndex;
	}

	public void setKeyIndex(String mKeyIndex) {
		this.mKeyIndex = mKeyIndex;
	}

	public String getTransactionOrderGenerateTime() {
		return mTransactionOrderGenerateTime;
	}

	public void setTransactionOrderGenerateTime(String mTransactionOrderGenerateTime) {
		this.mTransactionOrderGenerateTime = mTransactionOrderGenerateTime;
	}
	
}
