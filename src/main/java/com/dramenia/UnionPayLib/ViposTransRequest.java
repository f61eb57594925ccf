package com.dramenia.UnionPayLib;

import android.text.TextUtils;

import com.dramenia.UnionPayLib.basestructer.CupmobileDataPackage;
import com.dramenia.UnionPayLib.basestructer.PBOCContext;
import com.dramenia.UnionPayLib.basestructer.PaymentActivationData;
import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;
import com.dramenia.UnionPayLib.smartcard.SmartCardReader;
import com.dramenia.UnionPayLib.smartcard.SmartCardType;
import com.dramenia.UnionPayLib.tlv.TLVElement;
import com.dramenia.UnionPayLib.tlv.TLVParser;
import com.dramenia.UnionPayLib.tlv.TLVParserException;
import com.dramenia.UnionPayLib.util.StringEncode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Process-wide singleton over the VIPOS reader. Every public call holds mLock for its whole chip
 * session, so two calls never share one power-up.
 */
public class ViposTransRequest 
{
	private static ViposTransRequest mSelf = new ViposTransRequest();
	private static String TAG = "ViposTransRequest";
	private SmartCardReader mSmartCardReader = null;
	private Lock mLock = new ReentrantLock();
	
	protected ViposTransRequest()
	{
		mSmartCardReader = SmartCardReader.getInstance(SmartCardType.VIPOS);
	}
	
	public static ViposTransRequest getInstance()
	{
		return mSelf;
	}
	
	/**Check whether the chip is audio.
	 * @return
	 * @throws UnionPayPaymentException
	 * @throws Exception
	 */
	public boolean isViposAudio() throws UnionPayPaymentException, Exception
	{
		try
		{
			mLock.lock();
			mSmartCardReader.powerUp();
		}
		finally
		{
			mSmartCardReader.powerDown();
			mLock.unlock();
		}
		return true;
	}
	
	/**get the chip type(single chip or double chip).
	 * @return the device type with the lowest bit cleared
	 * @throws UnionPayPaymentException
	 * @throws Exception
	 */
	public int getSecurityDevType() throws UnionPayPaymentException, Exception
	{
		int info=0;
		try
		{
			mLock.lock();
			mSmartCardReader.powerUp();
			byte infotype =  mSmartCardReader.getDevType();
			// Masking with 0xfe also drops sign extension, so the result is 0..254. Example:
			// device byte 0x83 gives 0x82 (130).
			info = infotype & 0xfe;
		}
		finally
		{
			mSmartCardReader.powerDown();
			mLock.unlock();
		}
		return info;
	}
	
	/**Get card track(single chip).get cardbtype from two chip.
	 * @return
	 * @throws UnionPayPaymentException
	 * @throws IOException
	 * @throws TLVParserException
	 */
	public String getTransBCardTrack() throws UnionPayPaymentException, IOException, TLVParserException
	{
		byte[] data = new byte[6];
		data[0] = (byte) 0xCC;
		data[2] = (byte) 0xD0;
		data[4] = (byte) 0xD1;
		try
		{
			mLock.lock();
			mSmartCardReader.powerUp();
			byte[] response = mSmartCardReader.Transcation((byte) 0x00,data,false);
			ByteArrayInputStream in = new ByteArrayInputStream(response);
			TLVParser parser = new TLVParser(in);
			Vector<TLVElement> elements = parser.parseAllTLVElement();
			for (int i = 0; i < elements.size(); i++)
			{
				PBOCContext.add(elements.elementAt(i));
			}
			byte[] cardData =  PBOCContext.get("CC");
			if(cardData == null)
			{
				// Error 28 is raised when no CC tag can be found.
				throw new UnionPayPaymentException(28);
			}
			// Values of up to 10 bytes are returned as hex; longer ones are decoded as text in the
			// default charset.
			if(cardData.length <= 10)
				return StringEncode.hexEncode(cardData);
			else
				return new String(cardData);
		}
		finally
		{
			mSmartCardReader.powerDown();
			mLock.unlock();
		}
	}
	
	/**inquiry balance
	 * @param cardIndex
	 * @param transPin
	 * @param spId --servername
	 * @return UPMobileXML
	 */
	public String balance(int cardIndex, String transPin, String spId) throws UnionPayPaymentException, IOException
	{
		// Arguments are checked before the lock is taken, so bad input fails with error 2 without
		// touching the chip.
		if(StringEncode.isValid(transPin) == false || StringEncode.isValid(spId) == false)
		{
			throw new UnionPayPaymentException(2);
		}
		try
		{
			mLock.lock();
			// Powering down first resets any session left open before the fresh power-up below.
			mSmartCardReader.powerDown();
			
			//connect to chip
			mSmartCardReader.powerUp();
			
			//new a cupmobileDadaPackage
			CupmobileDataPackage cupmobilePackage = new CupmobileDataPackage();

			//set data to package
			cupmobilePackage.setBankCardIndex(cardIndex);
			cupmobilePackage.setTransactionSubmitTime(StringEncode.getCurrentDateAndTime());
			cupmobilePackage.setTransactionPin(transPin);
			cupmobilePackage.setTransactionTypeName("BalanceEnquiry");
			cupmobilePackage.setSpId(spId);
			cupmobilePackage.setSecurityChipTp(CupmobileDataPackage.SECURITYCHIPTP_VIPOSPERSONAL);
			
			//create XMl string
			return cupmobilePackage.buildXML(mSmartCardReader, false);
		}
		finally
		{
			//disconnect to chip
			mSmartCardReader.powerDown();
			mLock.unlock();
		}
	}
	
	/**
	 * Reads the card serial number. The cupmobile DF must be selected before the read.
	 */
	public String getDeviceCSN() throws UnionPayPaymentException,
			IOException {
		
		try {
			mLock.lock();
			// connect to chip
			mSmartCardReader.powerUp();

			// select cupmobile (WUICC)DF_FILE
			mSmartCardReader.selectCupmobile();

			return mSmartCardReader.getCardSerialNumber();
		} finally {
			// disconnect to chip
			mSmartCardReader.powerDown();
			mLock.unlock();
		}
	}
	
	/**
	 * get purchase string
	 * @param cardIndex
	 * @param transPin
	 * @param paa
	 * @param spId ----server name
	 * @param sysProvide
	 * @return
	 * @throws XmlPullParserException
	 * @throws UnionPayPaymentException
	 * @throws IOException
	 */
	public String purchase(int cardIndex, String transPin, String paa, String spId, String sysProvide) throws XmlPullParserException, UnionPayPaymentException, IOException
	{
		if(StringEncode.isValid(transPin) == false || StringEncode.isValid(paa) == false || StringEncode.isValid(spId) == false || StringEncode.isValid(sysProvide) == false)
		{
			throw new UnionPayPaymentException(2);
		}
		try
		{
			mLock.lock();
			mSmartCardReader.powerDown();
			
			//connect to chip
			mSmartCardReader.powerUp();
			
			//analyse the paa
			PaymentActivationData paymentActivationData = CupmobileXmlAnalysis.getUPCardPaymentActivationData(paa);
			CupmobileDataPackage cupmobilePackage = getCupmobileDataPackage(paymentActivationData);
			String serviceInfo = paymentActivationData.getServiceInfo();
			// Service info is set only when paa carries one, so the package keeps its default
			// otherwise.
			if (!TextUtils.isEmpty(serviceInfo))
			{
				cupmobilePackage.setServiceInfo(serviceInfo);
			}
			//set BankCardIndex
			cupmobilePackage.setBankCardIndex(cardIndex);
			
			//if the serverName is null,use the parameter,else use the serverName in paa
			String id = paymentActivationData.getSpId();
			if(TextUtils.isEmpty(id))
			{
				cupmobilePackage.setSpId(spId);
			}
			else
			{
				cupmobilePackage.setSpId(id);
			}
			//merchant system provider
			String provider = paymentActivationData.getSysProvide();

			if(TextUtils.isEmpty(provider))
			{
				cupmobilePackage.setSysProvide(sysProvide);
			}
			else
			{
				cupmobilePackage.setSysProvide(provider);
			}
			String accountNumber2 = paymentActivationData.getAccountNumber2();
			// Account number 2 is copied only when paa carries a non-empty value.
			if(!TextUtils.isEmpty(accountNumber2))
			{
				cupmobilePackage.setAccountNumber2(accountNumber2);
			}
			//set data to package
			cupmobilePackage.setTransactionPin(transPin);
			cupmobilePackage.setSecurityChipTp(CupmobileDataPackage.SECURITYCHIPTP_VIPOSPERSONAL);
			//create XMl string
			return cupmobilePackage.buildXML(mSmartCardReader, false);
			
		}
		finally
		{
			//disconnect to chip
			mSmartCardReader.powerDown();
			mLock.unlock();
		}
	}

	/**
	 * genarate string xml for inquiry bank list
	 * @param spid
	 * @return if genarate use it ,connect to chip
	 * @throws UnionPayPaymentException
	 * @throws IOException
	 */
	public String genViposInquiryBankList(String spid) throws UnionPayPaymentException, IOException 
	{
		if(StringEncode.isValid(spid) == false)
		{
			throw new UnionPayPaymentException(2);
		}
		try
		{
			mLock.lock();
			mSmartCardReader.powerDown();
			
			//connect to chip
			mSmartCardReader.powerUp();
			
			//new a cupmobileDadaPackage
			CupmobileDataPackage cupmobilePackage = new CupmobileDataPackage();

			//set data to package
			cupmobilePackage.setBankCardIndex(-1);
			cupmobilePackage.setTransactionSubmitTime(StringEncode.getCurrentDateAndTime());
			cupmobilePackage.setTransactionTypeName("BillEnquiry");
			cupmobilePackage.setServiceInfo("VI01");
			cupmobilePackage.setSpId(spid);
			cupmobilePackage.setSecurityChipTp(CupmobileDataPackage.SECURITYCHIPTP_VIPOSPERSONAL);
			
			//create XMl string
			return cupmobilePackage.buildXML(mSmartCardReader, false);
		}
		finally
		{
			//disconnect to chip
			mSmartCardReader.powerDown();
			mLock.unlock();
		}
	}
	/**
	 * delete bank based on its account number
	 * @param accountNumber1
	 * @param spid
	 * @return
	 * @throws UnionPayPaymentException
	 * @throws IOException
	 */
	public String genViposDeleteBankCard(String accountNumber1,String spid) throws UnionPayPaymentException,IOException
	{
		if(StringEncode.isValid(accountNumber1) == false || StringEncode.isValid(spid) == false)
		{
			throw new UnionPayPaymentException(2);
		}
		try
		{
			mLock.lock();
			mSmartCardReader.powerDown();
			
			//connect to chip
			mSmartCardReader.powerUp();
			
			//new a cupmobileDadaPackage
			CupmobileDataPackage cupmobilePackage = new CupmobileDataPackage();

			//set data to package
			cupmobilePackage.setBankCardIndex(-1);
			cupmobilePackage.setTransactionSubmitTime(StringEncode.getCurrentDateAndTime());
			cupmobilePackage.setTransactionTypeName("BillEnquiry");
			cupmobilePackage.setServiceInfo("VI02" + accountNumber1);
			cupmobilePackage.setSpId(spid);
			cupmobilePackage.setSecurityChipTp(CupmobileDataPackage.SECURITYCHIPTP_VIPOSPERSONAL);
			
			//create XMl string
			return cupmobilePackage.buildXML(mSmartCardReader, false);
		}
		finally
		{
			//disconnect to chip
			mSmartCardReader.powerDown();
			mLock.unlock();
		}
	}
	
	/**
	 * Copies the merchant and order fields from the parsed PAA into a new package.
	 */
	private CupmobileDataPackage getCupmobileDataPackage(PaymentActivationData paymentActivationData)
	{
		CupmobileDataPackage cupmobilePackage = new CupmobileDataPackage();
		
		//set PaymentType
		String temp = paymentActivationData.getPaymentType();
		
		// Only the part before the first dot is used. Example: "Purchase.x" gives "Purchase". A
		// null payment type throws NullPointerException here.
		int dotIndex = temp.indexOf('.');
		if(dotIndex >= 0)
		{
			temp = temp.substring(0, dotIndex);
		}
		cupmobilePackage.setTransactionTypeName(temp);
		//set MerchantId
		cupmobilePackage.setMerchantId(paymentActivationData.getMerchantId());
		//set MerchantName
		cupmobilePackage.setMerchantName(paymentActivationData.getMerchantName());
		//set Country
		cupmobilePackage.setMerchantCountry(paymentActivationData.getMerchantCountry());
		//set OrderId
		cupmobilePackage.setTransactionOrderId(paymentActivationData.getOrderId());
		//set SubmitTime
		String submitTimer = paymentActivationData.getSubmitTime();
		// Only an empty string falls back to the current time; a null submit time is passed on as
		// null.
		if ("".equals(submitTimer))
		{
			cupmobilePackage.setTransactionSubmitTime(StringEncode.getCurrentDateAndTime());
		}
		else
		{
			cupmobilePackage.setTransactionSubmitTime(submitTimer);
		}
		//set TerminalId
		cupmobilePackage.setTerminalId(paymentActivationData.getTerminalId());
		//set TransAmount
		cupmobilePackage.setTransactionAmount(paymentActivationData.getTransAmount());
		//set TransCurrency
		cupmobilePackage.setTransactionAmountCurrency(paymentActivationData.getTransCurrency());
		
		return cupmobilePackage;
	}

}
