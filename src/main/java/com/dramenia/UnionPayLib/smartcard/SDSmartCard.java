/*
 * Wraps one SmartCardProtocol in a process-wide singleton and exposes it through SeInterface,
 * forwarding most calls unchanged. open runs the protocol's open, disconnect, connect and pps in
 * that order. Failures in disconnect and pps are only printed, while failures in open or connect
 * reach the caller. close calls the protocol's close even when disconnect throws. init and destroy
 * do nothing, so the protocol built in the private constructor lasts as long as the singleton.
 */
package com.dramenia.UnionPayLib.smartcard;

import android.content.Context;

import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;
import com.dramenia.UnionPayLib.sd.SmartCardProtocol;

import java.io.IOException;

public class SDSmartCard implements SeInterface
{


    
	/** 
	 * 取得全局唯一的SDSmartCard对象
	 * */
	public static SDSmartCard getInstance()
	{
		// The first call builds the instance and its protocol; every later call returns that same
		// object.
		if(mSelf != null)
			return mSelf;
		else
		{
			mSelf = new SDSmartCard();
			return mSelf;
		}
	}
	
	
	private SDSmartCard()
	{
		// The single protocol object is shared by every method of this class.
		mSmartCardProtocol = new SmartCardProtocol();
	}
	
	public void init(Context context)
	{
		
		
		return;
	}
	
	/** 
	 * 打开设备
	 * @throws UnionPayPaymentException 
	 * @throws IOException 
	 * */
	public void open() throws UnionPayPaymentException, IOException
	{			
			mSmartCardProtocol.open();
			// 先断开，失败时忽略
			try {
				// Disconnecting first drops any earlier connection; its failure is only printed,
				// so a first open still reaches connect.
				mSmartCardProtocol.disconnect();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// Unlike the steps around it, a failure here propagates and open does not complete.
			mSmartCardProtocol.connect();// 连接设备

			try {
				// A failed pps is printed and swallowed, so open succeeds once connect has.
				mSmartCardProtocol.pps();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		
		
		return;
	}
	
	/** 关闭设备
	 * @throws UnionPayPaymentException 
	 * @throws IOException 
	 */
	public void close() throws IOException, UnionPayPaymentException
	{
		// 先尝试断开	
		try
		{
			mSmartCardProtocol.disconnect();
		}
		finally//设备操作失败依然关闭连接
		{
			// Runs even when disconnect throws; that exception still propagates after close.
			mSmartCardProtocol.close();
		}

		return;
	}

	
	
	public byte[] getDevInfo() throws IOException, UnionPayPaymentException
	{
		
		return mSmartCardProtocol.getDevInfo();
	}
	
	/** 发送命令
	 * @throws UnionPayPaymentException 
	 * @throws IOException 
	 */
	public byte[] sendCommand(byte[] byCommand) throws IOException, UnionPayPaymentException
	{
		
		return mSmartCardProtocol.sendApduCommand(byCommand);
	}
	
	/** 获得设备类型*/
	public byte getDevType()
	{
		// Fixed UP-card type, the same value TSMSmartCard returns.
		return SmartCardReader.ENCRYPT_DEVTYPE_UPCARD;
	}

	
	private static SDSmartCard mSelf;
	private SmartCardProtocol mSmartCardProtocol;


	public void destroy(Context context) {
		
	}


	public byte[] resetDevice() throws IOException, UnionPayPaymentException 
	{
		// resetDevice returns whatever the protocol's getResetResponse yields.
		return mSmartCardProtocol.getResetResponse();
	}


	public String[] GetSDCardMountRoots() 
	{
		return mSmartCardProtocol.GetSDCardMountRoots();
	}


	@Override
	public int getSearchIndex() {
		// The search-index and root-path methods below pass straight through to the protocol.
		return mSmartCardProtocol.getSearchIndex();
	}


	@Override
	public void resetSearchIndex() {
		mSmartCardProtocol.resetSearchIndex();
	}

	public String[] getALLRootPath()
	{
		return mSmartCardProtocol.getALLRootPath();
	}

	@Override
	public String getmSmartCardRoot() {
		return mSmartCardProtocol.getmSmartCardRoot();
	}
}
