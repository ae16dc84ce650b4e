/*
 * Captures a handwritten signature in a SignatureView and writes it as a quality-100 JPEG to the
 * file path given in the arguments. getResult reports RESULT_OK only while a signature bitmap is
 * held. When the view is not capturing, a rotate-the-phone prompt with a looping animation is
 * shown instead. The bitmap is kept across pause and resume and saved as JPEG bytes in instance
 * state, then decoded in onCreateView before onViewCreated decides which buttons to show. A
 * dismiss listener, if set, is told when the dialog goes away.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.Utils;
import com.solvolix.android.ui.SignatureView;

import java.io.File;
import java.io.FileOutputStream;

import roboguice.inject.InjectView;

@Instrumented
public class SignatureCaptureDialog extends RoboSherlockDialogFragment
 implements SignatureView.OnSignatureCaptured, View.OnClickListener  {

	@InjectView(R.id.signature)
	private SignatureView signature;
	@InjectView(R.id.clear)
	private View clear;
	@InjectView(R.id.done)
	private View done;
	@InjectView(R.id.message)
	private View rotateMessage;
	@InjectView(R.id.phone_container)
	private View phone;
	private Integer mOrientation;
	private DialogInterface.OnDismissListener onDismissListener;
	
	private static final String SIGNATURE = "signature";
	private static final String PATH = "path";
	private File signatureFile;

	/**
	 * Null means no signature is held, which drives getResult and the visibility of the done and
	 * clear buttons.
	 */
	private Bitmap mSignatureBitmap = null;

	/**
	 * Resets the drawing and hides both buttons. If the view is not capturing, it falls back to
	 * the rotate prompt and restarts the animation.
	 */
	private void clear() {
		signature.clear();
		mSignatureBitmap = null;
		done.setVisibility(View.INVISIBLE);
		clear.setVisibility(View.INVISIBLE);
		if(!signature.isCapturing()){
			rotateMessage.setVisibility(View.VISIBLE);
			phone.setVisibility(View.VISIBLE);
			signature.setVisibility(View.INVISIBLE);
			startPhoneAnimation();
		}
		
	}

	public static SignatureCaptureDialog newInstance(String path) {
		Bundle bundle = new Bundle();
		bundle.putString(PATH, path);
		SignatureCaptureDialog signatureCaptureDialog = new SignatureCaptureDialog();
		signatureCaptureDialog.setArguments(bundle);
		return signatureCaptureDialog;
	}
	
	/**
	 * Two animations chain each other: the end of fadeIn starts rotate and the end of rotate
	 * starts fadeIn, so they loop. They start only if the phone view is visible at call time.
	 */
	private void startPhoneAnimation(){
		if(phone.getVisibility() == View.VISIBLE){
			final Animation fadeIn = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fade_in);
			final Animation rotate = AnimationUtils.loadAnimation(getActivity(),
					R.anim.phone_animation);
			Animation.AnimationListener animationListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					phone.startAnimation(rotate);
				}
			};
			fadeIn.setAnimationListener(animationListener);

			animationListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					phone.startAnimation(fadeIn);
				}
			};

			rotate.setAnimationListener(animationListener);
			phone.startAnimation(fadeIn);
		}
	}
	

	public int getResult() {
		return mSignatureBitmap != null ? Activity.RESULT_OK
				: Activity.RESULT_CANCELED;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Dropping the bitmap makes getResult return RESULT_CANCELED after a cancel.
		mSignatureBitmap = null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.done:
			// Dismissing the dialog leads to onDismiss, which notifies the listener.
			getDialog().dismiss();
			break;
		case R.id.clear:
			clear();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			signatureFile = new File(arguments.getString(PATH));
		}

		// A path in the saved state overrides the one from the arguments.
		if (savedInstanceState != null) {
			signatureFile = new File(savedInstanceState.getString(PATH));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Decoded before inflation so onViewCreated already sees the bitmap and shows the
			// buttons.
			byte[] byteArray = savedInstanceState.getByteArray(SIGNATURE);
			if (byteArray != null && byteArray.length > 0) {
				mSignatureBitmap = BitmapFactoryInstrumentation.decodeByteArray(byteArray, 0,
						byteArray.length);
			}

		}
		
		View root = inflater.inflate(R.layout.note_signature_fragment,
				container, false);
		// The inflated layout's tag must be a String holding an integer, which is compared with
		// Configuration.ORIENTATION_PORTRAIT.
		mOrientation = Integer.valueOf((String) root.getTag());

		// Window features are requested here because they must be requested before the fragment's
		// view becomes the dialog content.
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
			getDialog().setTitle("Signature capture");
		}

		return root;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The listener receives the fragment's own dialog rather than the dialog parameter.
		if(onDismissListener != null)
			onDismissListener.onDismiss(getDialog());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Snapshot of the drawing, restored in onResume.
		mSignatureBitmap = signature.getSignatureBitmap();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mSignatureBitmap != null)
			signature.setSignatureBitmap(mSignatureBitmap);
		// Sets the left icon only in the non-portrait case, which is the only case where
		// onCreateView requested FEATURE_LEFT_ICON.
		if (mOrientation != Configuration.ORIENTATION_PORTRAIT) {
			getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.ic_signature);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The path is always saved. The signature bytes are saved only when a bitmap is held and
		// the view returns a non-empty JPEG.
		outState.putString(PATH, signatureFile.getAbsolutePath());
		if (signature != null && mSignatureBitmap != null) {
			byte[] signatureJPEG = signature.getSignatureJPEG(100);
			if (signatureJPEG != null && signatureJPEG.length > 0)
				outState.putByteArray(SIGNATURE, signatureJPEG);
		}
	}

	@Override
	public void onSignature(SignatureView view, Bitmap bitmap) {
		try {
			// The bitmap is kept even if writing the file fails. The file is overwritten on each
			// signature, and the stream is closed in the finally block even when the write throws.
			mSignatureBitmap = bitmap;
			FileOutputStream fileOutputStream = new FileOutputStream(
					signatureFile);
			try {
				byte[] image = view.getSignatureJPEG(100);
				fileOutputStream.write(image);
			} finally {
				fileOutputStream.close();
			}
			// The buttons appear only after a successful write. Any exception is logged and the
			// user is shown a retry message.
			done.setVisibility(View.VISIBLE);
			clear.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
			Utils.say("Sorry failed to capture the signature, please try again");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
		if (mSignatureBitmap != null) {
			done.setVisibility(View.VISIBLE);
			clear.setVisibility(View.VISIBLE);
		} else {
			clear.setVisibility(View.INVISIBLE);
			done.setVisibility(View.INVISIBLE);
		}
		// The capture listener is registered only while capturing; otherwise a held bitmap shows
		// the signature, and with no bitmap the rotate prompt is shown.
		if(signature.isCapturing()){
			signature.setOnSignatureListener(this);
		}else{
			if(mSignatureBitmap != null){
				rotateMessage.setVisibility(View.GONE);
				phone.setVisibility(View.GONE);
				signature.setVisibility(View.VISIBLE);
				phone.clearAnimation();
			}else{
				rotateMessage.setVisibility(View.VISIBLE);
				phone.setVisibility(View.VISIBLE);
				signature.setVisibility(View.INVISIBLE);
				startPhoneAnimation();
			}
		}
		clear.setOnClickListener(this);
		done.setOnClickListener(this);
		
		
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}
}
