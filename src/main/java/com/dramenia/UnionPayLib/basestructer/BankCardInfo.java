/*
 * Decodes a fixed-layout byte record into a bank card model. Construction goes only through
 * buildBankCardInfo, since the constructor is private. It reads seven consecutive fields in this
 * order: name 20 bytes, number 10, track 2 20, track 3 54, valid date 2, reserved 2, dynamic key
 * 8. Each field then passes through a private setter that turns its bytes into a string, and bytes
 * past the first 116 are ignored.
 */
package com.dramenia.UnionPayLib.basestructer;

import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;
import com.dramenia.UnionPayLib.util.StringEncode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

/**BankCardInfo Model.
 * @function
 * provide a bankcard information model.
 *
 */
public class BankCardInfo implements Serializable
{
	
	private static final long serialVersionUID = -4575627931002542685L;
	private static final int CARDNAME_LENGTH = 20;
	private static final int CARDNUM_LENGTH = 10;
	private static final int CARDTRACK2_LENGTH = 20;
	private static final int CARDTRACK3_LENGTH = 54;
	private static final int CARDVALIDDATE_LENGTH = 2;
	private static final int CARDRFU_LENGTH = 2;
	private static final int CARDDYNAMICKEY_LENGTH = 8;
	/**
	 * Equals the sum of the field lengths, 20+10+20+54+2+2+8 = 116; keep it equal if any field
	 * length changes.
	 */
	private static final int CARDINFO_LENGTH = 116;
	
	/**bank card name
	 * 
	 */
	private String mCardName;
	
	/**bank card account number 
	 * 
	 */
	private String mCardNumber;
	
	/**cnp(track2)
	 * 
	 */
	private String mTrack2;
	
	/**track3
	 * 
	 */
	private String mTrack3;
	
	/**ValidateDate
	 * 
	 */
	private String mValidDate;
	/**CardDynamicKey 
	 * 
	 */
	private String mDynamicKey;
	
	/**bankcard index
	 * 
	 */
	private int mIndex;
	
	
	private BankCardInfo()
	{
		
	}
	public static BankCardInfo buildBankCardInfo(int index,byte[] cardinfo) throws UnionPayPaymentException, IOException
	{
		// Rejecting short input with code 22 before reading guarantees every read below finds
		// enough bytes.
		if(cardinfo.length < CARDINFO_LENGTH)
		{
			throw new UnionPayPaymentException(22);
		}
		
		BankCardInfo  cardInfo = new BankCardInfo();
		ByteArrayInputStream bin = new ByteArrayInputStream(cardinfo);
		byte[] cardName  = new byte[CARDNAME_LENGTH];
		byte[] cardNum   = new byte[CARDNUM_LENGTH];
		byte[] track2    = new byte[CARDTRACK2_LENGTH];
		byte[] track3    = new byte[CARDTRACK3_LENGTH];
		byte[] validdate = new byte[CARDVALIDDATE_LENGTH];
		byte[] rfu       = new byte[CARDRFU_LENGTH];
		byte[] dynamicKey = new byte[CARDDYNAMICKEY_LENGTH];
		bin.read(cardName);
		bin.read(cardNum);
		bin.read(track2);
		bin.read(track3);
		bin.read(validdate);
		bin.read(rfu);
		bin.read(dynamicKey);
		//set index
		cardInfo.setIndex(index);
		//set card name, trailing zero bytes dropped
		int i;
		// Walks back from the end to the last non-zero byte, so i becomes the trimmed length. For
		// example, "ABC" followed by 17 zero bytes gives i = 3, and an all-zero name gives an
		// empty string.
		for(i = cardName.length; i > 0; i--)
		{
			if(cardName[i-1] != 0)
			{
				break;
			}
		}
		cardInfo.setCardName(new String(cardName,0,i,"UTF-8"));
		//set cardnum
		cardInfo.setCardNumber(cardNum);
		//set track2
		cardInfo.setTrack2(StringEncode.hexEncode(track2));
		//set track3
		String temp = StringEncode.hexEncode(track3);
		
		// A hex string starting with "FFFF" or "0000" counts as no track 3, so the field stays
		// null and getTrack3 returns null.
		if(!(temp.startsWith("FFFF") || temp.startsWith("0000")))
		{
			cardInfo.setTrack3(temp);
		}
		cardInfo.setValidDate(StringEncode.hexEncode(validdate));
		cardInfo.setDynamicKey(StringEncode.hexEncode(dynamicKey));
		return cardInfo;
	}
	public String getCardName()
	{
		return mCardName;
	}


	public String getCardNumber()
	{
		return mCardNumber;
	}

	public int getIndex()
	{
		return mIndex;
	}

	private void setIndex(int index)
	{
		this.mIndex = index;
	}

	public String getTrack2()
	{
		return mTrack2;
	}

	public String getTrack3()
	{
		return mTrack3;
	}

	public String getValidDate()
	{
		return mValidDate;
	}

	private void setCardName(String cardName)
	{
		this.mCardName = cardName;
	}

	private void setCardNumber(byte[] cardNumber)
	{
		// Keeps only the decimal-digit characters of the hex string, which drops non-digit padding
		// nibbles. For example, hex "62258FFF" becomes "62258".
		char[] temp = StringEncode.hexEncode(cardNumber).toCharArray();
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i < temp.length;i++)
		{
			if(temp[i] >= '0' && temp[i] <= '9')
			{
				buffer.append(temp[i]);
			}
		}
		this.mCardNumber = buffer.toString();
	}

	private void setTrack2(String track2)
	{
		this.mTrack2 = track2;
	}

	private void setTrack3(String track3)
	{
		this.mTrack3 = track3;
	}

	private void setValidDate(String validDate)
	{
		this.mValidDate = validDate;
		
	}
	public String getDynamicKey()
	{
		return mDynamicKey;
	}
	private void setDynamicKey(String dynamicKey)
	{
		this.mDynamicKey = dynamicKey;
	}
}
