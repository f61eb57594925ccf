/*
 * Builds the XML request strings for cardless UnionPay transactions, all on one shared instance
 * that holds the session state between calls. setPublicKey must run before any init method. The
 * init methods are purchaseInit, loginInit, purchaseAdviceInit, repaymentInit and billPayInit.
 * Each parses a server activation string, generates a fresh 16-byte session key, RSA-encrypts that
 * key into the request, and all but loginInit record the transaction type. After an init,
 * setSessionID must supply the 32-character session id before any follow-up request (queries, SMS,
 * purchase, balance, pay); these attach the id and pass the stored session key to buildXML.
 * decryptSection always uses the key from the most recent init.
 */
package com.dramenia.UnionPayLib;

import android.text.TextUtils;

import com.dramenia.UnionPayLib.basestructer.CupmobileDataPackage;
import com.dramenia.UnionPayLib.basestructer.PaymentActivationData;
import com.dramenia.UnionPayLib.exception.UnionPayPaymentException;
import com.dramenia.UnionPayLib.util.Security;
import com.dramenia.UnionPayLib.util.StringEncode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlPullParserException;

/**
*this class is only for cardless transaction use
*present the cardless payment api interface to the application
*/

public class UPPCardlessTransaction {

/**
 * The single shared instance, created lazily by getInstance. Every field below lives on it, so all
 * callers see and overwrite the same session id, key and transaction type.
 */
private static UPPCardlessTransaction mUPPCardlessTransaction = null;

//the length of session key
private static int SESSIONKEY_LEN = 16;

//the length of session id
private static int SESSIONID_LEN  = 32 ;

//transactionType
private String mTransactionType;

/**
 * isValid treats this literal text exactly like null or an empty string, so an optional argument
 * passed as "null" is skipped rather than sent.
 */
private static final String NULL_STRING = "null";

//the public key modeulus
private String mPublicKeyModulus;

//the public key exmod
private String mPublicKeyExmod;

/**
 * Written only by setSessionID, which accepts exactly 32 characters. Every follow-up request reads
 * it and raises code 3 while it is still null; no method shown here ever clears it.
 */
private String mSessionID;

//the session key for encryption
private byte[] mSessionKey;



/**
*get instance from the singleton class
*
*/

public static UPPCardlessTransaction getInstance(){
	// The first call constructs the object and later calls return that same object, so session
	// state set by one caller carries over to the next.
	if(mUPPCardlessTransaction == null){
	    mUPPCardlessTransaction = new UPPCardlessTransaction();
	}
    return mUPPCardlessTransaction;
}

/**
*construcutor
*
*/
private UPPCardlessTransaction(){

	}



/**
*encrypt the session key using the public key
*
*@return the encrypt session key 
*/
private String sessionkeyEncrpyt(byte[] key) throws NumberFormatException, UnsupportedEncodingException, UnionPayPaymentException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException{
    // Both public key parts must have been stored by setPublicKey; if either is missing, code 5 is
    // raised before any RSA work is attempted.
    if(mPublicKeyExmod == null || mPublicKeyModulus == null){
        throw new UnionPayPaymentException(5);
    }
	// Security.rsaEncrypt receives the raw key bytes plus the modulus and exponent strings exactly
	// as stored. The ciphertext is then turned into a string by StringEncode.hexEncode so it can
	// be placed in the XML request.
	byte[] ret = Security.rsaEncrypt(key,mPublicKeyModulus,mPublicKeyExmod);
	return StringEncode.hexEncode(ret);
}

/**
*set the session id in the transaction session
*
*@param id the session id acquire from the server
*/
public boolean setSessionID(String id){
	// Only a non-null id of exactly SESSIONID_LEN (32) characters is stored. For example, a
	// 31-character id returns false and leaves any earlier session id in place.
	if(id != null && SESSIONID_LEN == id.length()){
		mSessionID = id;
		return true;
	}
	return false;
}

/**
*set the public key in the transaction session
*
*@param modeulus the public key modeulus needed in rsa encryption
*@param exmod the public key exmod needed in rsa encryption
*
*/
public boolean setPublicKey(String modeulus,String exmod){
	// If either part is null, nothing changes and the previously stored key stays in effect. The
	// strings are not checked here, so a badly formed key surfaces only later, when
	// sessionkeyEncrpyt calls rsaEncrypt during an init.
	if(modeulus == null || exmod == null){
		return false;
	}
	mPublicKeyModulus = modeulus;
	mPublicKeyExmod = exmod;
	return true;
}

/**
*decrypt a section string with the session key
*
*@param sectionStr the section string that needs to decrypt
*@return the decrypted str 
*/
public String decryptSection(String sectionStr) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, UnionPayPaymentException{
    // A null section is rejected with code 2. Otherwise the section is decrypted with the session
    // key generated by the most recent init method.
    if(sectionStr == null){
        throw new UnionPayPaymentException(2);
    }
	return Security.decryptSection(mSessionKey,sectionStr);
}

/**
*get the structed xml needed to send to the server
*
*@param paaStr the paystring from the server 
*@param sysProvide customer functional request
*@param mobileType the mobile type
*@param mobileOS the mobile operating system
*@param mobileIMEI the mobile IMEI
*@return the structed XML str sent to the server
*/

public String purchaseInit(String paaStr, String sysProvide, String mobileType, String mobileOS, String mobileIMEI) throws UnionPayPaymentException, XmlPullParserException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
                            InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, IllegalArgumentException, IllegalStateException, IOException{
	// paaStr and sysProvide must be non-empty and not the text "null". The three mobile fields are
	// only null-checked, so an empty IMEI "" still passes.
	if(!isValid(paaStr)|| !isValid(sysProvide)||mobileType == null|| mobileOS == null || mobileIMEI == null){
		throw new UnionPayPaymentException(2);
    }
    // The public key is checked before the activation string is parsed, so a missing key fails
    // fast with code 5 and no parsing is done.
    if(mPublicKeyExmod == null || mPublicKeyModulus == null){
        throw new UnionPayPaymentException(5);
    }
	// Parsing errors in the activation string propagate to the caller as XmlPullParserException.
	PaymentActivationData p = CupmobileXmlAnalysis.getPaymentActivationData(paaStr);
	
	// The transaction type is the text before the first '.' in the payment type; for example,
	// "Purchase.X" gives "Purchase". With no dot (index -1) or a leading dot (index 0), the whole
	// string is kept. purchase later compares this stored value against "Purchase".
	String temp = p.getPaymentType();
	int index = temp.indexOf('.');
    if(index < 1){
        mTransactionType = temp;
    }else{
	    mTransactionType = temp.substring(0,index);
    }
	// Every order, merchant and signature field is copied from the activation data without checks,
	// unlike initPurchase, which skips empty optional fields. The type name sent here is
	// "PayInit", not "PurchaseInit".
	CupmobileDataPackage cupPack = new CupmobileDataPackage();
	cupPack.setTransactionTypeName("PayInit");
	cupPack.setTransactionSubmitTime(p.getSubmitTime());
	cupPack.setTransactionOrderId(p.getOrderId());
	cupPack.setTransactionOrder(p.getOrderInfo());
	cupPack.setTransactionAmount(p.getTransAmount());
	cupPack.setTransactionAmountCurrency(p.getTransCurrency());
	cupPack.setTerminalId(p.getTerminalId());
	cupPack.setMerchantCountry(p.getMerchantCountry());
	cupPack.setMerchantId(p.getMerchantId());
	cupPack.setMerchantName(p.getMerchantName());
	cupPack.setServiceInfo(p.getServiceInfo());
	cupPack.setSenderSignature(p.getSignature());
    cupPack.setMobileTerminalType(mobileType);
	cupPack.setMobileTerminalOs(mobileOS);
	cupPack.setMobileTerminalImei(mobileIMEI);
	cupPack.setSysProvide(sysProvide);
	//generate the session key
	mSessionKey = Security.generateSessionKey(SESSIONKEY_LEN);
    //encrypted the session key with the public key
	cupPack.setTransactionSessionKey(sessionkeyEncrpyt(mSessionKey));

    // The session key is generated after all other fields are set, and it replaces any earlier
    // key, so decryptSection afterwards uses this new key. buildXML here receives null as its key
    // argument, while every other builder passes mSessionKey.
    return cupPack.buildXML(null);

}

/**
*get the support bank list from the server
*
*@return the structed xml
*/

public String getSupportBankList() throws UnionPayPaymentException, InvalidKeyException, IllegalArgumentException, IllegalStateException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
                                    IllegalBlockSizeException, BadPaddingException, IOException{
	// Needs no argument and checks only that a session id exists. The request carries just the
	// type name and the session id.
	if(mSessionID == null){
		throw new UnionPayPaymentException(3);
	}
	CupmobileDataPackage cupPack = new CupmobileDataPackage();
	cupPack.setTransactionTypeName("BankSupportEnquiry");
	cupPack.setSessionID(mSessionID);
    return cupPack.buildXML(mSessionKey);

}


/**
*query banck card info 
*@param bankCardNumber the card number to query
*@return xml string
*/

public String queryBankCardInfo(String bankCardNumber) throws UnionPayPaymentException, InvalidKeyException, IllegalArgumentException, IllegalStateException, NoSuchAlgorithmException, 
                              InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException{
	// The card number is checked before the session, so argument errors take precedence: an empty
	// card number with no session id raises code 2, not 3.
	if(!isValid(bankCardNumber)){
		throw new UnionPayPaymentException(2);
    }
	if(mSessionID == null){
		throw new UnionPayPaymentException(3);
	}
	CupmobileDataPackage cupPack = new CupmobileDataPackage();
	cupPack.setTransactionTypeName("CardInfoEnquiry");
	cupPack.setSessionID(mSessionID);
	cupPack.setAccountNumber1(bankCardNumber);
    return cupPack.buildXML(mSessionKey);

}

/**
*query trans info 
*@return xml string
*/

public String queryTransInfo(String bankCardNumber, String uniqueID) throws UnionPayPaymentException, InvalidKeyException, IllegalArgumentException, IllegalStateException, NoSuchAlgorithmException, 
                              InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException{
	// Unlike queryBankCardInfo, the session is checked first here, so with no session id and no
	// identifiers the caller gets code 3.
	if(mSessionID == null){
		throw new UnionPayPaymentException(3);
	}
	CupmobileDataPackage cupPack = new CupmobileDataPackage();
	cupPack.setTransactionTypeName("CardTransInfoEnquiry");
	cupPack.setSessionID(mSessionID);
	// uniqueID wins when valid, and the card number is then not sent at all. Only when uniqueID is
	// missing is the card number used. If neither is valid, code 2 is raised.
	if(isValid(uniqueID)){
	    cupPack.setAccountUniqueID(uniqueID);
    }else if(isValid(bankCardNumber)){
        cupPack.setAccountNumber1(bankCardNumber);
    }else{
        throw new UnionPayPaymentException(2);
    }
    
    return cupPack.buildXML(mSessionKey);

}




/**
*initiate the SMS identifying code request , send the phone number 
*@param phoneNum the phone number user 
*@return xml str
*
*/

public String getSMSIdentifyingCode(String phoneNum) throws UnionPayPaymentException, InvalidKeyException, IllegalArgumentException, IllegalStateException, NoSuchAlgorithmException, 
                              InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException{
	// The phone number must be non-empty and not "null"; no other format check is made before it
	// is placed in the request.
	if(!isValid(phoneNum)){
		throw new UnionPayPaymentException(2);
    }
	if(mSessionID == null){
		throw new UnionPayPaymentException(3);
	}
	CupmobileDataPackage cupPack = new CupmobileDataPackage();
	cupPack.setTransactionTypeName("SMSGenerate");
	cupPack.setSessionID(mSessionID);
	cupPack.setTransactionPhoneNum(phoneNum);
    return cupPack.buildXML(mSessionKey);

}



/**
*verify the SMS  identifying code 
*@param phoneNum the phone number user input
*@param identifyingCode  the SMS identifying code user input
*@return   xml str
*
*/

public String verifySMSIdentifyingCode(String phoneNum,String identifyingCode) throws UnionPayPaymentException, InvalidKeyException, IllegalArgumentException, IllegalStateException, NoSuchAlgorithmException, 
InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException{

	// Both the phone number and the code the user typed are required. Either one missing raises
	// code 2 before the session id is checked.
	if( !isValid(phoneNum) || !isValid(identifyingCode) ){
		throw new UnionPayPaymentException(2);
    }
	
	if(mSessionID == null){
		throw new UnionPayPaymentException(3);
	}
	
	CupmobileDataPackage cupPack = new CupmobileDataPackage();
	cupPack.setTransactionTypeName("SMSVerification");
	cupPack.setSessionID(mSessionID);
	cupPack.setTransactionPhoneNum(phoneNum);
	cupPack.setTransactionMsgAuthCode(identifyingCode);
    return cupPack.buildXML(mSessionKey);


}

/**
*build the purchase request
*
*
*@param bankCardNum the bank card number
*@param uniqueID the unique identifying str of the bank card
*@param phoneNum the phone number related to the bank
*@param password the card password
*@param CVN2 the card CVN2, used only together with expireDate
*@param expireDate the card expire date, used only together with CVN2
*@return   xml str
*/


public String purchase(String bankCardNum,String uniqueID, String phoneNum,String password,String CVN2,String expireDate) throws UnionPayPaymentException, InvalidKeyException, IllegalArgumentException, IllegalStateException, NoSuchAlgorithmException, 
InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException{
	// At least one of the card number or uniqueID is required. Password, phone, CVN2 and expiry
	// date are all optional.
	if(!isValid(bankCardNum) && !isValid(uniqueID)){
		throw new UnionPayPaymentException(2);
    }
	if(mSessionID == null){
		throw new UnionPayPaymentException(3);
	}
	
	// mTransactionType is set only by purchaseInit (both overloads), purchaseAdviceInit,
	// repaymentInit and billPayInit; loginInit never sets it. Calling purchase before any of those
	// inits raises code 10.
	if(mTransactionType == null){
		throw new UnionPayPaymentException(10);
	}

	CupmobileDataPackage cupPack = new CupmobileDataPackage();
	// The comparison is exact and case-sensitive. Only "Purchase" sends a Purchase request; any
	// other stored type, such as "PurchaseAdvice" or "BillPay", sends PurchaseAdvice.
	if(mTransactionType.equals("Purchase")){
        cupPack.setTransactionTypeName("Purchase");
	}else{
        cupPack.setTransactionTypeName("PurchaseAdvice");
	}
	
	cupPack.setSessionID(mSessionID);
	// Unlike queryTransInfo, both identifiers are sent when both are valid.
	if(isValid(uniqueID)){
		cupPack.setAccountUniqueID(uniqueID);
	}
	if(isValid(bankCardNum)){
		cupPack.setAccountNumber1(bankCardNum);
	}
	
	if(isValid(password)){
		cupPack.setTransactionPin(password);
	}
	
	// CVN2 and expiry date are sent only as a pair. If just one of them is given, both are dropped
	// without any error.
	if(isValid(CVN2) && isValid(expireDate)){
	    cupPack.setBandCardExpireDate(expireDate);
	    cupPack.setBankCardCVN2(CVN2);
	}
	
	if(isValid(phoneNum)){
		cupPack.setTransactionPhoneNum(phoneNum);
	}
	
	return cupPack.buildXML(mSessionKey);
}





/**
*build the login (authenticate) request
*
*@param laaStr the light activation string from the server
*@param sysProvide the customer request(operation ID)
*@return   xml str
*/

public String loginInit(String laaStr, String sysProvide) throws UnionPayPaymentException, XmlPullParserException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException,
                        IllegalBlockSizeException, BadPaddingException , IllegalArgumentException, IllegalStateException, IOException{
	// Both the activation string and sysProvide are required. The public key is checked before
	// parsing, in the same order as purchaseInit.
	if(!isValid(laaStr) || !isValid(sysProvide)){
		throw new UnionPayPaymentException(2);
    }
	if(mPublicKeyExmod == null || mPublicKeyModulus == null){
        throw new UnionPayPaymentException(5);
    }
	// Uses the light activation parser. The payment type is never read, so mTransactionType keeps
	// whatever value an earlier init left in it.
	PaymentActivationData p = CupmobileXmlAnalysis.getLightPaymentActivationData(laaStr);
	CupmobileDataPackage cupPack = new CupmobileDataPackage();
	cupPack.setTransactionTypeName("Authenticate");
	cupPack.setTransactionSubmitTime(p.getSubmitTime());
	cupPack.setTransactionOrderId(p.getOrderId());
	cupPack.setTransactionOrder(p.getOrderInfo());
	cupPack.setContentProvide(p.getContentProvide());
	cupPack.setSenderSignature(p.getSignature());
	cupPack.setSysProvide(sysProvide);
	//generate the session key
	mSessionKey = Security.generateSessionKey(SESSIONKEY_LEN);
    //encrypted the session key with the public key
	cupPack.setTransactionSessionKey(sessionkeyEncrpyt(mSessionKey));
	
    // A fresh session key replaces any earlier one; a session key generated by a previous
    // purchaseInit can no longer be used by decryptSection.
    return cupPack.buildXML(mSessionKey);

}

/**
*build the balance enquiry request
*
*@param bankCardNum the bank card number
*@param phoneNum the phone number 
*@param password the card password
*@param CVN2 the card CVN2, used only together with expireDate
*@param expireDate the card expire date, used only together with CVN2
*@return   xml str
*/

public String balance(String bankCardNum, String phoneNum,String password,String CVN2,String expireDate) throws UnionPayPaymentException, InvalidKeyException,  IllegalArgumentException, IllegalStateException, NoSuchAlgorithmException, 
InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException{

	// Balance requires the card number itself; unlike purchase and pay, there is no uniqueID
	// alternative. Password, phone and the CVN2/expiry pair are optional.
	if(!isValid(bankCardNum)){
		throw new UnionPayPaymentException(2);
    }
	
	if(mSessionID == null){
		throw new UnionPayPaymentException(3);
	}
	
	CupmobileDataPackage cupPack = new CupmobileDataPackage();
	cupPack.setTransactionTypeName("BalanceEnquiry");
	cupPack.setSessionID(mSessionID);
	cupPack.setAccountNumber1(bankCardNum);
	
	if(isValid(password)){
		cupPack.setTransactionPin(password);
	}
	
	if(isValid(CVN2) && isValid(expireDate)){
	    cupPack.setBandCardExpireDate(expireDate);
	    cupPack.setBankCardCVN2(CVN2);
	}
	
	if(isValid(phoneNum)){
		cupPack.setTransactionPhoneNum(phoneNum);
	}
	
    return cupPack.buildXML(mSessionKey);
	
}


/**
*get the structed xml needed to send to the server
*
*@param paaStr the paystring from the server 
*@param sysProvide customer functional request
*@param userProvide user provided data
*@param mobileType the mobile type
*@param mobileOS the mobile operating system
*@param mobileIMEI the mobile IMEI
*@param keyIndex the key index
*@return the structed XML str sent to the server
*/

public String purchaseInit(String paaStr, String sysProvide, String userProvide, String mobileType, String mobileOS, String mobileIMEI, String keyIndex) throws UnionPayPaymentException, XmlPullParserException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
                            InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, IllegalArgumentException, IllegalStateException, IOException{
                                
	// Delegates to initPurchase with the type name "PurchaseInit". The five-argument overload
	// instead sends "PayInit" and carries no userProvide or keyIndex.
	return initPurchase("PurchaseInit", paaStr, sysProvide, userProvide, mobileType, mobileOS, mobileIMEI, keyIndex);
}	


/**
 * Shared by this purchaseInit overload and purchaseAdviceInit; the only difference between them is
 * the transaction type name written into the request.
 */
private String initPurchase(String transactionTypeName, String paaStr, String sysProvide, String userProvide,String mobileType, String mobileOS, String mobileIMEI, String keyIndex) throws UnionPayPaymentException, XmlPullParserException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
                            InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, IOException{
                                
                                // Unlike the five-argument purchaseInit, sysProvide is not
                                // required here, because it may instead come from the activation
                                // data further down.
                                if( !isValid(paaStr)){
		                            throw new UnionPayPaymentException(2);
                                }

                                
                   // keyIndex and the mobile fields are only null-checked; an empty string passes
                   // and is sent as given.
                   if(mobileType == null || mobileOS == null || mobileIMEI == null || keyIndex == null){
		                            throw new UnionPayPaymentException(2);  
                                }

                                if(mPublicKeyExmod == null || mPublicKeyModulus == null){
                                    throw new UnionPayPaymentException(5);
                                }
	                            PaymentActivationData p = CupmobileXmlAnalysis.getPaymentActivationData(paaStr);
	
	                            String temp = p.getPaymentType();
	                            int index = temp.indexOf('.');
                                if(index < 1 ){
                                mTransactionType = temp;
                                }else{
                                mTransactionType = temp.substring(0,index);
                                }
                                
                                if(mTransactionType == null){
		                            throw new UnionPayPaymentException(10);
	                            }

	                            CupmobileDataPackage cupPack = new CupmobileDataPackage();
	                            cupPack.setTransactionTypeName(transactionTypeName);
	                            cupPack.setTransactionSubmitTime(p.getSubmitTime());
                                // The order info, currency, merchant country and service info
                                // fields are optional and set only when isValid accepts them. The
                                // remaining activation fields are copied unconditionally.
                                cupPack.setTransactionOrderGenerateTime(p.getOrderGenerateTime());
	                            cupPack.setTransactionOrderId(p.getOrderId());
                                String orderInfo = p.getOrderInfo();
                                if(isValid(orderInfo)){
	                               cupPack.setTransactionOrder(orderInfo);
                                }
	                            cupPack.setTransactionAmount(p.getTransAmount());	
                                String currency = p.getTransCurrency();
                                if(isValid(currency)){
	                            cupPack.setTransactionAmountCurrency(currency);
                                }
	                            cupPack.setTerminalId(p.getTerminalId());
                                String merchantCountry = p.getMerchantCountry();
                                if(isValid(merchantCountry)){
	                            cupPack.setMerchantCountry(merchantCountry);
                                }
	                            cupPack.setMerchantId(p.getMerchantId());
	                            cupPack.setMerchantName(p.getMerchantName());
                                String serviceInfo = p.getServiceInfo();
                                if(isValid(serviceInfo)){
	                            cupPack.setServiceInfo(serviceInfo);
                                }
	                            cupPack.setSenderSignature(p.getSignature());
                                cupPack.setMobileTerminalType(mobileType);
	                            cupPack.setMobileTerminalOs(mobileOS);
	                            cupPack.setMobileTerminalImei(mobileIMEI);
                    
                                // A non-empty sysProvide in the activation data overrides the
                                // caller's value. For example, activation "A" with caller "X"
                                // sends "A", while activation "" with caller "X" sends "X". If
                                // both are empty, the field is left unset.
                                String s = p.getSysProvide();
                                if(TextUtils.isEmpty(s)){
                                   if(isValid(sysProvide)){
                                      cupPack.setSysProvide(sysProvide);
                                   }
                                }else{
                                  cupPack.setSysProvide(s);
                                }
                                
                                if(isValid(userProvide)){
	                               cupPack.setUserProvide(userProvide);
                                }

	                            // The session key must be generated after the public key check and
	                            // after all other fields are set. Encryption uses the public key
	                            // stored by setPublicKey, and the new key replaces the previous
	                            // one.
	                            cupPack.setKeyIndex(keyIndex);
	                            //generate the session key
	                            mSessionKey = Security.generateSessionKey(SESSIONKEY_LEN);
                                //encrypted the session key with the public key
	                            cupPack.setTransactionSessionKey(sessionkeyEncrpyt(mSessionKey));
                    
                                return cupPack.buildXML(mSessionKey);
} 

/**
 * Same as the seven-argument purchaseInit, except that the request type is "PurchaseAdviceInit";
 * the transaction type is still taken from the activation string.
 */
public String purchaseAdviceInit(String paaStr, String sysProvide, String userProvide, String mobileType, String mobileOS, String mobileIMEI, String keyIndex) throws UnionPayPaymentException, XmlPullParserException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
                            InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException, IllegalArgumentException, IllegalStateException, IOException{
	return initPurchase("PurchaseAdviceInit", paaStr, sysProvide, userProvide, mobileType, mobileOS, mobileIMEI, keyIndex);
}	                                                 

/**
 * Note the parameter order: bankCardNumber2 comes second, and mobileType comes before userProvide,
 * unlike the purchase init methods. The arguments are forwarded in the same order.
 */
public String repaymentInit(String paaStr,String bankCardNumber2,String sysProvide,String mobileType,String userProvide,String mobileOS,String mobileIMEI, String keyIndex)throws UnionPayPaymentException,XmlPullParserException,InvalidKeyException,NoSuchAlgorithmException,NoSuchPaddingException,
                            InvalidKeySpecException,IllegalBlockSizeException,BadPaddingException,IllegalArgumentException,IllegalStateException,IOException{
	    return initpay("RepaymentInit",paaStr,bankCardNumber2,sysProvide,mobileType,userProvide,mobileOS,mobileIMEI,keyIndex);
} 

/**
 * Shared by repaymentInit and billPayInit. Unlike initPurchase, it adds a second account number
 * and content-provide data and omits terminal and merchant fields.
 */
private String initpay(String transactionTypeName,String paaStr,String bankCardNumber2,String sysProvide,String mobileType,String userProvide,String mobileOS,String mobileIMEI, String keyIndex)
                                   throws UnionPayPaymentException, XmlPullParserException,UnsupportedEncodingException,InvalidKeyException,NoSuchAlgorithmException,NoSuchPaddingException,
                                        InvalidKeySpecException,IllegalBlockSizeException,BadPaddingException,IOException{
                                
                                // bankCardNumber2 is only null-checked, so an empty string is
                                // accepted and sent.
                                if( !isValid(paaStr) || bankCardNumber2 == null){
	                            throw new UnionPayPaymentException(2);
                                }
                                
                                if(mobileType == null || mobileOS == null || mobileIMEI == null || keyIndex == null){
		                            throw new UnionPayPaymentException(2);
                                }

                                if(mPublicKeyExmod == null || mPublicKeyModulus == null){
                                    throw new UnionPayPaymentException(5);
                                }

	                            PaymentActivationData p = CupmobileXmlAnalysis.getPaymentActivationData(paaStr);
	                            // The activation data must carry both service info and
	                            // content-provide data, otherwise code 2 is raised. initPurchase,
	                            // by contrast, treats service info as optional.
	                            if(p.getServiceInfo() == null || p.getContentProvide() == null ){
	                            throw new UnionPayPaymentException(2);
                                }

	                            String temp = p.getPaymentType();
	                            int index = temp.indexOf('.');
                                if(index < 1 ){
                                mTransactionType = temp;
                                 }else{
                                mTransactionType = temp.substring(0,index);
                                }    
                                
                                
                                if(mTransactionType == null){
		                            throw new UnionPayPaymentException(10);
	                            }

	                            CupmobileDataPackage cupPack = new CupmobileDataPackage();
	                            cupPack.setTransactionTypeName(transactionTypeName);
	                            cupPack.setTransactionSubmitTime(p.getSubmitTime());
                                cupPack.setTransactionOrderGenerateTime(p.getOrderGenerateTime());
	                            cupPack.setTransactionOrderId(p.getOrderId());
								String orderInfo = p.getOrderInfo();
								if(isValid(orderInfo)){
	                               cupPack.setTransactionOrder(orderInfo);
								}
	                            cupPack.setTransactionAmount(p.getTransAmount());	
								String currency = p.getTransCurrency();
								if(isValid(currency)){
	                            cupPack.setTransactionAmountCurrency(currency);
								}
	                            // The caller's card number goes into the second account slot.
	                            // Service info and content-provide data are copied as-is, since
	                            // the check above guarantees they are non-null.
	                            cupPack.setAccountNumber2(bankCardNumber2);
	                            cupPack.setServiceInfo(p.getServiceInfo());
	                            cupPack.setContentProvide(p.getContentProvide());
                                cupPack.setSenderSignature(p.getSignature());

	                            cupPack.setMobileTerminalType(mobileType);
	                            cupPack.setMobileTerminalOs(mobileOS);
	                            cupPack.setMobileTerminalImei(mobileIMEI);
                    
                                // Same precedence as initPurchase: an activation sysProvide that
                                // is non-empty overrides the caller's value, which is used only as
                                // a fallback.
                                String s = p.getSysProvide();
                                if(TextUtils.isEmpty(s)){
                                   if(isValid(sysProvide)){
                                      cupPack.setSysProvide(sysProvide);}
                                }else{
                                  cupPack.setSysProvide(s);
                                }
                                if(isValid(userProvide)){
                                   cupPack.setUserProvide(userProvide);
								}
	                            cupPack.setKeyIndex(keyIndex);
	                            //generate the session key
	                            mSessionKey = Security.generateSessionKey(SESSIONKEY_LEN);
	                            //encrypted the symmetric key with the public key
	                            cupPack.setTransactionSessionKey(sessionkeyEncrpyt(mSessionKey));
                        
                                return cupPack.buildXML(mSessionKey);
}

/**
 * Identical to repaymentInit apart from the type name "BillPayInit".
 */
public String billPayInit(String paaStr,String bankCardNumber2,String sysProvide,String mobileType,String userProvide,String mobileOS,String mobileIMEI, String keyIndex) throws UnionPayPaymentException,XmlPullParserException,InvalidKeyException,NoSuchAlgorithmException,NoSuchPaddingException,
                            InvalidKeySpecException,IllegalBlockSizeException,BadPaddingException,IllegalArgumentException,IllegalStateException,IOException{
                                return initpay("BillPayInit",paaStr,bankCardNumber2,sysProvide,mobileType,userProvide,mobileOS,mobileIMEI,keyIndex); 
}
                             
/**
 * Same field rules as purchase, but the type is always "Pay" and mTransactionType is not needed.
 * Note that expireDate comes before CVN2 in this parameter list, while purchase takes them in the
 * opposite order.
 */
public String pay(String uniqueID,String bankcardNum,String password,String expireDate,String CVN2,String phoneNum)throws UnionPayPaymentException,InvalidKeyException,IllegalArgumentException,IllegalStateException,NoSuchAlgorithmException,InvalidKeySpecException,NoSuchPaddingException,IllegalBlockSizeException,BadPaddingException,IOException{
	if(!isValid(bankcardNum) && !isValid(uniqueID) ){
		throw new UnionPayPaymentException(2);
	    }
	
	if(mSessionID == null){
		throw new UnionPayPaymentException(3);
	    }	
	
	CupmobileDataPackage cupPack = new CupmobileDataPackage();
	cupPack.setTransactionTypeName("Pay");
	cupPack.setSessionID(mSessionID);
	if(isValid(uniqueID)){
		cupPack.setAccountUniqueID(uniqueID);
	    }
	if(isValid(bankcardNum)){
		cupPack.setAccountNumber1(bankcardNum);
	    }
	
	if(isValid(password)){
		cupPack.setTransactionPin(password);
	    }
	
	if(isValid(CVN2) && isValid(expireDate)){
	    cupPack.setBandCardExpireDate(expireDate);
	    cupPack.setBankCardCVN2(CVN2);
	   }
	 
	if(isValid(phoneNum)){
		cupPack.setTransactionPhoneNum(phoneNum);
	    }
	
    return cupPack.buildXML(mSessionKey); 
}

/**
 * Rejects null, the empty string and the literal "null". Whitespace is not trimmed, so " " counts
 * as valid and would be sent.
 */
private boolean isValid(String element){      
        return element != null && !"".equals(element) && !NULL_STRING.equals(element) ;
}

}
