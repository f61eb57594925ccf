/*
 * Holds the string fields of a payment activation request as a mutable bean that is filled through
 * setters and read back through getters. The fields cover version, order, merchant, amount,
 * currency, callback URL, signature and digest. Most getters turn a null field into an empty
 * string, so callers can concatenate or compare results without null checks. getSpId,
 * getSysProvide and getAccountNumber2 instead return the stored value, null included. The
 * generation time falls back to the submit time when unset, so the order of setSubmitTime and
 * setGenerateTime calls affects what is stored.
 */
package com.dramenia.UnionPayLib.basestructer;

public class PaymentActivationData {

	// 1.版本信息
	private String mVersion;

	// 2.支付标识
	private String mApplication;

	// 3.支付类型
	private String mPaymentType;

	// 10.客户端提交时间
	private String mSubmitTime;
	// 9.生成时间
	private String mOrderGenerateTime;
	//19.SP标识
	private String mSpId = null;

	// 4.订单号
	private String mOrderId;
	// 5.订单描述
	private String mOrderInfo;
	// 6.商家号
	private String mMerchantId;
	// 7.商家名称
	private String mMerchantName;
	// 7>.商家国家
	private String mMerchantCountry;
	// 8.端号
	private String mTerminalId;
	// 17.备注信息
	private String mContentProvide;
	//18.备注信息
	private String mSysProvide = null;
	//17.结算账号
	private String mAccountNumber2 = null;

	// 12.交易金额
	private String mTransAmount;
	// 13.交易币种
	private String mTransCurrency;

	// 15.扩展域
	private String mServiceInfo;

	// 16.回调URL
	private String mResultURL;

	// 17.签名数据
	private String mSignature;

	// 19.SC信息
	private String mScdata;

	// 18.摘要
	private String mDigest;

	public String getContentProvide() {
		// A null field reads as an empty string; every getter from here through getDigest applies
		// the same rule.
		return mContentProvide == null ? "" : mContentProvide;
	}

	public void setContentProvide(String contentProvide) {
		this.mContentProvide = contentProvide;
	}

	/**
	 * Returns true without reading any field, as does the light variant below, so neither call
	 * rejects the object whatever is set.
	 */
	public boolean checkPaymentActivationData(){
		return true;
	}
	public boolean checkLightPaymentActivationData(){
		return true;
	}
	
	public String getApplication() {
		return mApplication == null ? "" : mApplication;
	}

	public void setApplication(String application) {
		this.mApplication = application;
	}

	public String getVersion() {
		return mVersion == null ? "" : mVersion;
	}

	public void setVersion(String version) {
		this.mVersion = version;
	}

	public String getPaymentType() {
		return mPaymentType == null ? "" : mPaymentType;
	}

	public void setPaymentType(String paymentType) {
		this.mPaymentType = paymentType;
	}

	// 10.客户端提交时间
	public String getSubmitTime() {
		return mSubmitTime == null ? "" : mSubmitTime;
	}

	public void setSubmitTime(String submitTime) {
		this.mSubmitTime = submitTime;
	}

	// 6.商家号
	public String getMerchantId() {
		return mMerchantId == null ? "" : mMerchantId;
	}

	public void setMerchantId(String merchantId) {
		this.mMerchantId = merchantId;
	}

	// 7.商家名称
	public String getMerchantName() {
		return mMerchantName == null ? "" : mMerchantName;
	}

	public void setMerchantName(String merchantName) {
		this.mMerchantName = merchantName;
	}

	// 7>.商家国家
	public String getMerchantCountry() {
		return mMerchantCountry == null ? "" : mMerchantCountry;
	}

	public void setMerchantCountry(String merchantCountry) {
		this.mMerchantCountry = merchantCountry;
	}

	// 8.终端号
	public String getTerminalId() {
		return mTerminalId == null ? "" : mTerminalId;
	}

	public void setTerminalId(String terminalId) {
		this.mTerminalId = terminalId;
	}

	// 4.订单号
	public String getOrderId() {
		return mOrderId == null ? "" : mOrderId;
	}

	public void setOrderId(String orderId) {
		this.mOrderId = orderId;
	}

	// 5.订单描述
	public String getOrderInfo() {
		return mOrderInfo == null ? "" : mOrderInfo;
	}

	public void setOrderInfo(String orderInfo) {
		this.mOrderInfo = orderInfo;
	}

	// 12.交易金额
	public String getTransAmount() {
		return mTransAmount == null ? "" : mTransAmount;
	}

	public void setTransAmount(String transAmount) {
		this.mTransAmount = transAmount;
	}

	// 13.交易币种
	public String getTransCurrency() {
		return mTransCurrency == null ? "" : mTransCurrency;
	}

	public void setTransCurrency(String transCurrency) {
		this.mTransCurrency = transCurrency;
	}

	// 15.扩展域
	public String getServiceInfo() {
		return mServiceInfo == null ? "" : mServiceInfo;
	}

	public void setServiceInfo(String serviceInfo) {
		this.mServiceInfo = serviceInfo;
	}

	// 16.回调URL
	public String getResultURL() {
		return mResultURL == null ? "" : mResultURL;
	}

	public void setResultURL(String resultURL) {
		this.mResultURL = resultURL;
	}

	// 17.签名数据
	public String getSignature() {
		return mSignature == null ? "" : mSignature;
	}

	public void setSignature(String signature) {
		this.mSignature = signature;
	}

	// 19.SC信息
	public String getScdata() {
		return mScdata == null ? "" : mScdata;
	}

	public void setScdata(String Scdata) {
		this.mScdata = Scdata;
	}

	// 18.摘要
	public String getDigest() {
		return mDigest == null ? "" : mDigest;
	}

	public void setDigest(String digest) {
		this.mDigest = digest;
	}

	// 9.生成时间
	public String getOrderGenerateTime() {
		// Unlike the empty-string getters, this can return null: with no generation time stored it
		// returns mSubmitTime, which may itself be null. For example, with submit time "A" set and
		// no generation time, "A" is returned.
		return mOrderGenerateTime == null ? mSubmitTime : mOrderGenerateTime;
	}

	public void setGenerateTime(String generateTime) {
		// A null argument copies the submit time as it stands at this call. If setSubmitTime has
		// not run yet, null is stored, and a later submit time then shows up only through the
		// getter's fallback.
		if (null == generateTime) {
			mOrderGenerateTime = mSubmitTime;
		} else {
			mOrderGenerateTime = generateTime;
		}
	}

	/**
	 * @return the spId
	 */
	public String getSpId() {
		// Returns the raw field, which starts as null, so callers must handle null here rather
		// than an empty string.
		return mSpId;
	}

	/**
	 * @param spId the spId to set
	 */
	public void setSpId(String spId) {
		this.mSpId = spId;
	}

	/**
	 * @return the sysProvide
	 */
	public String getSysProvide() {
		// Like getSpId, this returns the raw field, null by default.
		return mSysProvide;
	}

	/**
	 * @param sysProvide the sysProvide to set
	 */
	public void setSysProvide(String sysProvide) {
		this.mSysProvide = sysProvide;
	}

	/**
	 * @return the accountNumber2
	 */
	public String getAccountNumber2() {
		// Returns the raw field, null unless set.
		return mAccountNumber2;
	}

	/**
	 * @param accountNumber2 the accountNumber2 to set
	 */
	public void setAccountNumber2(String accountNumber2) {
		this.mAccountNumber2 = accountNumber2;
	}

}
