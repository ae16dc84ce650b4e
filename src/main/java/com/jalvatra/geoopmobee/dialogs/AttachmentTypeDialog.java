/*
 * Shows a list dialog of five attachment sources, each row built from a name string and an icon,
 * and forwards every click to the listener set through setOnClickListener. The row data come from
 * a statically cached list shared by all instances. Position i in that list matches index i of
 * resTypesName and resTypesIcon, so the which value a listener receives for a row is that index.
 */
package com.jalvatra.geoopmobee.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockDialogFragment;
import com.jalvatra.geoopmobee.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AttachmentTypeDialog extends RoboSherlockDialogFragment implements DialogInterface.OnClickListener{

	public static final String ITEM_KEY = "key";
	public static final String ITEM_IMAGE = "image";

	/**
	 * Parallel arrays: entry i of each describes the same type, so both must keep the same length
	 * and order.
	 */
	public static final int[] resTypesName = { R.string.record_audio, R.string.camera, R.string.gallery, 
		R.string.signature, R.string.file_explorer };

	public static final int[] resTypesIcon = { R.drawable.ic_record_audio, R.drawable.ic_camera, R.drawable.ic_gallery, 
		R.drawable.ic_signature, R.drawable.ic_file_explorer };
	
	private static ArrayList<HashMap<String, Object>> attachmentTypes;

	private DialogInterface.OnClickListener listener;
	
	/**
	 * Builds the list on the first call only, using the Resources passed then; later calls return
	 * that same list and ignore their argument. Each map holds the label under ITEM_KEY and the
	 * drawable id under ITEM_IMAGE.
	 */
	public static ArrayList<HashMap<String, Object>> getAttachmentTypes(Resources resources){
		if(attachmentTypes == null){
			attachmentTypes = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < resTypesName.length; i++) {
				HashMap<String, Object> m = new HashMap<String, Object>();
				m.put(ITEM_KEY, resources.getString(resTypesName[i]));
				m.put(ITEM_IMAGE, resTypesIcon[i]);
				attachmentTypes.add(m);
			}
		}
		return attachmentTypes;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(listener != null)
			listener.onClick(dialog, which);
	}	
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		String[] from = { AttachmentTypeDialog.ITEM_KEY, AttachmentTypeDialog.ITEM_IMAGE };

		// Maps ITEM_KEY to the row's text view and ITEM_IMAGE to its icon, so from and to must
		// keep the same order.
		int[] to = { R.id.activity, R.id.icon };

		SimpleAdapter adapter = new SimpleAdapter(getActivity(), getAttachmentTypes(getResources()), R.layout.activities_adapter_row, from,
				to);
		
		return new AlertDialog.Builder(getActivity())
			.setIcon(R.drawable.icon_note_attachment)
			.setTitle("Select type")
			.setAdapter(adapter, this)
			.setNegativeButton(R.string.cancel, this)
			.create();
	}
	
	/**
	 * Receives the index of the chosen attachment type, or the cancel button.
	 * @param listener
	 */
	public void setOnClickListener(DialogInterface.OnClickListener listener){
		this.listener = listener;
	}
}
