package com.talrozo.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Fragment form of the generic dialog, reusing the dialog_generic layout. It shows only the
 * message and one button, which dismisses the dialog.
 */
public class GenericDialogFragment extends DialogFragment{
	public static final String TAG = GenericDialogFragment.class.getSimpleName();
	
	String message;
	int positiveFunction;
	int negativeFunction;	
	boolean firstRun = true;
	boolean inputNumberDecimalEnabled = false;
	boolean inputMultiLine = false;
	View mView = null;
	
	/**
	 * A static constructor used to create this fragment
	 * @param message
	 * @return
	 */
	static GenericDialogFragment newInstance(String message) {
		GenericDialogFragment f = new GenericDialogFragment();
		// The message is kept in the arguments, which a recreated fragment gets back, and read as
		// HTML in onCreateView.
		Bundle args = new Bundle();
		args.putString("message", message);
		f.setArguments(args);
		
		f.setStyle(DialogFragment.STYLE_NORMAL, R.style.MyThemeDialogNoTitle);
		
		return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		return super.onCreateDialog(savedInstanceState);
	}
	
	/**
	 * Standard onCreateView method
	 */	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.dialog_generic, container, false);
		
		/**
		 * Get the buttons and set the actions
		 */		
		Button btnPositive 	= (Button) mView.findViewById(R.id.btnPositive);		
		View btnNegative 	= mView.findViewById(R.id.btnNegative);
	
		// The negative button is always hidden here.
		btnNegative.setVisibility(View.GONE);
		btnPositive.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// This variant of dismiss does not throw if the host's state has already been
				// saved.
				dismissAllowingStateLoss();						
			}
		});
		
		/**
		 * Set the message
		 */
		TextView textMessage = (TextView) mView.findViewById(R.id.textMessage);
		message = getArguments().getString("message");
		textMessage.setText(Html.fromHtml(message));							
		
		return mView;
	}
	
	public void onResume(){
		super.onResume();						
		if(firstRun){
			firstRun = false;
		}		
	}
}
