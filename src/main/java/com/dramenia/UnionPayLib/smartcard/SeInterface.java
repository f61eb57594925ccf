package com.dramenia.UnionPayLib.smartcard;

import android.content.Context;

import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;

import java.io.IOException;

/** 智能卡接口，对外提供设备无关服务的接口 */
public interface SeInterface 
{
	
	/**
	 * SDSmartCard and TSMSmartCard do nothing in init. ViposSmartCard hands the context to its
	 * protocol.
	 */
	public void init(Context context);
	
	/**
	 * 打开智能卡设备
	 * @throws UnionPayPaymentException 
	 * @throws IOException 
	 */
	public void open() throws UnionPayPaymentException, IOException;
	
	/**
	 * 关闭智能卡设备。<br/>
	 * 操作完成后离开设备之前需要进行操作
	 * @throws IOException 
	 * @throws UnionPayPaymentException 
	 * */
	public void close() throws IOException, UnionPayPaymentException;
	
	/**
	 * 重启智能卡设备，设备复位
	 * @return 设备复位的返回信息
	 * @throws IOException 
	 * @throws UnionPayPaymentException 
	 * */
	public byte[] resetDevice() throws IOException, UnionPayPaymentException;
	
	/**
	 * 智能卡取设备信息如卡信息<br/>
	 * 如果取设备信息独立于发APDU指令，则实现取设备信息的接口方法
	 * @return 设备信息的字节数组
	 * @throws UnionPayPaymentException 
	 * @throws IOException 
	 */
	public byte[] getDevInfo() throws IOException, UnionPayPaymentException;
	
	/**
	 * 发APDU指令给智能卡设备
	 * @param sendBuf APDU指令
	 * @return 智能卡返回数据
	 * @throws UnionPayPaymentException 
	 * @throws IOException 
	 */
	public byte[] sendCommand(byte[] sendBuf) throws IOException, UnionPayPaymentException;

	/**
	 * 取智能卡设备类型
	 * @return 智能卡设备类型
	 */
	public byte getDevType();
	
	
	/**
	 * TSMSmartCard unbinds and stops its service here. SDSmartCard does nothing.
	 */
	public void destroy(Context context);


	/**
	 * SD card lookups. TSMSmartCard returns null for the arrays and root, and 0 for the index.
	 */
	public String[] GetSDCardMountRoots();


	public int getSearchIndex();


	public void resetSearchIndex();
	
	public String getmSmartCardRoot();
	
}
