/*
 * Holds a bank card's index, name and account number so it can be passed between Android
 * components either by Java serialization or as a Parcel. writeToParcel writes the index, then the
 * name, then the account number, and CREATOR reads them back in that same order into a new
 * instance, so the two must be changed together.
 */
package com.dramenia.UnionPayLib.basestructer;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/***
 * @Description:this class is used to inquiry bank card list and present in UE
 */
public class BankCardBrief implements Serializable, Parcelable
{
	/**
	 * A fixed serialVersionUID keeps earlier serialized forms readable as long as the field set
	 * stays compatible.
	 */
	private static final long serialVersionUID = -8926908433622734258L;
	
	private int mIndex;
	private String mName;
	private String mAccountNumber;	
	
	public BankCardBrief(int index,String name, String accountNumber)
	{
		this.mIndex = index;
		this.mName = name;
		this.mAccountNumber = accountNumber;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		this.mIndex = index;
	}

	public String getName() {
		return mName;
	}

	public String getAccountNumber()
	{
		return mAccountNumber;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.mIndex);
		dest.writeString(this.mName);
		dest.writeString(this.mAccountNumber);
		
	}
	public static final Parcelable.Creator<BankCardBrief> CREATOR = new Parcelable.Creator<BankCardBrief>()
    {
    	public BankCardBrief createFromParcel(Parcel in)
    	{
    		// Reads must follow the write order in writeToParcel exactly, or the values would land
    		// in the wrong fields.
    		int bankIndex = in.readInt();
    		String bankName = in.readString();
    		String bankAccountNumber = in.readString();
    		return new BankCardBrief(bankIndex,bankName,bankAccountNumber);
    	}
    	
    	public BankCardBrief[] newArray(int size)
    	{
    		return new BankCardBrief[size];
    	}
    };
}
