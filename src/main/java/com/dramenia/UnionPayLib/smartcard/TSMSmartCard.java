/*
 * Sends APDUs as hex strings to a remote service reached through an Android intent and the
 * IRemoteApdu binder. startService requests start and bind, then the static mConnection callback
 * stores the binder in the static remoteApduWriter. sendCommand, close and TsmServiceStarted read
 * that binder, and destroy clears it after unbinding. The byte-array sendCommand hex-encodes its
 * input and delegates to the string version. That version picks a channel from mChannelID and
 * hex-decodes the reply. hasTsm sends a fixed command and inspects the reply bytes. open, init,
 * getDevInfo, resetDevice and the SD-card methods are stubs.
 */
package com.dramenia.UnionPayLib.smartcard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;
import com.dramenia.UnionPayLib.util.StringEncode;
import com.unionpay.mobile.tsm.connect.IRemoteApdu;

import java.io.IOException;

public class TSMSmartCard implements SeInterface 
{
	private static TSMSmartCard mSelf;
	
	/**
	 * Static so the static connection callback can set it; all instances share it.
	 */
	private static IRemoteApdu remoteApduWriter = null;  

	/**
	 * sendCommand maps values above 4 to 3, but close passes this value unchanged.
	 */
	public int mChannelID = 0;    //通道号

	public static Object mTSMLock = new Object();
	
	/**
	 * Binding is asynchronous, so true means only that the start and bind requests were made.
	 * Check TsmServiceStarted before sending. Returns false when no TSM service is installed or
	 * start or bind throws.
	 */
	public boolean startService(Context context)
	{
		Intent intent = null;
		boolean ret = true;
		
		try
		{
			Log.e("Impp-base", "begin to start Tsm service");
			intent = new Intent("com.unionpay.mobile.tsm.PBOCService");
			// A service intent must be explicit: it names the package that serves the action.
			intent.setPackage(context.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.packageName);

			context.startService(intent);
			// bindService returns before the connection exists; remoteApduWriter stays null until
			// onServiceConnected runs.
			context.bindService(intent, mConnection,Context.BIND_AUTO_CREATE);
		}
		catch(Exception e)
		{
			// When no service matches, get(0) on the empty list throws and ends up here, giving
			// false.
			ret = false;
		}

		Log.e("Impp-base", "TsmHandler open return ret:" + ret);

		return ret;
		
	}
	
	public boolean TsmServiceStarted()
	{
		return remoteApduWriter!=null;
	}
	/**
	 * TSM服务连接回调
	 */
	private static ServiceConnection mConnection = new ServiceConnection()
	{

		public void onServiceDisconnected(ComponentName name)
		{

			// Until a reconnect, TsmServiceStarted is false and sendCommand returns null.
			remoteApduWriter = null;

		}

		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.e("Service connect", "启动完毕！");

			remoteApduWriter = IRemoteApdu.Stub.asInterface(service);

		}

	};
	
	public byte[] sendCommand(String strCommand) 
	{
		String respApdu = "";
		
		Log.e("Impp-base", "TsmHandler:Input APDU command" + strCommand);
		Log.e("Impp-base", "TsmHandler:Input channelID " + String.valueOf(mChannelID));
				
		// Returned as a single zero byte when writeApdu throws or replies empty, so null means
		// only "not bound".
		byte[] rsp = new byte[1];
		
		try
		{
			if( remoteApduWriter == null )
			{
				Log.e("Impp-base", "TsmHandler: remoteApduWriter is null");
				return null;
			}
			
			int channelID = mChannelID;
			
			// For example, mChannelID 7 sends on channel 3, while 4 stays 4.
			if( mChannelID > 4 )
			{	
				channelID = 3;//默认第四个通道
				Log.e("Impp-base", "TsmHandler: sendCommand channelID is illegal");
			}
			
			 // On a RemoteException respApdu keeps its empty value and the default rsp is
			 // returned.
			 respApdu = remoteApduWriter.writeApdu(strCommand, channelID );
			 
			
		}
		catch(RemoteException e)
		{
			Log.e("Impp-base", "TsmHandler Third write command failed");
			e.printStackTrace(); 
		}

		if( respApdu == null || respApdu.length() <= 0 )
		{
			Log.e("Impp-base", "Third part received respApdu is null ");
		}
		else
		{
			// Two hex characters become one byte, so "9000" decodes to 0x90 0x00.
			rsp = StringEncode.hexDecode(respApdu);
			Log.e("Impp-base","Third part received respApdu = " + respApdu);
			Log.e("Impp-base", "Third part received rsp[0] = " + rsp[0] + "rsp[1]"
					+ rsp[1] + "len:" + rsp.length);
		}
		
		return rsp;
	}
	
	/** 
	 * 取得全局唯一的TSMSmartCard对象
	 * */
	public static TSMSmartCard getInstance()
	{
		 if(mSelf != null)
			return mSelf;
		else
		{
			mSelf = new TSMSmartCard();
			return mSelf;
		}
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
		return;
	}
	
	/** 关闭设备*/
	public void close()  throws IOException, UnionPayPaymentException
	{
		try {
			if(remoteApduWriter != null)
			{
				remoteApduWriter.closeChannel(mChannelID); 
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return;
	}

	public byte[] getDevInfo() throws IOException, UnionPayPaymentException
	{
		return null;
	}
	
	/** 发送命令
	 * @throws UnionPayPaymentException 
	 * @throws IOException */
	public byte[] sendCommand(byte[] byCommand) throws IOException, UnionPayPaymentException
	{
		String strCmd = StringEncode.hexEncode(byCommand);
		// A null result from an unbound service passes straight back to the caller.
		return this.sendCommand(strCmd);
	}
	
	/** 获得设备类型*/
	public byte getDevType()
	{
		return SmartCardReader.ENCRYPT_DEVTYPE_UPCARD;
	}

	public void destroy(Context context) 
	{

		// Repeats the lookup so stopService receives an explicit intent.
		Intent intent = new Intent("com.unionpay.mobile.tsm.PBOCService");
		intent.setPackage(context.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.packageName);

		Log.e("Impp-base", "begin to stop tsm service");
		context.unbindService(mConnection);
		context.stopService(intent);
		// unbindService does not trigger onServiceDisconnected, so the binder is dropped here.
		remoteApduWriter = null;
		Log.e("Impp-base", "stop tsm service complete");
	}
	
    /**
     * 检测是否支持TSM
     * @return 存在TSM返回true,否则返回false
     */
    public boolean hasTsm() {
        boolean ret = false;
        String cmd = "00a4040010A0000003330101010000000000010000";
        // Goes through the singleton rather than this instance.
        byte[] res = TSMSmartCard.getInstance().sendCommand(cmd);
        if (null == res) {
            Log.i("TSMSmartCard", "不支持TSM");
            return false;
        }
        // True when the reply starts 0x06 0x01 or ends 0x09 0x00 0x00 0x00; {0x90,0x00} fails
        // both, and so does the one-byte default.
        int len = res.length;
        // 只检测返回
        if ((len >= 2 && res[0] == 0x06 && res[1] == 0x01)
                || (len >= 4 && res[len - 1] == 0x00 && res[len - 2] == 0x00
                && res[len - 3] == 0x00 && res[len - 4] == 0x09)) {
            Log.i("TSMSmartCard", "支持TSM");
            ret = true;
        }
        return ret;
    }

	public byte[] resetDevice() throws IOException, UnionPayPaymentException 
	{
		// The stubs below return null, 0 or nothing.
		return null;
	}

	@Override
	public String[] GetSDCardMountRoots() {
		return null;
	}

	@Override
	public int getSearchIndex() {
		return 0;
	}

	@Override
	public String getmSmartCardRoot() {
		return null;
	}

	@Override
	public void resetSearchIndex() {
		
	}


}
