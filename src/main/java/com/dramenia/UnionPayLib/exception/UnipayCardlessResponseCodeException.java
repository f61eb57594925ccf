/*
 * Turns a response code from a cardless payment into a user-facing Chinese message carried by an
 * exception. A static table, filled once when the class loads, maps five-character codes to
 * message text. getMessage looks up the stored code and appends the code itself in brackets. Codes
 * missing from the table fall back to a default message, and so does a missing code. After
 * loading, the table is only read, so all instances share it without further setup.
 */
package com.dramenia.UnionPayLib.exception;

import java.util.Hashtable;

/**
 * 无卡支付返回码异常
 * 
 */
public class UnipayCardlessResponseCodeException extends UnionPayPaymentException {

	// 返回码内容	
	private static Hashtable<String, String> mCodeHashTable;
	// 默认错误信息
	private static final String DEFAULT_EEROR = "抱歉，系统存在问题，请稍后重试或请拨打95516银联客服";
	
	static {
		// Hashtable rejects null keys and values, so every entry added here must be a non-null
		// string; a later put with the same key would silently replace the earlier text.
		mCodeHashTable = new Hashtable<String, String>();
		
		// The success code is also mapped, so an exception built with "00000" still returns this
		// text from getMessage rather than the default.
		mCodeHashTable.put("00000", "交易成功");
		mCodeHashTable.put("01006", "无卡账户唯一标识码有误或过期");
		mCodeHashTable.put("01040", "此银行卡暂不支持本业务，请使用其他银行卡");
		
		mCodeHashTable.put("02017", "商户状态异常，请致电95516银联客服热线");
		mCodeHashTable.put("02018", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("02019", "商户状态异常，请致电95516银联客服热线");
		mCodeHashTable.put("02021", "系统状态异常，请致电95516银联客服热线");
		
		mCodeHashTable.put("03001", "此商户暂不支持本支付方式，请选择其他支付方式");
		mCodeHashTable.put("03002", "此商户暂不支持本支付方式，请选择其他支付方式");
		mCodeHashTable.put("03103", "商户状态异常，请稍后重试或致电95516银联客服热线");
		
		mCodeHashTable.put("04003", "超出本银行卡当月手机支付剩余安全消费额度，请使用其他银行卡，如有疑问，请致电95516银联客服热线");
		mCodeHashTable.put("04004", "超出本银行卡当月手机支付剩余安全消费额度，请使用其他银行卡，如有疑问，请致电95516银联客服热线");
		
		mCodeHashTable.put("05005", "银行卡卡号有误，请重新输入");
		mCodeHashTable.put("05114", "银行卡卡号有误，请重新输入");
		mCodeHashTable.put("05115", "银行卡卡号有误，请重新输入");
		
		mCodeHashTable.put("06022", "此银行卡不支持本支付方式，请使用其他银行卡");
		mCodeHashTable.put("06101", "此银行卡不支持本支付方式，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("06140", "此银行卡不支持本支付方式，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("06151", "余额不足，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("06157", "此银行卡不支持本支付方式，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("06161", "超出本银行卡的交易金额上限，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("06162", "此银行卡不支持本支付方式，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("06165", "超出本银行卡的交易次数上限，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("06191", "交易失败，请稍后重试或致电95516银联客服热线");
		
		mCodeHashTable.put("07015", "短信验证码有误，请重新输入");
		
		mCodeHashTable.put("08007", "短信验证码已过期，请重新获取并及时输入");
		
		mCodeHashTable.put("09105", "CVN2码有误，请重新输入（CVN2码是卡片背面签名栏最右侧的三位数字）");
		mCodeHashTable.put("09138", "错误输入密码次数过多，请联系发卡银行");
		mCodeHashTable.put("09154", "本银行卡已过期，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("09155", "密码错误，请重新输入");
		mCodeHashTable.put("09159", "CVN2码有误，请重新输入（CVN2码是卡片背面签名栏最右侧的三位数字）");
		mCodeHashTable.put("09175", "错误输入密码次数过多，请联系发卡银行");
		mCodeHashTable.put("09199", "交易失败，请稍后重试或致电95516银联客服热线");
		
		mCodeHashTable.put("10010", "交易超时，请稍后重试");
		
		mCodeHashTable.put("11105", "输入的手机号与银行预留不一致，如已停用或遗忘请联系发卡银行更改");
		mCodeHashTable.put("11043", "输入的手机号与银行预留不一致，如已停用或遗忘请联系发卡银行更改");
		mCodeHashTable.put("11140", "此银行卡暂不支持本业务，请联系发卡银行或使用其他银行卡");
		
		mCodeHashTable.put("99008", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99009", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99011", "交易超时，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99012", "交易超时，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99013", "交易超时，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99014", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99016", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99020", "交易正在处理中，不要重复操作，请耐心等待");
		mCodeHashTable.put("99023", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99025", "未能找到原交易或授权信息，请联系发卡银行");
		mCodeHashTable.put("99026", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99027", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99028", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99029", "未能找到原交易或授权信息，请联系发卡银行");
		mCodeHashTable.put("99030", "未能找到原交易或授权信息，请联系发卡银行");
		mCodeHashTable.put("99031", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99032", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99033", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99034", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99035", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99036", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99037", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99038", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99039", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99041", "超出此商户单笔交易金额上限，如有疑问请致电95516银联客服热线");
		mCodeHashTable.put("99042", "超出此商户月交易金额上限，如有疑问请致电95516银联客服热线");
		mCodeHashTable.put("99044", "交易正在处理中，不要重复操作，请耐心等待");
		mCodeHashTable.put("99045", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99046", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99047", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99048", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99049", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99050", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99051", "本次付款金额较小，无需短信验证，请直接付款，如有疑问请致电95516银联客服热线");
		mCodeHashTable.put("99052", "本次付款金额较大，请进行短信验证，如有问题请致电95516银联客服热线");
		mCodeHashTable.put("99053", "请检查您的付款金额，仍有问题请致电95516银联客服热线");
		mCodeHashTable.put("99054", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99055", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99056", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99057", "您所在地区的缴费业务暂未开放，感谢您的关注");
		mCodeHashTable.put("99124", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99125", "未能找到原交易或授权信息，请联系发卡银行");
		mCodeHashTable.put("99130", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99164", "与原交易或授权金额不一致，请重试或致电95516银联客服热线");
		mCodeHashTable.put("99168", "交易超时，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99194", "交易正在处理中，不要重复操作，请耐心等待");
		mCodeHashTable.put("99196", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99198", "交易失败，请稍后重试或致电95516银联客服热线");
		// Keys are matched exactly by Hashtable.get, so the entries below that contain %, * or #
		// are found only when the response code holds those very characters; they are not patterns
		// covering codes such as "99150".
		mCodeHashTable.put("991A0", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("991%%", "交易超时，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("991**", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("991##", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("992%%", "交易超时，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("992**", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("992##", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("993%%", "交易超时，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("993**", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("993##", "交易失败，请稍后重试或致电95516银联客服热线");
	}
	
	/**
	 * Stays null when the no-argument constructor is used, and getMessage then returns the default
	 * message on its own.
	 */
	private String mResponseCode;
	
	public UnipayCardlessResponseCodeException(String responseCode) {
		// Both constructors pass the same fixed value to the parent, so the two forms differ only
		// in whether a response code is kept.
		super(30);
		mResponseCode = responseCode;
	}
	
	public UnipayCardlessResponseCodeException() {
		super(30);
	}

	@Override
	public String getMessage() {
		// This check must come before the lookup because Hashtable.get throws NullPointerException
		// on a null key; here the default text is returned without any bracketed code.
		if(null == mResponseCode){
			return DEFAULT_EEROR;
		}
		// Builds the bracketed suffix: for code "07015" the result is "【07015】".
		StringBuilder stringBuilder = new StringBuilder("【");
		stringBuilder.append(mResponseCode);
		stringBuilder.append("】");
		String ret = stringBuilder.toString();
		
		// The lookup is exact and case-sensitive with no trimming, so " 07015" or "991a0" would
		// miss and fall to the default branch.
		String message = mCodeHashTable.get(mResponseCode);
		
		if(null == message){
			// An unknown code such as "12345" yields the default text followed by "【12345】", so
			// the raw code still reaches whoever reads the message.
			return new StringBuilder(DEFAULT_EEROR).append(ret).toString();
		}
		
		// A known code such as "07015" yields its mapped text followed by "【07015】".
		return new StringBuilder(message).append(ret).toString();
	}
}
