package com.dramenia.UnionPayLib.basestructer;

import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;
import com.dramenia.UnionPayLib.util.StringEncode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**CupmobileISO8583Message.
 * @function
 * the Iso 8583 message for the cupmobile system.
 *
 */
public class CupmobileISO8583Message
{
	public final static int DOMAIN_PRIMARYACCOUNTNUMBER = 2;
	public final static int DOMAIN_PROCESSING_CODE = 3;
	public final static int DOMAIN_ENTRYMODE = 22;
	public final static int DOMAIN_ICRELATEDDATA = 55;
	public final static int DOMAIN_CARD_SERIAL = 56;
	public final static int DOMAIN_SERVICEREQUEST = 60;
	public final static int DOMAIN_ICOPERATERESULT = 62;
	public final static int BITMAP_BIT_LENGTH = 64;
	public final static int MESSAGE_TYPE_LEN = 2;
	private String mMessageType ;
	private byte[] mBitMap;
	private ByteArrayOutputStream mBout;
	
	
	public CupmobileISO8583Message(String messageType)
	{
		this.mMessageType = messageType;
		mBitMap = new byte[8];
		mBout = new ByteArrayOutputStream();
	}
	/**add data to bit domain.
	 * @param domain
	 * @param data
	 * @throws UnionPayPaymentException
	 */
	public void addData(int domain,byte[] data) throws UnionPayPaymentException, IOException
	{
		if(domain < 1 || domain > BITMAP_BIT_LENGTH)
		{
			throw new UnionPayPaymentException(2);
		}
		// Domains are numbered from 1 and the high bit comes first. Example: domain 55 gives byte
		// 6, mask 0x02.
		domain--;
		int index = domain/8;
		int post = domain%8;
		//update the bitmap.
		mBitMap[index] |= (1 << (7 - post));
		mBout.write(data);
	}
	
	/**@function add UTF-8 encoded string data to bit domain.
	 * @param domain
	 * @param data
	 * @throws UnionPayPaymentException
	 */
	public void addData(int domain,String data) throws UnionPayPaymentException, IOException
	{
		byte[] bData = data.getBytes("UTF-8");
		addData(domain, bData);
	}
	
	/**@function return the buffered packet.
	 * @return 
	 * @throws IOException
	 */
	public byte[] toByteArray() throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Example: "0200" becomes the two bytes 02 00, matching MESSAGE_TYPE_LEN.
		bout.write(StringEncode.hexDecode(mMessageType));
		bout.write(mBitMap);
		bout.write(mBout.toByteArray());
		return bout.toByteArray();
	}
}
