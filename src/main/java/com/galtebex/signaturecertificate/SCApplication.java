/*
 * Lazily created shared holder for a Context and a TextView; setText appends each line to an
 * accumulated text and shows it in that view.
 */
package com.galtebex.signaturecertificate;

import android.content.Context;
import android.widget.TextView;

public class SCApplication { 
	private  Context context;
	private String text="";
	private TextView textView1; 
	public static SCApplication app;
	public static SCApplication getInstance(){ 
		if(app == null) app = new SCApplication();
		return app;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public TextView getTextView1() {
		return textView1;
	}

	public void setTextView1(TextView textView1) {
		this.textView1 = textView1;
	}
	public void setText(String text){
		// Wraps each entry in newlines, so "a" then "b" shows "\na\n\nb\n"; setTextView1 must be
		// called before this.
		this.text+="\n"+text+"\n";
		textView1.setText(this.text);
	}
	public void reset(){
		// Clears only the buffer; the view keeps its text until the next setText.
		this.text="";
	}
}
