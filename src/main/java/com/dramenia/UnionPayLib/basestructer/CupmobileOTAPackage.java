/*
 * Builds and parses a framed packet laid out as: start byte 0x02, a 4-byte session key id, a
 * 4-byte BCD data length, the data, a one-byte XOR check over every preceding byte, and end byte
 * 0x03. toByteArray writes this layout and buildCupmobileOTAPackage reads it back. The parser
 * throws UnionPayPaymentException(1) on a wrong start byte, a bad length, a check mismatch or a
 * wrong end byte.
 */
package com.dramenia.UnionPayLib.basestructer;

import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;
import com.dramenia.UnionPayLib.util.StringEncode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**CupmobileOTAPackage.
 * @function
 * the Ota package for the cupmobile system.
 *
 */
public class CupmobileOTAPackage
{
	public static final int SESSIONKEYID_BYTES = 4;
	public static final int DATALEN_BYTES = 4;
	public static final byte START = 0x02;
	public static final byte END = 0x03;
	private byte[] mSessionKeyID;
	private int mDataLength;
	private byte[] mData;
	
	public CupmobileOTAPackage(byte[] sessionID,byte[] data) throws UnionPayPaymentException
	{
		// The session key id must be exactly 4 bytes, because the frame has a fixed slot for it.
		if(sessionID.length != SESSIONKEYID_BYTES)
		{
			throw new UnionPayPaymentException(1);
		}
		this.mSessionKeyID = sessionID;
		this.mDataLength = data.length;
		this.mData = data;
	}
	public static CupmobileOTAPackage buildCupmobileOTAPackage(byte[] readData) throws UnionPayPaymentException, IOException
	{
		ByteArrayInputStream bin = new ByteArrayInputStream(readData);
		DataInputStream din = new DataInputStream(bin);
		byte start = din.readByte();
		if(start != CupmobileOTAPackage.START)
		{
			throw new UnionPayPaymentException(1);
		}
		byte[] sessonKeyId = new byte[SESSIONKEYID_BYTES];
		din.read(sessonKeyId);
		byte[] len = new byte[DATALEN_BYTES];
		din.read(len);
		//get length of data.
		int dataLength = getLength(len);
		// Only data bytes are bounded here. If the data runs to the end of the input, the later
		// readByte finds no check or end byte and throws EOFException.
		if(dataLength < 0 || dataLength > din.available())
		{
			throw new UnionPayPaymentException(1);
		}
		
		byte[] data = new byte[dataLength];
		din.read(data);
		//check the xor verify code;
		int checklen = readData.length - din.available(); 
		byte checkCode = din.readByte();
		if(checkCode !=  getVerifyCode(readData,checklen))
		{
			throw new UnionPayPaymentException(1);
		}
		if(din.readByte() != CupmobileOTAPackage.END)
		{
			throw new UnionPayPaymentException(1);
		}
		return new CupmobileOTAPackage(sessonKeyId,data);
	}
	/**@function
	 * get the array of the output.
	 * @return
	 */
	public byte[] toByteArray() throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.write(CupmobileOTAPackage.START);
		//session key id
		bout.write(this.mSessionKeyID);
		bout.write(this.getBCDLength());
		// For empty data nothing is written here, so the length reads 00 00 00 00 and the check
		// byte follows directly.
		if(this.mData != null && this.mData.length > 0)
		{
			bout.write(this.mData);
		}
		byte[] temp = bout.toByteArray();
		// The check is computed over everything written so far, including the start byte, which
		// matches the range the parser checks.
		bout.write(getVerifyCode(temp,temp.length));
		bout.write(CupmobileOTAPackage.END);
		return bout.toByteArray();
	}
	/**Set length to BCD byte.
	 * @return
	 */
	private byte[] getBCDLength()
	{
		byte[] ret = new byte[DATALEN_BYTES];
		// Encodes the length as eight decimal digits, two per byte, with the higher digit in the
		// upper nibble. For example, 1234 becomes 00 00 12 34; digits above the eighth are
		// dropped.
		ret[0] = (byte) ((mDataLength/10000000%10 << 4) | (mDataLength /1000000 % 10));
		ret[1] = (byte) ((mDataLength/100000%10 << 4) | (mDataLength /10000 % 10));
		ret[2] = (byte) ((mDataLength/1000%10 << 4 ) | (mDataLength /100 % 10));
		ret[3] = (byte) ((mDataLength/10%10 << 4) | (mDataLength %10));
		return ret;
	}
	
	private static int getLength(byte[] bcd)
	{
		// Reverses the BCD encoding by reading the hex digits as a decimal number, so 00 00 12 34
		// gives "00001234" and then 1234. A nibble above 9 makes Integer.valueOf throw
		// NumberFormatException.
		String temp = StringEncode.hexEncode(bcd);
		return Integer.valueOf(temp);
	}
	
	private static byte getVerifyCode(byte[] data,int length)
	{
		byte temp = 0x00;
		for(int i=0;i< length;i++)
		{
			temp ^= data[i];
		}
		return temp;
	}

	public byte[] getSessionKeyID() {
		return mSessionKeyID;
	}

	public byte[] getData() {
		return mData;
	}	
}
