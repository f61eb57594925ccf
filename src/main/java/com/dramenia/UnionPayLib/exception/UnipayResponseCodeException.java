/*
 * Turns a payment response code into a user-facing Chinese message by looking it up in a static
 * table that is filled once, when the class is loaded. An instance holds only the code passed to
 * its constructor. getMessage looks that code up and appends it in 【】 brackets, so callers see
 * both the text and the raw code. A code that is absent (null) or not in the table falls back to
 * one fixed default text. Both constructors pass 30 to the superclass constructor.
 */
package com.dramenia.UnionPayLib.exception;

import java.util.Hashtable;

/**
 * The message is built when getMessage is called, not at construction, so no per-instance text is
 * stored.
 */
public class UnipayResponseCodeException extends UnionPayPaymentException {

	/**
	 * Stays null when the no-argument constructor is used, which makes getMessage return the bare
	 * default text with no bracketed code.
	 */
	private String mResponseCode;
	/**
	 * Shared by every instance and only read after the static block, so lookups from many threads
	 * see the same mapping. Keys are exact, case-sensitive strings: "A0" matches, "a0" does not.
	 */
	private static Hashtable<String, String> mCodeHashTable = new Hashtable<>();
	static {
		// Many codes map to identical text, for example "00" and "16", or the many "D1"…"DC"
		// entries. The bracketed code that getMessage appends is what tells such cases apart.
		mCodeHashTable.put("00", "交易成功");
		mCodeHashTable.put("01", "发卡银行拒绝本次交易，请联系发卡银行或使用其他银行卡");
		mCodeHashTable.put("03", "此商户暂停营业或不接受本银行卡，请致电95516银联客服热线");
		mCodeHashTable.put("04", "发卡银行拒绝本次交易，请联系发卡银行");
		mCodeHashTable.put("05",
				"输入的手机号与银行预留不一致，如已停用或遗忘请联系发卡银行更改");
		mCodeHashTable.put("10", "仅部分付款成功");
		mCodeHashTable.put("11", "付款成功，您是VIP客户");
		mCodeHashTable.put("13", "请检查您的付款金额，仍有问题请致电95516银联客服热线");
		mCodeHashTable.put("14", "请检查您的银行卡卡号，确保输入正确，仍有问题请联系发卡银行");
		mCodeHashTable.put("15", "请检查您输入的银行卡卡号，仍有问题请致电95516银联客服热线");
		mCodeHashTable.put("16", "交易成功");
		mCodeHashTable.put("21", "您的银行卡未激活，请联系发卡银行");
		mCodeHashTable.put("30", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("34", "本银行卡状态异常，请联系发卡银行");
		mCodeHashTable.put("38", "错误输入密码次数过多，请联系发卡银行");
		mCodeHashTable.put("40", "此银行卡暂不支持本业务，请联系发卡银行或使用其他银行卡");
		mCodeHashTable.put("41", "本银行卡已被挂失，请联系发卡银行或使用其他银行卡");
		mCodeHashTable.put("43", "本银行卡状态异常，请联系发卡银行");
		mCodeHashTable.put("51", "余额不足，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("54", "本银行卡已过期，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("55", "密码错误，请重新输入");
		mCodeHashTable.put("57", "此银行卡暂不支持本业务，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("58", "此银行卡暂不支持本业务，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("59", "CVN2码有误，请重新输入（CVN2码是卡片背面签名栏最右侧的三位数字）");
		mCodeHashTable.put("61", "超出本银行卡的交易金额上限，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("62", "此银行卡暂不支持本业务，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("65", "超出本银行卡的交易次数上限，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("68", "本次交易超时，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("75", "错误输入密码次数过多，请联系发卡银行");
		mCodeHashTable.put("90", "抱歉，系统正在短暂维护中，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("91", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("92", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("94", "交易正在处理中，不要重复操作，请耐心等待");
		mCodeHashTable.put("96", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("98", "交易超时，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("99", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("A0", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("A1", "转入与转出的账户币种不一致（一般为人民币），如有疑问请致电95516银联客服热线");
		mCodeHashTable.put("A2", "交易申请已受理，请向资金转入行确认到账情况");
		mCodeHashTable.put("A3", "交易失败，请核实转入账户号码");
		mCodeHashTable.put("A4", "交易申请已受理，请向资金转入行确认到账情况");
		mCodeHashTable.put("A5", "交易申请已受理，请向资金转入行确认到账情况");
		mCodeHashTable.put("A6", "交易申请已受理，请向资金转入行确认到账情况");
		mCodeHashTable.put("A7", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("B1", "无欠费信息");
		mCodeHashTable.put("C1", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("CG", "用户号错误，请重新输入");
		mCodeHashTable.put("D1", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("D2", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("D3", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("D4", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("D5", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("D6", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("D7", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("D8", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("D9", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("DA", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("DB", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("DC", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("N1", "本银行卡状态异常，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("Y1", "脱机交易成功");
		mCodeHashTable.put("Y3", "脱机交易成功");
		mCodeHashTable.put("Z1", "脱机交易失败");
		mCodeHashTable.put("Z3", "脱机交易失败");
		mCodeHashTable.put("E1", "用户号码错误，请重新输入");
		mCodeHashTable.put("E2", "支付号码错误，请重新输入");
		mCodeHashTable.put("E3", "费用已缴");
		mCodeHashTable.put("E4", "超出单笔付款金额上限，如有疑问请致电95516银联客服热线");
		mCodeHashTable.put("E5", "超出此商户单日交易金额上限，如有疑问请致电95516银联客服热线");
		mCodeHashTable.put("E6", "本银行卡状态异常，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("E7", "密码错误，请重新输入");
		mCodeHashTable.put("E8", "交易超时，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("E9", "超出委托关系可绑定的用户号码数量");
		mCodeHashTable.put("F2", "交易超时，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("F5", "交易超时，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("F3", "商户状态异常，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("F4", "商户状态异常，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("F6", "币种无效，请致电95516银联客服热线");
		mCodeHashTable.put("F7", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("F8", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("F9", "指定终端的转出卡委托关系无效，请致电95516银联客服热线");
		mCodeHashTable.put("G1", "用户号码状态异常，如有疑问请致电95516银联客服热线");
		mCodeHashTable.put("G2", "委托关系无效，如有疑问请致电95516银联客服热线");
		mCodeHashTable.put("G3", "银行卡注册信息无效，如有疑问请致电95516银联客服热线");
		mCodeHashTable.put("H2", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("H3", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("H4", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("K1", "暂不支持本业务，如有疑问请致电95516银联客服热线");
		mCodeHashTable.put("L1", "暂不支持本银行卡，请使用其他银行卡");
		mCodeHashTable.put("L2", "暂不支持本银行卡，请使用其他银行卡");
		mCodeHashTable.put("T2", "暂不支持本业务，如有疑问请致电95516银联客服热线");
		// Insertion order has no effect on lookups, so entries added here after others with
		// different prefixes behave the same as if grouped.
		mCodeHashTable.put("22", "原交易或授权信息已处理，请不要重复提交");
		mCodeHashTable.put("25", "未能找到原交易或授权信息，请联系发卡银行");
		mCodeHashTable.put("64", "与原交易金额不相等，请联系发卡银行");
		mCodeHashTable.put("97", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("F1", "退货交易无效，如有疑问请致电95516银联客服热线");
		mCodeHashTable.put("H1", "与原交易信息不一致，请联系发卡银行");
		mCodeHashTable.put("12", "原交易或授权信息已处理，请不要重复提交");
		mCodeHashTable.put("G4", "用户号关联信息无效，如有疑问请致电95516客服热线");
		mCodeHashTable.put("X1", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("X2", "抱歉，系统正在短暂维护中，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("X3", "此金融智能卡状态异常，请致电95516银联客服热线");
		mCodeHashTable.put("X4", "暂不支持本业务，如有疑问请致电95516银联客服热线");
		mCodeHashTable.put("X5", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("X6", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("X8", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("X9", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("XA", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("XB", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("XC", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("XD", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("XE", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("XF", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("XI", "超出本银行卡的交易金额上限，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("XJ", "超出本银行卡的总交易金额上限，请使用其他银行卡或联系发卡银行");
		mCodeHashTable.put("XK", "交易超时，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("XL", "交易超时，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("XM", "交易正在处理中，不要重复操作，请耐心等待");
		mCodeHashTable.put("XN", "交易失败，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("XR", "信用卡卡号有误，请重新输入");
		mCodeHashTable.put("XG", "交易异常，请稍后重试或致电95516银联客服热线");
		mCodeHashTable.put("XH", "未能找到原交易或授权信息，请联系发卡银行");
		mCodeHashTable.put("XP", "未能找到原交易或授权信息，请联系发卡银行");
		mCodeHashTable.put("XQ", "与原交易金额不一致，请联系发卡银行");
	}

	/**
	 * Used in two cases: with no code at all (null), and as the prefix when the code has no entry
	 * in the table.
	 */
	private static final String DEFAULT_EEROR = "抱歉，系统存在问题，请稍后重试或请拨打95516银联客服";

	/**
	 * The code is stored as given, with no trimming or validation. A value such as " 51" with a
	 * space would miss the table and get the default text.
	 */
	public UnipayResponseCodeException(String responseCode) {
		super(30);
		mResponseCode = responseCode;
	}

	/**
	 * Leaves mResponseCode null, so getMessage returns only the default text.
	 */
	public UnipayResponseCodeException() {
		super(30);
	}

	/**
	 * Replaces the superclass message entirely. Whatever the superclass constructor set from 30 is
	 * not part of the returned text.
	 */
	@Override
	public String getMessage() {
		// Needed before the lookup because Hashtable.get throws NullPointerException on a null
		// key.
		if (mResponseCode == null) {
			return DEFAULT_EEROR;
		}
		StringBuilder stringBuilder = new StringBuilder();
		// Builds the suffix that every non-null result ends with. For code "51" this is "【51】",
		// giving the table text for "51" followed by "【51】".
		String ret = stringBuilder.append("【").append(mResponseCode).append("】").toString();
		String message = mCodeHashTable.get(mResponseCode);
		// An unknown code such as "ZZ" yields DEFAULT_EEROR + "【ZZ】". An empty string "" also
		// misses the table and yields DEFAULT_EEROR + "【】".
		if (message == null) {
			return DEFAULT_EEROR + ret;
		}
		// Found codes put their table text first and the bracketed code last, the same order used
		// by the fallback on the line above.
		return message + ret;
	}

}
