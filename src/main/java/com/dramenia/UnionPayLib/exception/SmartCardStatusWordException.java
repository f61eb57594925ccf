/*
 * Exception carrying a card status word; the constructor maps it to an error code, and getMessage
 * turns it into text when called.
 */
package com.dramenia.UnionPayLib.exception;

/** 
 * 银联SD支付异常
 */
public class SmartCardStatusWordException extends UnionPayPaymentException {

	private static final String DEFAULT_EEROR = "SD\u5361\u64cd\u4f5c\u5f02\u5e38";
	private static final int DEFAULT_STATUS = 0x00;
	private int mStatusWord = DEFAULT_STATUS;
	private static final int STATUSWORD_LOCKED1 = 0x6983;
	private static final int STATUSWORD_LOCKED2 = 0x6A83;
	private static final int STATUSWORD_VERIFYPINX = 0x63C0;

	/**
	 * 构造方法
	 * 
	 * @param status
	 *            SD卡返回的状态字
	 */
	public SmartCardStatusWordException(int status) {
		super(18);
		mStatusWord = status;
		// 0x6983 is tested first and gets code 229. Otherwise a status containing every bit of
		// 0x63C0 gets 3616 plus its low four bits, so 0x63C3 gives 3619. Any other status leaves
		// mErrorCode unassigned here.
		if (STATUSWORD_LOCKED1 == status) {
			mErrorCode = 229;
		} else if (STATUSWORD_VERIFYPINX == (status & STATUSWORD_VERIFYPINX)) {
			// 低4位为剩余的密码重试次数
			mErrorCode = 3616 + (status & 0xF);			
		}
	}
	public int getStatusWord(){
		return mStatusWord;
		
	}

	/*
	 * 
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		if (mStatusWord == DEFAULT_STATUS) {
			return DEFAULT_EEROR;
		}
		// 0x63C0 through 0x63C6 share one message that appends the low nibble, so 0x63C2 appends
		// 2. Other values fall to the default, which appends Integer.toHexString output, so 0x6A82
		// appends "6a82".
		switch (mStatusWord) {
		case STATUSWORD_VERIFYPINX:
		case 0x63C1:
		case 0x63C2:
		case 0x63C3:
		case 0x63C4:
		case 0x63C5:
		case 0x63C6:
			return "SD\u5361\u5bc6\u7801\u9519\u8bef\uff0c\u8fd8\u5269" + (mStatusWord & 0x000F) + "\u6b21";
		case STATUSWORD_LOCKED1:
			return "SD\u5361\u5bc6\u7801\u9519\u8bef\u6b21\u6570\u8d85\u9650\uff0c\u5df2\u88ab\u9501\u5b9a";
		default:
			return "SD\u5361\u64cd\u4f5c\u5f02\u5e38\uff0c\u9519\u8bef\u7801:0x" + Integer.toHexString(mStatusWord);
		}
	}
	

}
