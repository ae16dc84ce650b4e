/*
 * Shows an AlertDialog around an inflated layout. The view ids in mFrom are paired by index with
 * the strings in mTo and filled into those TextViews. OK passes the content view and request code
 * to the listener; any other button reports a negative click. On save, the current text of each
 * view is read back into "to", so edits survive recreation. Saved state overrides the arguments,
 * and the soft keyboard is forced visible on resume.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.jalvatra.geoopmobee.application.GeoopApplication;

@Instrumented
public class TextEntryDialog extends DialogFragment implements DialogInterface.OnClickListener, TraceFieldInterface {
    public Trace _nr_trace;

	private int mTitle;
	private int mResLayout;
	private int[] mFrom;
	private String[] mTo;
	private View mContent;
	private ITextEntryDialog mListener;
	private int mRequestCode;

	private void bindView(){
		if(mFrom != null){
			// The index advances in finally, so a failing id keeps the pairing aligned: with ids
			// {a, b}, if a is missing, b still gets mTo[1].
			int entry = 0;		
			for(int id:mFrom){
				try{
					TextView v =	(TextView) mContent.findViewById(id);
					v.setText(mTo[entry]);
					// A value starting with "0", such as "0.00", is fully selected so typing
					// replaces it. Otherwise the caret goes to the end, e.g. "12" puts it at 2.
					if(v instanceof EditText && mTo[entry]!= null)
						if(mTo[entry].startsWith("0"))
							((EditText) v).selectAll();
						else
							((EditText) v).setSelection(mTo[entry].length());
				}catch(Exception e){
					GeoopApplication.getBugTraker().logAndSendError(e);
				}finally{
					entry++;
				}
			}
		}
	}
	public static TextEntryDialog newInstance(int title, int[] from, String[] to, int resLayout, int requestCode){
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("res_layout", resLayout);
		args.putIntArray("from", from);
		args.putStringArray("to", to);
		args.putInt("request_code", requestCode);
		TextEntryDialog dialog = new TextEntryDialog();
		dialog.setArguments(args);
		return dialog;

	}    
	
	@Override
	public void onClick(DialogInterface dialog, int which){
		// With no listener set, button clicks are not passed on.
		if(mListener != null){
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				// The whole content view is passed so the listener can read the fields itself.
				mListener.onPositiveClick(mContent, mRequestCode);
				dismiss();
				break;
			default:
				// The negative button and any other button end up here.
				mListener.onNegativeClick(mRequestCode);
				break;
			}
		}
	}
	
	@Override
	@SuppressLint({ "NewApi", "NewApi" })
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState){
		Bundle extras = getArguments();
		if(extras != null){
			mTitle = extras.getInt("title");
			mFrom = extras.getIntArray("from");
			mTo = extras.getStringArray("to");
			mResLayout = extras.getInt("res_layout");
			mRequestCode = extras.getInt("request_code");
		}		
		// Saved state, when present, overrides the arguments.
		if(savedInstanceState != null){
			mTitle = savedInstanceState.getInt("title");
			mFrom = savedInstanceState.getIntArray("from");
			mTo = savedInstanceState.getStringArray("to");
			mResLayout = savedInstanceState.getInt("res_layout");
			mRequestCode = savedInstanceState.getInt("request_code");
		}		
		mContent = View.inflate(getActivity(), mResLayout, null);
		bindView();
		return new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
		.setTitle(mTitle)
		.setView(mContent)
		.setPositiveButton("OK", this)
		.setNegativeButton("CANCEL",
				this).create();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Window window = getDialog().getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		outState.putInt("title", mTitle);
		outState.putIntArray("from", mFrom);
		// Same length as mFrom. An entry stays null if its view lookup fails.
		String [] ar = new String[mFrom.length];
		int entry = 0;		
		for(int id:mFrom){
			try{
				TextView v =	(TextView) mContent.findViewById(id);
				ar[entry] = v.getText().toString();
			}catch(Exception e){
				GeoopApplication.getBugTraker().logAndSendError(e);
			}finally{
				entry++;
			}
		}
		outState.putInt("res_layout", mResLayout);
		outState.putStringArray("to", ar);	
		outState.putInt("request_code", mRequestCode);
		super.onSaveInstanceState(outState);
	}

	public  void setOnDismissListener(ITextEntryDialog listener) {
		mListener = listener;
	}

}
