/*
 * Holds one transaction-log record read from a bank card, with each field kept as the hex encoding
 * of its raw bytes. getvalue walks a list of TLV descriptors, which supply tag and length in
 * record order. It cuts consecutive value slices out of the raw record and routes each slice by
 * tag through setvalue into the matching field. Fields whose tag never appears stay null.
 */
package com.valnovio.nfc.lib.smartcard;

import com.dramenia.UnionPayLib.tlv.TLVElement;
import com.dramenia.UnionPayLib.tlv.TLVParserException;
import com.dramenia.UnionPayLib.util.StringEncode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public class NFCTransactionLogMessage {
    
    /**
     * Values are not decoded: amount bytes 00 00 00 00 12 34 are stored as "000000001234", and the
     * merchant name holds the hex of its bytes rather than readable text.
     */
    public String mTransactionDate; //date YYMMDD 9A
    public String mTransactionTime; //time HHMM 9F21
    public String mAmount; 			//N12 9F02
    public String mAmountOther; 	//N12 9F03
    public String mTerminalCountryCode; //N3 9F1A
    public String mTransactionCurrencyCode; //N3 5F2A
    public String mMerchantName; //an..24 9F4E
    public String mTransactionType; //N2 9C
    public String mTransactionCounter; //N6 9F36
    
    public void setTransactionDate(String date) {
    	mTransactionDate = date;
    }
    public String getTransactionDate() {
    	return mTransactionDate;
    }
    
    public void setTransactionTime(String time) {
    	mTransactionTime = time;
    }
    
    public String getTransactionTime() {
    	return mTransactionTime;
    }
    
    public void setAmount(String amount) {
    	mAmount = amount;
    }
    
    public String getAmount() {
    	return mAmount;
    }
    
    public void setAmountOther(String amountOther) {
    	mAmountOther = amountOther;
    }
    
    public String getAmountOther() {
    	return mAmountOther;
    }
    
    public void setTerminalCountryCode(String code) {
    	mTerminalCountryCode = code;
    }
    
    public String getTerminalCountryCode() {
    	return mTerminalCountryCode;
    }
    
    public void setTransactionCurrencyCode(String code) {
    	mTransactionCurrencyCode = code;
    }
    
    public String getTransactionCurrencyCode() {
    	return mTransactionCurrencyCode;
    }
    
    public void setMerchantName(String merchantName) {
    	mMerchantName = merchantName;
    }
    
    public String getMerchantName() {
    	return mMerchantName;
    }
    
    public void setTransactionType(String type) {
    	mTransactionType = type;
    }
    
    public String getTransactionType() {
    	return mTransactionType;
    }
    
    public void setTransactionCounter(String count) {
    	mTransactionCounter = count;
    }
    
    public String getTransactionCounter() {
    	return mTransactionCounter;
    }
    
    /**
     * @param tlv Vector 只包含9A 9F21 9F02 9F03 9F1A 5F2A 9F4E 9C 9F36
     * @param logmess 按tlv顺序排列的各项值的原始数据
     * @throws TLVParserException 读取值失败时
     */
    public static NFCTransactionLogMessage getvalue(Vector<TLVElement> tlv, byte[] logmess)
			throws TLVParserException {
    	NFCTransactionLogMessage a_log = new NFCTransactionLogMessage();
    	
    	TLVElement one_tlv;
		// The stream moves forward by each element's length, so the descriptors must follow the
		// byte order of logmess.
		ByteArrayInputStream bin = new ByteArrayInputStream(logmess);
		byte[] value;

		// An empty vector returns a record with every field null.
		for (int i = 0; i < tlv.size(); i++) {
			one_tlv = tlv.elementAt(i);
		
			// The length comes from the descriptor; for example, lengths 3, 2 and 6 take bytes
			// 0–2, 3–4 and 5–10.
			value = new byte[one_tlv.getLength()];

			try {
				// If logmess is too short for the value, reading fails.
				if (bin.available() < value.length) {
					throw new TLVParserException("TLV Value Parse Fail");
				}
				// The check above guarantees enough bytes, so this read fills the whole array.
				bin.read(value);
				setvalue(a_log,one_tlv.getTag(), StringEncode.hexEncode(value));
			} catch (IOException e) {
				e.printStackTrace();
				// Turns the stream's declared IOException into TLVParserException, so callers
				// handle a single exception type.
				throw (new TLVParserException("TLV Value Parse Fail"));
			}
		}
    	return a_log;
    }
    
    private static void setvalue(NFCTransactionLogMessage log,String tag, String value) {
    	// Tags are matched as exact uppercase strings; an unknown tag or one in different case
    	// still uses up its bytes, but its value is discarded.
    	if(tag.equals("9A")) {
    		log.setTransactionDate(value);
    	} else if(tag.equals("9F21")) {
    		log.setTransactionTime(value);
    	} else if(tag.equals("9F02")) {
    		log.setAmount(value);
    	} else if(tag.equals("9F03")) {
    		log.setAmountOther(value);
    	} else if(tag.equals("9F1A")) {
    		log.setTerminalCountryCode(value);
    	} else if(tag.equals("5F2A")) {
    		log.setTransactionCurrencyCode(value);
    	} else if(tag.equals("9F4E")) {
    		log.setMerchantName(value);
    	} else if(tag.equals("9C")) {
    		log.setTransactionType(value);
    	} else if(tag.equals("9F36")) {
    		log.setTransactionCounter(value);
    	}
    }
}
