package com.dramenia.UnionPayLib.smartcard;

import android.content.Context;
import android.util.Log;

import com.dramenia.UnionPayLib.basestructer.BankCardInfo;
import com.dramenia.UnionPayLib.exception.SmartCardStatusWordException;
import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;
import com.dramenia.UnionPayLib.util.Constants;
import com.dramenia.UnionPayLib.util.StringEncode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Used to communicate with the smart card.
 * 
 */
public class SmartCardReader {

    private static final byte CLASS_00 = (byte) (0x00);
    private static final byte CLASS_80 = (byte) (0x80);

    private static final byte COMMAND_SELECT = (byte) (0xA4);
    private static final byte COMMAND_READBINARY = (byte) (0xB0);
    private static final byte COMMAND_READRECORD = (byte) (0xB2);
    private static final byte COMMAND_UPDATEBINARY = (byte) (0xD6);
    private static final byte COMMAND_UPDATERECORD = (byte) (0xDC);
    private static final byte COMMAND_VERIFY = (byte) (0x20);
    private static final byte COMMAND_UNBLOCKPIN = (byte) (0x2C);
    private static final byte COMMAND_CHANGEPIN = (byte) (0x5E);
    private static final byte COMMAND_INITFORDESCRYPT = (byte) (0x1A);
    private static final byte COMMAND_DESCRYPT = (byte) (0xFA);
    private static final byte COMMAND_GETRESPONSE = (byte) (0xC0);
    private static final byte COMMAND_GETBANKCARDFILEENTRY = (byte) (0xF2);
    private static final byte COMMAND_GETBANKCARDINFO = (byte) (0xF8);
    private static final byte COMMAND_UPDATECARDNAME = (byte) (0xD4);
    private static final byte COMMAND_PERSONALCOMMAND = (byte) (0xE0);
    private static final byte COMMAND_EXTERNALAUTH = (byte) (0x82);
    private static final byte COMMAND_GPO = (byte) (0xA8);
    private static final byte COMMAND_CASHBALANCE = (byte) (0xCA);
    private static final byte COMMAND_GENERATEAC = (byte) (0xAE);
    /*
     * for vipos
     */
    private static final byte COMMAND_VIPOS = (byte) (0x7E);
    private static final byte COMMAND_TRANSACTIONS = (byte) (0x70);


    
    public static final byte ENCRYPT_DEVTYPE_UPCARD = (byte)(0x01);
    public static final byte ENCRYPT_DEVTYPE_VIPOS = (byte)(0x08);

    private static final int APDU_STAUS_WORD_SUCCESS = 0x9000;
    private static final int APDU_STAUS_WORD_NOTPERSONAL = 0x6d00;
    private static final byte APDU_STAUS_WORD_NEED_RESPONSE = (byte) (0x61);
    private static final byte APDU_STAUS_WORD_NEED_RESEND = (byte) (0x6c);

    private static final int APDU_STATUS_WORD_LENGTH = 2;
    private static final int APDU_HEAD_LEN = 4;

    private static final byte[] DEFAULT_KEY = { 0x12, 0x34, 0x56, (byte) (0xFF),
            (byte) (0xFF), (byte) (0xFF), (byte) (0xFF), (byte) (0xFF) };
    private static final byte[] CUPMOBILE_AID = { (byte) (0xa0), 0x00, 0x00,
            0x03, 0x33, 0x43, 0x55, 0x50, 0x2d, 0x4d, 0x4f, 0x42, 0x49, 0x4c,
            0x45 };
    
    private static final int MAGICNUM_LENGTH = 8;
    private static final int MAX_CARD_NUM = 10;

    private static final int ICPIN_LENGTH = 8;
    private static final int MAX_DES_DATA_LENGTH = 224;
    
    private boolean isIcPinValid;
    private byte[] mIcPin;

    private static SeInterface mSeInterface;

    private byte mChannel = 0;

    private static SmartCardReader mSmartCardReader = null;

    
    private SmartCardReader() {
        isIcPinValid = false;
        mIcPin = new byte[ICPIN_LENGTH];
    }

    /**
     * Only one reader exists. Each call replaces the shared SE interface, so the device type from
     * the latest call applies to every holder of the reader. Unknown types fall back to the SD
     * interface.
     */
    public static SmartCardReader getInstance(SmartCardType deviceType) {
        if (mSmartCardReader == null) {
            mSmartCardReader = new SmartCardReader();
        }
        switch (deviceType) {
            case VIPOS:{
                mSeInterface = ViposSmartCard.getInstance();
                break;
            }
            case SD:{
                mSeInterface = SDSmartCard.getInstance();
                break;
            }
            case TSM:{
                mSeInterface = TSMSmartCard.getInstance();
                break;
            }
            default:{
                mSeInterface = SDSmartCard.getInstance();
                break;
            }
        }
        return mSmartCardReader;
    }

    /**
     * Selects the interface exactly as the one-argument form does.
     */
    public static SmartCardReader getInstance(SmartCardType deviceType, Context context) {
        if (mSmartCardReader == null) {
            mSmartCardReader = new SmartCardReader();
        }
        switch (deviceType) {
            case VIPOS:{
                mSeInterface = ViposSmartCard.getInstance();
                break;
            }
            case SD:{
                mSeInterface = SDSmartCard.getInstance();
                break;
            }
            case TSM:{
                mSeInterface = TSMSmartCard.getInstance();
                break;
            }
            default:{
                mSeInterface = SDSmartCard.getInstance();
                break;
            }
        }
        return mSmartCardReader;
    }

    /**
     * Compare two String.
     * 
     * @param str1
     *            first String.
     * @param str2
     *            second String.
     * @return return a negative value if str1 < str2; return 0 if str1 == str2; return a
     *         positive value if str1 > str2.
     */
    public static int compare(String str1, String str2) {
        if (str1 == null && str2 == null)
            return 0;
        if (str1 == null)
            return -1;
        if (str2 == null)
            return 1;
        // Splitting on runs of non-alphanumeric characters makes "1.10" and "1-10" compare equal.
        // A leading separator yields an empty first segment.
        String[] arr1 = str1.split("[^a-zA-Z0-9]+");
        String[] arr2 = str2.split("[^a-zA-Z0-9]+");
        int min = Math.min(arr1.length, arr2.length);
        // Runs to min inclusive so that when one array runs out, the shorter one sorts first.
        for (int ii = 0; ii <= min; ++ii) {
            if (ii == arr1.length) {
                return ii == arr2.length ? 0 : -1;
            } else if (ii == arr2.length) {
                return 1;
            }
            int i1, i2;
            try {
                i1 = Integer.parseInt(arr1[ii]);
            } catch (Exception e) {
                // Non-numeric segments, including empty ones, map to Integer.MAX_VALUE, so numeric
                // segments sort before text.
                i1 = Integer.MAX_VALUE;
            }
            try {
                i2 = Integer.parseInt(arr2[ii]);
            } catch (Exception e) {
                i2 = Integer.MAX_VALUE;
            }
            if (i1 != i2) {
                // Splitting removes signs, so both values are non-negative and the subtraction
                // cannot overflow. For "1.10" against "1.9", 10 - 9 = 1, so str1 sorts later.
                return i1 - i2;
            }
            // Reached for equal numbers written differently, such as "01" and "1", and for two
            // text segments.
            int result = arr1[ii].compareTo(arr2[ii]);
            if (result != 0)
                return result;
        }
        return 0;
    }

    public void init(Context context) {
        if (mSeInterface != null) {
        	mSeInterface.init(context);
        }
    }

    public void destroy(Context context) {
        if (mSeInterface != null) {
        	mSeInterface.destroy(context);        	
        }
    }

    /**
     * Get the flag of whether the IC card password is verified.
     * 
     * @return Return true if the password is verified.
     */
    public boolean isIcPinValid() {
        return isIcPinValid;
    }

    /**
     * Set the SE channel.
     * 
     * @param channel
     *            the channel.
     */
    public void setChannel(int channel) {
        mChannel = (byte) channel;
        // The cast assumes the latest getInstance call selected TSM.
        if (Constants.SMARTDEVICE_TYPE == SmartCardType.TSM) {
        	((TSMSmartCard)mSeInterface).mChannelID = channel;
        }
    }

    public String[] GetSDCardMountRoots()  {
        return mSeInterface.GetSDCardMountRoots();
    }

    /**
     * Power up, and get ATR.
     * 
     * @return return the ATR.
     * @throws UnionPayPaymentException
     * @throws IOException
     */
    public byte[] powerUp() throws UnionPayPaymentException, IOException {
        mSeInterface.open();
        return mSeInterface.resetDevice();
    }

    /**
     * Power down SE
     * 
     */
    public void powerDown() {
        try {
            // Later commands then go to channel 0. Unlike powerDownNoReset, this also resets the
            // search index. Errors on close are only printed.
            mChannel = 0;
            mSeInterface.resetSearchIndex();
            mSeInterface.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnionPayPaymentException e) {
            e.printStackTrace();
        }
    }    
    
    public void powerDownNoReset()   {
        try {
            mChannel = 0;
            mSeInterface.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnionPayPaymentException e) {
            e.printStackTrace();
        }
    }    

    
    public byte getDevType() {
        return mSeInterface.getDevType();
    }
    
    /**
     * Builds the 8-byte value sent before the crypto and card-info commands. At most 8 decoded
     * bytes are copied, the rest stay zero, and the last byte is forced to 0x80, overwriting any
     * 8th decoded byte. For example, "0A0B0C" gives 0A 0B 0C 00 00 00 00 80.
     */
    private byte[] genarateMagicNum(String date) {
    	byte[] magic = new byte[MAGICNUM_LENGTH];
    	byte[] temp = StringEncode.hexDecode(date);
    	int len = magic.length;
    	if (temp.length < len) {
    		len = temp.length;
    	}
    	System.arraycopy(temp, 0, magic, 0, len);
    	magic[magic.length-1] = (byte)(0x80);
    	
    	return magic;
    }
 
    /**
     * get response from SE
     * @param le the APDU respone byte.
     * @return the respone data
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    private byte[] getResponse(byte le) throws IOException, UnionPayPaymentException {
        byte[] command = new byte[5];
        // CLA here is the channel number alone, with no class bits.
        command[0] = mChannel;
        command[1] = COMMAND_GETRESPONSE;
        command[2] = (byte) (0x00);
        command[3] = (byte) (0x00);
        command[4] = le;
        byte[] ret =  mSeInterface.sendCommand(command);
        if (ret.length < APDU_STATUS_WORD_LENGTH) {
            throw new UnionPayPaymentException(22);
        }
        int statusWord = StringEncode.convertTwoBytesToInt(ret, ret.length - APDU_STATUS_WORD_LENGTH);
        
        if (APDU_STAUS_WORD_SUCCESS == statusWord) {
            byte[] data = new byte[ret.length-APDU_STATUS_WORD_LENGTH];
            System.arraycopy(ret, 0, data, 0, data.length);
            return data;
        } else {
            throw new SmartCardStatusWordException(statusWord);
        }
    }

    /**
     * send customized APDU.
     * @param command the APDU need to be sent.
     * @param isVerify 
     * @return respone data
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    private byte[] sendDirectAPDU(byte[] command, boolean isVerify) throws IOException,
            UnionPayPaymentException {        
    	byte[] response = mSeInterface.sendCommand(command);
        
        if (APDU_STATUS_WORD_LENGTH == response.length) {
            // 61xx means the card holds xx more bytes, which are fetched with GET RESPONSE rather
            // than reported as an error. Only a reply of exactly two bytes gets this handling;
            // longer replies go straight to the status word check.
            if (APDU_STAUS_WORD_NEED_RESPONSE == response[0]) {
                return getResponse(response[1]);
            } else if (APDU_STAUS_WORD_NEED_RESEND == response[0]) {
                if (isVerify) {
                    // A 6Cxx reply to a PIN command becomes status word 63Cx, keeping only the low
                    // two bits of xx. For example, 6C 05 becomes 0x63C1. Callers then see a
                    // wrong-PIN count instead of the command being resent.
                    int statusWord = 0x63C0 | (response[1] & 0x3);
                    throw new SmartCardStatusWordException(statusWord);                    
                }
                else {
                	byte[] com1;
                	// A command with only a header, or a header plus one byte, counts as having no
                	// data. It is resent as five bytes, with the card's suggested length as Le.
                	if ((APDU_HEAD_LEN == command.length) || (5 == command.length)) {
                		com1 = new byte[5];
                		System.arraycopy(command, 0, com1, 0, command.length);
                		com1[com1.length-1] = response[1];
                	}
                	else {
                		// Byte 4 is read as Lc, unsigned. The header, Lc and data are copied and the
                		// card's length is appended as Le, so 4 + 1 + 3 data bytes + 1 gives a 9-byte
                		// command.
                		int lc = command[APDU_HEAD_LEN] & 0xFF;                		
                		com1 = new byte[APDU_HEAD_LEN + 1 + lc + 1];
                		System.arraycopy(command, 0, com1, 0, APDU_HEAD_LEN + 1 + lc);
                		com1[com1.length-1] = response[1];
                	}
                	
                    // The rebuilt command passes through the same checks, so a further 61xx or
                    // 6Cxx is handled again.
                    return sendDirectAPDU(com1, isVerify);
                }
            }
        }
        // An empty or one-byte reply cannot hold a status word and is reported as error 22.
        if (response.length < APDU_STATUS_WORD_LENGTH) {
            throw new UnionPayPaymentException(22);
        }
        int statusWord = StringEncode.convertTwoBytesToInt(response, response.length - APDU_STATUS_WORD_LENGTH);
        if (APDU_STAUS_WORD_SUCCESS == statusWord) {
            // On 9000 only the data bytes are returned, which may be an empty array.
            byte[] data = new byte[response.length-APDU_STATUS_WORD_LENGTH];
            System.arraycopy(response, 0, data, 0, data.length);
            return data;
        } else {
            throw new SmartCardStatusWordException(statusWord);
        }

    }
    
    /**
     * send customized APDU.
     * @param command the APDU need to be sent
     * @return the respone data
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public byte[] sendDirectAPDU(byte[] command) throws IOException,
            UnionPayPaymentException {
    	return sendDirectAPDU(command, false);
    }
    /**
     * send the standard APDU.
     * @param cla the CLA, the first byte of APDU.
     * @param ins the INS, the second byte of APDU.
     * @param p1 the P1, the third byte of APDU.
     * @param p2 the P2, the fourth byte of APDU.
     * @param data the data.
     * @param le the expected the length of the respone.
     * @return the respone data
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    private byte[] sendCommand(byte cla, byte ins, byte p1, byte p2, byte[] data, int le, boolean isVerify) throws IOException,
            UnionPayPaymentException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The channel number is OR-ed into the low bits of CLA, so each command built here goes to
        // the channel set by setChannel.
        bout.write(cla | mChannel);
        bout.write(ins);
        bout.write(p1);
        bout.write(p2);

        if (data != null) {
            // Lc is one byte, and ByteArrayOutputStream.write(int) keeps only the low 8 bits, so
            // data must stay within 255 bytes.
            bout.write(data.length);
            bout.write(data);
        }
        // Le is always appended, even when 0. A command without data is therefore five bytes, and
        // one with data ends in an Le byte.
        bout.write(le);

        return sendDirectAPDU(bout.toByteArray(), isVerify);
    }
    
    /**
     * send the standard APDU.
     * @param cla the CLA, the first byte of APDU.
     * @param ins the INS, the second byte of APDU.
     * @param p1 the P1, the third byte of APDU.
     * @param p2 the P2, the fourth byte of APDU.
     * @param data the data.
     * @param le the expected the length of the respone.
     * @return the respone data
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public byte[] sendCommand(byte cla, byte ins, byte p1, byte p2, byte[] data, int le) throws IOException,
            UnionPayPaymentException {
    	return sendCommand(cla, ins, p1, p2, data, le, false);
    }


    /**
     * init for descrypt.
     * @param kid the KID.
     * @param algorithm the algorithm.
     * @param inData the magic num need to be sent.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public void initForDescrypt(int kid, int algorithm, byte[] inData)
            throws IOException, UnionPayPaymentException {
    	sendCommand(CLASS_80, COMMAND_INITFORDESCRYPT, (byte) kid,
                    (byte) algorithm, inData, 0);
        
    }

    /**
     * DES
     * @param mode the DES mode.
     * @param data the DES data.
     * @return the DES ret.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public byte[] descrypt(byte mode, byte[] data) throws IOException,
            UnionPayPaymentException {
    	return sendCommand(CLASS_80, COMMAND_DESCRYPT, mode,
                    (byte) 0, data, 0);
    }

    /**
     * The IC card cipher is unlocked. The default new password is "0x123456FFFFFFFFFF".
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public void unblockPIN() throws IOException, UnionPayPaymentException {
        // Sends the default key twice, 16 bytes in all. The cached PIN and its flag are left
        // unchanged.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bout.write(DEFAULT_KEY);
        bout.write(DEFAULT_KEY);

        sendCommand(CLASS_80, COMMAND_UNBLOCKPIN, (byte) 0x00, (byte) 0x00,
                bout.toByteArray(), 0);
    }

    /**
     * The IC card cipher is unlocked.
     * @param puk PUK code, hex string.
     * @param newPin new password, hex string.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public void unblockPIN(String puk, String newPin) throws IOException,
            UnionPayPaymentException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] pin = StringEncode.hexDecode(puk);
        // Only the first three decoded bytes of each hex string are used, padded with 0xFF to 8
        // bytes. For example, "654321" gives 65 43 21 FF FF FF FF FF. A string that decodes to
        // fewer than three bytes throws.
        byte[] tPuk = new byte[ICPIN_LENGTH];
        tPuk[0] = pin[0];
        tPuk[1] = pin[1];
        tPuk[2] = pin[2];
        for (int i = 3; i < tPuk.length; ++i) {
            tPuk[i] = (byte) (0xFF);
        }
        pin = StringEncode.hexDecode(newPin);
        byte[] tRawPin = new byte[ICPIN_LENGTH];
        tRawPin[0] = pin[0];
        tRawPin[1] = pin[1];
        tRawPin[2] = pin[2];
        for (int i = 3; i < tRawPin.length; ++i) {
            tRawPin[i] = (byte) (0xFF);
        }
        bout.write(tPuk);
        bout.write(tRawPin);

        sendCommand(CLASS_80, COMMAND_UNBLOCKPIN, (byte) 0x00, (byte) 0x00,
                bout.toByteArray(), 0);
        // The cache changes only after the card accepted the command, since a failed send throws
        // first.
        System.arraycopy(tRawPin, 0, mIcPin, 0, ICPIN_LENGTH);
        isIcPinValid = true;
    }

    /**
     * Update the name of the bank card.
     * @param index the index of the bank card.
     * @param cardName the name of the bank card.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public void updateCardName(int index, String cardName) throws IOException, UnionPayPaymentException {
        // The name is zero-padded or cut to exactly 20 UTF-8 bytes, and a cut may split a
        // multi-byte character.
        byte[] name = new byte[20];
        String newName = StringEncode.removeSpecialCharacters(cardName);
        byte[] n = newName.getBytes("UTF-8");
        if (n.length > name.length) 
        	System.arraycopy(n, 0, name, 0, name.length);  
        else
            System.arraycopy(n, 0, name, 0, n.length);
            
        sendCommand(CLASS_80, COMMAND_UPDATECARDNAME, (byte) index,
                    (byte) 0x24, name, 0);
    }

    /**
     * delete the bank card
     * @param index the index of the bank card
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public void deleteBankcard(int index) throws IOException, UnionPayPaymentException {
        // A failure while writing the 108 bytes of 0xFF propagates, and the name is not touched.
        byte[] bankCardInfo = new byte[108];
        for (int i = 0; i < bankCardInfo.length; ++i) {
            bankCardInfo[i] = (byte) 0xFF;
        }
        updateBankCardInfo(index, bankCardInfo);
        
        byte[] name = new byte[20];
        System.arraycopy(bankCardInfo, 0, name, 0, name.length);
        
        // A failure clearing the name is only printed, so the call can return with the record
        // cleared and the old name kept.
        try {
            sendCommand(CLASS_80, COMMAND_UPDATECARDNAME, (byte) index,
                        (byte) 0x24, name, 0);
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Select an application by its AID.
     * 
     * @param name
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public void selectByName(byte[] name) throws IOException,
            UnionPayPaymentException {
        sendCommand(CLASS_00, COMMAND_SELECT, (byte) 0x04, (byte) 0x00, name, 0);
    }

    /**
     * Select an application by its AID and return the response data.
     * 
     * @param name
     * @return
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public byte[] selectByNameWithResult(byte[] name) throws IOException,
            UnionPayPaymentException {
        return sendCommand(CLASS_00, COMMAND_SELECT, (byte) 0x04, (byte) 0x00,
                name, 0);
    }

    /**
     * select the application of the CUPMobile
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public void selectCupmobile() throws IOException, UnionPayPaymentException {
        selectByName(CUPMOBILE_AID);
    }

    /**
     * Get the records exist position from SE card.
     * @return return bankcard exist position.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public int getBankCardFileEntry() throws IOException, UnionPayPaymentException {
        byte[] ret = sendCommand(CLASS_80, COMMAND_GETBANKCARDFILEENTRY,
                    (byte) 0, (byte) 0x01, null, 2);
        if (ret.length < 2) {
            throw new UnionPayPaymentException(22);
        }
        return StringEncode.convertTwoBytesToInt(ret, 0);
    }

    /**
     * Get the records exist position from SE card.
     * @param cardNumber the cardnumber of one card.
     * @return return bankcard exist position, shifted left by 16 bits.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public int getBankCardFileEntry(String cardNumber) throws IOException,
            UnionPayPaymentException {
        // The number is encoded with the platform default charset, then cut or zero-padded to 10
        // bytes.
        byte[] number = cardNumber.getBytes();
        byte[] data = new byte[10];
        if (number.length < data.length) {
            System.arraycopy(number, 0, data, 0, number.length);
        }
        else {
            System.arraycopy(number, 0, data, 0, data.length);
        }
        byte[] ret = sendCommand(CLASS_80, COMMAND_GETBANKCARDFILEENTRY,
                    (byte) 0, (byte) 0x02, data, 2);
        if (ret.length < 2) {
            throw new UnionPayPaymentException(22);
        }
        int entry = StringEncode.convertTwoBytesToInt(ret, 0);
        // The two reply bytes are moved into the upper 16 bits of the result.
        return entry << 16;
    }

    /**
     * Use the initial PIN to enter the State of authentication IC card.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public void verify() throws IOException, UnionPayPaymentException {
        // Sends the cached PIN with isVerify set, so a 6Cxx reply surfaces as 63Cx.
        try {
            sendCommand(CLASS_00, COMMAND_VERIFY, (byte) 0x00, (byte) 0x00,
                    mIcPin, 0, true);
        } catch (SmartCardStatusWordException e) {
            // Only a status-word failure clears the flag. An IOException leaves it as it was.
            isIcPinValid = false;
            throw e;
        }
        isIcPinValid = true;
    }

    /**
     *  The state of the IC card certification.
     * @param pin the password, hex string.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public void verify(String pin) throws IOException, UnionPayPaymentException {
        byte[] pinData = StringEncode.hexDecode(pin);
        byte[] temp = new byte[ICPIN_LENGTH];
        // Uses the same layout as unblockPIN: three bytes plus 0xFF padding. The string must
        // decode to at least three bytes.
        temp[0] = pinData[0];
        temp[1] = pinData[1];
        temp[2] = pinData[2];
        for (int i = 3; i < temp.length; ++i) {
            temp[i] = (byte) (0xFF);
        }
        sendCommand(CLASS_00, COMMAND_VERIFY, (byte) 0x00, (byte) 0x00, temp,
                0, true);
        // Cached only after the card accepted it, so a failed verify keeps the previous cache and
        // flag.
        System.arraycopy(temp, 0, mIcPin, 0, ICPIN_LENGTH);
        isIcPinValid = true;
    }
 
    /**
     * Change the IC card password.
     * @param oldPin old password, hex string.
     * @param newPin new password, hex string.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public void changePin(String oldPin, String newPin) throws IOException, UnionPayPaymentException{
        byte[] oldData = StringEncode.hexDecode(oldPin);
        byte[] newData = StringEncode.hexDecode(newPin);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The data is 7 bytes: three old PIN bytes, one 0xFF, then three new PIN bytes. Each
        // string must decode to at least three bytes.
        bout.write(oldData, 0, 3);
        bout.write(0xFF);
        bout.write(newData, 0, 3);
        sendCommand(CLASS_80, COMMAND_CHANGEPIN, (byte) 0x01, (byte) 0x00, bout.toByteArray(), 0, true);
        // The cache follows the new PIN only after the card accepted the change.
        mIcPin[0] = newData[0];
        mIcPin[1] = newData[1];
        mIcPin[2] = newData[2];
        for (int i = 3; i < mIcPin.length; ++i) {
            mIcPin[i] = (byte) (0xFF);
        }
        isIcPinValid = true;
    }

    /**
     * get one card information
     * 
     * @param index
     *            the index of the card
     * @param date
     *            the date and time of the mobile phone
     * @return the bank card information.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public BankCardInfo getBankCardInfo(int index, String date)
            throws IOException, UnionPayPaymentException {
    	byte[] magic = genarateMagicNum(date);
        byte[] infor = sendCommand(CLASS_80,
                    COMMAND_GETBANKCARDINFO, (byte) 0x02, (byte) index, magic,
                    0);
        return BankCardInfo.buildBankCardInfo(index, infor);
    }

    /**
     * Get information of the default bank card.
     * 
     * @param date
     *            the date and time of the mobile phone
     * @return return the information of default bank card.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public BankCardInfo getDefaultBankCardInfo(String date) throws IOException,
            UnionPayPaymentException {
        // Asks the card for index 0 rather than reading the stored default index.
        return getBankCardInfo(0, date);
    }

    /**
     * set the default card used.
     * @param index the index of the card, start from 1.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public void setDefaultBankCard(int index) throws IOException,
            UnionPayPaymentException {
        
    	byte[] data = new byte[8];
        // The index goes in the first of 8 bytes written at offset 0 of the file with SFI 3, and
        // the other bytes are zero.
        data[0] = (byte) index;
	    updateBinary(3, 0, data);

    }

    /**
     * Get default card index.
     * 
     * @return return the index of default card.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public int getDefaultBankCardIndex() throws IOException,
            UnionPayPaymentException {
        byte[] ret = readBinary(3, 8);
        // The byte is sign-extended, so stored values above 0x7F come back negative.
        return ret[0];
    }

    /**
     *  Get the contents of the transparent file.
     * @param sfi SFI of the file.
     * @param readLen The length of the contents that  Need to get.
     * @return return the content of the transparent file.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public byte[] readBinary(int sfi, int readLen) throws IOException,
            UnionPayPaymentException {
        // Bit 8 of P1 set means the low five bits carry the SFI, as in ISO 7816-4. For example,
        // SFI 3 gives P1 0x83, and the read starts at offset 0.
        byte p1 = (byte) (0x80 | (sfi & 0x1F));
        return sendCommand(CLASS_00, COMMAND_READBINARY, p1, (byte) 0,
                null, readLen);
    }

    /**
     *  Sends the personalization command to the IC card. This Command do not return any data.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public void personalCommand() throws IOException, UnionPayPaymentException {
        sendCommand(CLASS_80, COMMAND_PERSONALCOMMAND, (byte) 0x00,
                    (byte) 0x00, null, 0);
    }

    /**
     * update the content of the transparent file.
     * @param sfi the SFI of the file.
     * @param offset the offset of the data.
     * @param writeData the data need to be written.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public void updateBinary(int sfi, int offset, byte[] writeData)
            throws IOException, UnionPayPaymentException {
        byte p1 = (byte) (0x80 | (sfi & 0x1F));
        // The offset goes into P2 as one byte, so only offsets 0 to 255 can be addressed.
        sendCommand(CLASS_00, COMMAND_UPDATEBINARY, p1,
                    (byte) offset, writeData, 0);
    }

    /**
     * get the card records information from cupmobile
     * 
     * @param date
     *            the date and time of the mobile phone
     * @return the arraylist of the bank card
     */
    public ArrayList<BankCardInfo> getBankCardInfoList(String date) {
        ArrayList<BankCardInfo> bankCardList = new ArrayList<BankCardInfo>();
        try {
            int cardPosition = getBankCardFileEntry();
            // The mask starts at bit 15 for card 1 and moves down, so only bits 15 to 6 are read
            // for the ten slots. For example, 0x3FFF yields cards 1 and 2.
            int mask = 0x8000;
            // a cleared bit marks an occupied card slot, starting at the highest bit
            for (int cardIndex = 1; cardIndex <= MAX_CARD_NUM; cardIndex++) {
                if ((cardPosition & mask) == 0) {
                    BankCardInfo info = getBankCardInfo(cardIndex, date);
                    bankCardList.add(info);
                }
                mask = mask >> 1;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (UnionPayPaymentException e1) {
            e1.printStackTrace();
        }
        return bankCardList;
    }

    /**
     * Get the serial number of the IC card.
     * @return 10 bytes, serial number of the card.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public String getCardSerialNumber() throws IOException,
            UnionPayPaymentException {

            try { 
                byte[] num = readBinary(2, 10);
                return StringEncode.hexEncode(num); 
            } catch (UnionPayPaymentException e) {
                // Every card error here becomes error 19, while an IOException passes through
                // unchanged.
                throw new UnionPayPaymentException(19);    
            }            
     
    }

    /**
     * Get the information of the cardholder.
     * @return 64 bytes, the information of the cardholder.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public String getCardHolderInfo() throws IOException,
            UnionPayPaymentException {
        
    	byte[] info = readBinary(1, 64);
    	return StringEncode.hexEncode(info);
    }
    
    public void updateRecord(int sfi, int recNumber, byte[] data) throws IOException,
            UnionPayPaymentException {
    	// P2 holds the SFI in its upper five bits and 100 in the lower three, meaning P1 is the
    	// record number as in ISO 7816-4. For example, SFI 4 gives 0x24.
    	byte p2 = (byte) ((sfi << 3) + 4);
        sendCommand(CLASS_00, COMMAND_UPDATERECORD, (byte) recNumber,
                    p2, data, 0);
    }
    
    public byte[] readRecord(int sfi, int recNumber) throws IOException,
            UnionPayPaymentException {
    	byte p2 = (byte) ((sfi << 3) + 4);
        return sendCommand(CLASS_00, COMMAND_READRECORD, (byte) recNumber,
                    p2, null, 0);
    }

    /**
     * update the bank card information to SE chip.
     * @param index
     * @param data
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public void updateBankCardInfo(int index, byte[] data) throws IOException,
            UnionPayPaymentException {

        updateRecord(4, index, data);
    }

    /**
     * encrypt user's personal information, e.g. PAN for compensation
     * @param message : The data which will be encrypted.
     * @param date : the date and time of the mobile phone
     * @return : Encrypted Data. ascii string.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public String encryptMessage(String message, String date) throws IOException,
            UnionPayPaymentException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] data = message.getBytes();
    	byte[] magic = genarateMagicNum(date);
    	initForDescrypt(0x13, 0x01, magic);
    	
        // Data goes to the card in 224-byte chunks. P1 0x02 marks a chunk with more to follow and
        // 0x00 marks the last. For example, 500 bytes go as two chunks of 224, then 52 bytes
        // padded to 56.
        int times = data.length / MAX_DES_DATA_LENGTH;
        int restLen = data.length % MAX_DES_DATA_LENGTH; 
    	for (int i = 0; i < times; ++i) {
			byte[] one = new byte[MAX_DES_DATA_LENGTH];
			System.arraycopy(data, (i*MAX_DES_DATA_LENGTH), one, 0, one.length);
    		byte p1 = (byte)(0x02);
    		// When the length is an exact multiple of 224, the last full chunk carries the closing
    		// P1 0x00.
    		if ((restLen == 0) && (i == (times-1))) {
    			p1 = (byte)(0x00);
			}
    		byte[] ret = descrypt(p1, one);
        	bout.write(ret);
    	}

    	if (restLen > 0) {
    		int len = restLen; 
    		// The remainder is zero-padded up to a multiple of 8. An empty message sends only the
    		// init command and returns "".
    		if ((len % 8) != 0) {
    			len = (len / 8 + 1) * 8;
    		}
    		byte[] rest = new byte[len];
    		System.arraycopy(data, times * MAX_DES_DATA_LENGTH, rest, 0, restLen);
    		for(int i = restLen; i < len; ++i) {
    			rest[i] = 0;
    		}
    		byte[] ret = descrypt((byte)(0x00), rest);
    		bout.write(ret);
    	}
    	
        return StringEncode.hexEncode(bout.toByteArray());
    }	

    /**
     * decrypt user's compensation information. 
     * @param encryptMessage
     * @param date
     * @return
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public String decryptMessage(String encryptMessage, String date) throws IOException,
            UnionPayPaymentException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
 
    	byte[] magic = genarateMagicNum(date);
        initForDescrypt(0x17, 0x01, magic);
        
        byte[] data = StringEncode.hexDecode(encryptMessage); 
        
        int times = data.length / MAX_DES_DATA_LENGTH;
        int restLen = data.length % MAX_DES_DATA_LENGTH; 
    	for (int i = 0; i < times; ++i) {
			byte[] one = new byte[MAX_DES_DATA_LENGTH];
			System.arraycopy(data, (i*MAX_DES_DATA_LENGTH), one, 0, one.length);
    		byte p1 = (byte)(0x02);
    		if ((restLen == 0) && (i == (times-1))) {
    			p1 = (byte)(0x00);
			}
    		byte[] ret = descrypt(p1, one);
        	bout.write(ret);
    	}

    	if (restLen > 0) {
    		// The remainder is sent unpadded, so the hex input is expected to come from
    		// encryptMessage, whose output is in 8-byte multiples.
    		byte[] rest = new byte[restLen];
    		System.arraycopy(data, times * MAX_DES_DATA_LENGTH, rest, 0, restLen);

    		byte[] ret = descrypt((byte)(0x00), rest);
    		bout.write(ret);
    	}

        byte[] plainData = bout.toByteArray();
    	// Trailing zero bytes are treated as padding and dropped, so a plaintext ending in zero
    	// bytes loses them. An all-zero result gives "".
    	int i = plainData.length-1;
    	while ((i >= 0) && (plainData[i] == 0)) {
			i--;
		}
    	if (i < 0) 
    		return "";
    	else
        	return new String(plainData,0,i+1,"UTF-8");
    }	
    
    public String encryptPIN(String pin, String date) throws IOException,
            UnionPayPaymentException {
    	byte[] magic = genarateMagicNum(date);
    	initForDescrypt(0x14, 0x01, magic);
    	byte[] pinblock = new byte[8];
    	for (int i = 0; i < pinblock.length; ++i)
			pinblock[i] = (byte)(0xff);

    	int size = pin.length();
    	String temp;
    	// The block is the PIN length as two decimal digits, then the digits, an F if the count is
    	// odd, then 0xFF up to 8 bytes. For example, "123456" gives 06 12 34 56 FF FF FF FF. A PIN
    	// over 14 digits does not fit, and arraycopy throws.
    	if (size < 10) {
    		temp = "0" + size + pin;
		}
    	else {
        	temp = size + pin;
		}
    	if ((temp.length() % 2) != 0)
    		temp += "F";
    	
    	byte[] p = StringEncode.hexDecode(temp);
    	System.arraycopy(p, 0, pinblock, 0, p.length);
    	byte[] ret = descrypt((byte)(0x00), pinblock);
    	return StringEncode.hexEncode(ret);
    }	
    
    
    /**
     * Calculated the MAC
     * @param data the data need to be calculated.
     * @param date the dateTime value need to be set.
     * @return the MAC.
     * @throws IOException
     * @throws UnionPayPaymentException
     */
    public String calcMAC(String data, String date) throws IOException,
    													UnionPayPaymentException {
    	byte[] magic = genarateMagicNum(date);
    	initForDescrypt(0x15, 0x01, magic);
    	byte[] macTemp = data.getBytes();
    	
    	// The block is 8 zero bytes, the data, 0x80, then zeros up to a multiple of 8. For 10 data
    	// bytes, 11 rounds up to 16, plus 8 gives 24: data at 8..17, 0x80 at 18, zeros after.
    	int length = macTemp.length + 1;
    	if ((length % 8) != 0) {
			length = (length / 8 + 1) * 8;
		}
    	length += 8;
    	byte[] macBlock = new byte[length];
    	System.arraycopy(macTemp, 0, macBlock, 8, macTemp.length);
    	macBlock[8 + macTemp.length] = (byte)(0x80);
    	
    	byte[] mac = null;
    	
    	// A block of up to 224 bytes goes in one command with P1 0x05. A longer block goes as a
    	// first chunk with 0x07, middle chunks with 0x03 and a final chunk with 0x01, and only the
    	// final reply is the MAC.
    	if (macBlock.length > MAX_DES_DATA_LENGTH) {
    		byte[] one = new byte[MAX_DES_DATA_LENGTH];
			System.arraycopy(macBlock, 0, one, 0, one.length);
			descrypt((byte)(0x07), one);

	        int times = macBlock.length / MAX_DES_DATA_LENGTH;
	        int restLen = macBlock.length % MAX_DES_DATA_LENGTH;
	    	// Starts at 1 because chunk 0 was already sent above.
	    	for (int i = 1; i < times; ++i) {
	    		System.arraycopy(macBlock, i*MAX_DES_DATA_LENGTH, one, 0, MAX_DES_DATA_LENGTH);
	    		// When the block length is a multiple of 224, the last full chunk is the closing
	    		// one.
	    		if ((restLen == 0) && (i == (times-1))) {
	    			mac = descrypt((byte)(0x01), one);
	    		}
	    		else {
	    			descrypt((byte)(0x03), one);	    			
	    		}
	    	}
	    	
	    	if (restLen > 0) {
	    		byte[] rest = new byte[restLen];
	    		System.arraycopy(macBlock, times * MAX_DES_DATA_LENGTH, rest, 0, restLen);
	    		mac = descrypt((byte)(0x01), rest);
	    	}	    	
			
		}
		else {
			mac = descrypt((byte)(0x05), macBlock);
		}

        return StringEncode.hexEncode(mac);
    }

    public String externalAuth(byte[] random) throws IOException,
            UnionPayPaymentException {
    	byte[] retsult = sendCommand(CLASS_00, COMMAND_EXTERNALAUTH,
    				(byte)(0x00), (byte)(0x00), random, 0);
        return StringEncode.hexEncode(retsult);
    }
    
    public byte[] getProcessingOptions(byte[] pdol) throws IOException,
    								UnionPayPaymentException {
    	return sendCommand(CLASS_80, COMMAND_GPO,
				(byte)(0x00), (byte)(0x00), pdol, 0);
    	
    }
    
    public String getCashBanlance() throws IOException,
    								UnionPayPaymentException {
    	byte[] result = sendCommand(CLASS_80, COMMAND_CASHBALANCE,
				(byte)(0x9f), (byte)(0x79), null, 0);
    	// The reply is expected as tag 9F79, one length byte, then six value bytes, so it must be
    	// at least 9 bytes long.
    	byte[] value = new byte[6];
    	System.arraycopy(result, 3, value, 0, value.length);
        return StringEncode.hexEncode(value);
    }
    
    public byte[] generateAC(byte p1, byte[] value) throws IOException,
    								UnionPayPaymentException {
    	return sendCommand(CLASS_80, COMMAND_GENERATEAC,
				p1, (byte)(0x00), value, 0);
    	
    }
    
    public boolean isSelectCmd(byte[] command) {
    	
        // Matches only when CLA is exactly 00, so a SELECT on a nonzero channel is not recognised.
        // The array needs at least two bytes.
        if ((command[0] == CLASS_00) && (command[1] == COMMAND_SELECT)) {
			return true;
		} 
        return false;
    }
    
    public void setSmartCardPin(String pin) {
        // Sets the cache and flag without asking the card, so isIcPinValid can be true for a PIN
        // the card never checked.
        byte[] pinData = StringEncode.hexDecode(pin);
        mIcPin[0] = pinData[0];
        mIcPin[1] = pinData[1];
        mIcPin[2] = pinData[2];
        for (int i = 3; i < mIcPin.length; ++i) {
        	mIcPin[i] = (byte)(0xff);
		}
        isIcPinValid = true;
    }
    
    /**
     * Builds a command with a two-byte Lc and resends the whole command with xx as Le on a 6Cxx
     * reply.
     */
    private byte[] commandDebouble(byte cla, byte ins, byte p1, byte p2, byte[] data, byte le, boolean isVerify)
    		throws IOException, UnionPayPaymentException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bout.write(cla | mChannel);
        bout.write(ins);
        bout.write(p1);
        bout.write(p2);

        // two-byte data length
        if (data != null) {
            bout.write((data.length >> 8) & 0xFF);
            bout.write(data.length & 0xFF);
            bout.write(data);
        }
        // Any Le but 0 is appended, 0x80 and up included. A value of 0 adds no Le byte.
        if (le != 0) {
        	bout.write(le);
        }

        byte[] command = bout.toByteArray();
        Log.i("commandDebouble", StringEncode.hexEncode(command));
        byte[] response = mSeInterface.sendCommand(command);
        Log.i("commandDebouble", StringEncode.hexEncode(response));
        if (APDU_STATUS_WORD_LENGTH == response.length) {
            if (APDU_STAUS_WORD_NEED_RESPONSE == response[0]) {
                return getResponse(response[1]);
            } else if (APDU_STAUS_WORD_NEED_RESEND == response[0]) {
                if (isVerify) {
                    int statusWord = 0x63C0 | (response[1] & 0x3);
                    throw new SmartCardStatusWordException(statusWord);                    
                }
                else {
                	return commandDebouble(cla, ins, p1, p2, data, response[1], isVerify);
                }
            }
        }
        if (response.length < APDU_STATUS_WORD_LENGTH) {
            throw new UnionPayPaymentException(22);
        }
        int statusWord = StringEncode.convertTwoBytesToInt(response, response.length - APDU_STATUS_WORD_LENGTH);
        Log.i("commandDebouble", Integer.toString(statusWord));
        if (APDU_STAUS_WORD_SUCCESS == statusWord) {
            byte[] outdata = new byte[response.length-APDU_STATUS_WORD_LENGTH];
            System.arraycopy(response, 0, outdata, 0, outdata.length);
            return outdata;
        } else {
            throw new SmartCardStatusWordException(statusWord);
        }
    }
    
    public byte[] Transcation(byte p1, byte[] data, boolean isVerify) throws IOException,
    	UnionPayPaymentException{
    	// CLA is the VIPOS byte OR-ed with the channel. Le 0 means no Le byte is sent.
    	return commandDebouble(COMMAND_VIPOS, COMMAND_TRANSACTIONS, p1, (byte)(0x00), data, (byte)(0x00), isVerify);
    }
    
    public int getSearchIndex() {
    	return mSeInterface.getSearchIndex();
    }
    
    public void resetSearchIndex() {
    	mSeInterface.resetSearchIndex();
    }
    
    public String getmSmartCardRoot(){
    	return mSeInterface.getmSmartCardRoot();
    }
    
}
