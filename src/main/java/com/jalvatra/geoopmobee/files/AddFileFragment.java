/*
 * Manages the single attachment of a note taken from the host activity. It offers capture sources
 * (audio, camera, gallery, signature, document picker, barcode scan, barcode report), and once an
 * attachment exists it shows buttons to view, preview, save and share it. A source tap first goes
 * through a runtime permission request; showPermissionGranted then routes by clickedBtnId to a
 * dialog or an external activity. Results come back through onActivityResult or onDismiss, are
 * copied or resized into a local file, and updateNoteWithFile writes that path and extension onto
 * the Note. View, share and report actions let the user pick a handler app, download the
 * attachment through AttachmentManager, and launch that app in onDownloadFinished.
 * mCurrentSubActivity, mAttachmentFile and chosenItem carry state across these asynchronous steps,
 * and fillData redraws the view from the Note after each step.
 */
package com.jalvatra.geoopmobee.files;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.karumi.dexter.PermissionToken;
import com.jalvatra.geoopmobee.GeoopBroadcastReceiver;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.models.Client;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.service.notes.CreateModifyNoteLocalCommand;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.barcodereport.view.BarcodeReport;
import com.jalvatra.geoopmobee.barcodescanner.view.BarcodeActivity;
import com.jalvatra.geoopmobee.dialogs.AttachmentTypeDialog;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.RecordAudioDialog;
import com.jalvatra.geoopmobee.dialogs.SignatureCaptureDialog;
import com.jalvatra.geoopmobee.notes.INoteFragment;
import com.jalvatra.geoopmobee.preferences.Preferences;
import com.jalvatra.geoopmobee.utils.CursorUtils;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsListner;
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities;
import com.jalvatra.geoopmobee.utils.UILUtils;
import com.jalvatra.geoopmobee.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * The host activity must implement INoteFragment: onResume, viewFile and processBarcodeReport read
 * the note through mParent without a null check, and mParent is only set in onAttach when the
 * activity implements that interface.
 */
public class AddFileFragment extends RoboSherlockFragment implements
		DialogInterface.OnClickListener, View.OnClickListener,
		AttachmentManager.OnDownloadListener, DialogInterface.OnDismissListener,
		MenuItem.OnMenuItemClickListener, PermissionsListner.IPermissionsListner, CallbackFromMenuAdapter {
	/**
	 * Extra key under which the barcode report screen receives the note's job id, passed as a
	 * string.
	 */
	public static final String JOB_ID = "JobId";
	/**
	 * Default for the photo type preference. In resizeImage, type 0 writes the resized image as
	 * PNG and any other value writes it as JPEG.
	 */
	private static final String DEFAULT_IMAGE_TYPE = "0";
	/** android activity request for taking external photo */
	private static final int SUB_ACTIVITY_TAKE_PHOTO = 1;
	/**
	 * Request codes double as values of mCurrentSubActivity, which tells onDownloadFinished and
	 * onDismiss which flow is in progress.
	 */
	public static final int SUB_ACTIVITY_VIEW_FILE = 6;
	private static final int SUB_ACTIVITY_PREVIEW_FILE = 7;
	/**
	 * Used only as a mode. onDownloadFinished has no branch for it, so a finished save ends in the
	 * "File downloaded!" toast.
	 */
	private static final int SUB_ACTIVITY_SAVE_FILE = 8;
	public static final int SUB_ACTIVITY_SIGNATURE = 3;
	public static final int SUB_ACTIVITY_BARCODE_SCANNER = 9;
	private static final int SUB_ACTIVITY_BARCODE_REPORT = 10;

	/**
	 * Never passed to startActivityForResult. It marks a share in progress, so that
	 * onDownloadFinished builds the send intent for the app picked in sendFile.
	 */
	private static final int SUB_ACTIVITY_SEND_FILE = 5;

	private static final int SUB_ACTIVITY_FROM_GALLERY = 2;
	private static final int SUB_ACTIVITY_AUDIO = 0;
	private static final int SUB_ACTIVITY_PICK_FILE = 4;
	// button ids of the attachment type list
	private static final int SCAN_BARCODE = 5;
	/**
	 * Source ids 5 and 6 have the same values as SUB_ACTIVITY_SEND_FILE and
	 * SUB_ACTIVITY_VIEW_FILE. The download flows always set mCurrentSubActivity themselves before
	 * downloading, so the mode in place at that point is the one they set.
	 */
	private static final int OPEN_REPORT = 6;
	/**
	 * 48 × 1024 × 1024 = 50,331,648 bytes. Only processAudio and handlingIntentFile compare
	 * against it; camera, gallery and barcode images are not checked.
	 */
	private static final int MAXIMUM_ALLOWED_FILESIZE = 48 * 1024 * 1024;
	/**
	 * fillData upper-cases the note's file type and tests it as a substring of this list. For
	 * example, "pdf" becomes "PDF", which matches, so the preview button can appear.
	 */
	private static final String SUPPORTED_FORMATS = "DOC;DOCX;XLS;XLSX;PPT;PPTX;PDF;PAGES;AI;PSD;TIFF;DXF;SVG;EPS;PS;TTF;XPS;ZIP;RAR;";

	/**
	 * Built by sendFile or viewFile only to query matching apps. The same field is then completed,
	 * or replaced, in onDownloadFinished before it is launched, so these calls must not
	 * interleave.
	 */
	private Intent launchIntent;

	/**
	 * The index of each entry is the source id used throughout. Record audio is 0
	 * (SUB_ACTIVITY_AUDIO), camera 1, gallery 2, signature 3, file explorer 4, barcode scanner 5
	 * (SCAN_BARCODE) and barcode report 6 (OPEN_REPORT). itemClicked passes the position straight
	 * through, so reordering this array or resTypesIcon changes which flow a tile starts.
	 */
	public static int[] resTypesName = new int[] { R.string.record_audio,
			R.string.camera, R.string.gallery, R.string.signature,
			R.string.file_explorer, R.string.barcod_scanner, R.string.barcode_report };

	public static int[] resTypesIcon = new int[] { R.drawable.ic_record_audio,
			R.drawable.ic_camera, R.drawable.ic_gallery,
			R.drawable.ic_signature, R.drawable.ic_file_explorer, R.drawable.barcode_blue, R.drawable.barcode_report_blue };

	private INoteFragment mParent;
	private Note mNote;
	/**
	 * Maps lower-case extensions to MIME types. It returns null for unknown extensions, which
	 * viewFile partly covers with an image fallback.
	 */
	private final MimeTypeMap mime = MimeTypeMap.getSingleton();

    @InjectView(R.id.items_recycler_view) private RecyclerView recyclerViewItems;
    @InjectView(R.id.grid_view_attached_file) private GridView gridView;
    @InjectView(R.id.textViewRemove) private TextView textViewRemove;
	@InjectView(R.id.add_file_container) private LinearLayout addFileContainer;
	@InjectView(R.id.attachment) private View attachment;
	@InjectView(R.id.file_container) private View fileContainer;
	@InjectView(R.id.attachment_container) private View attachmentContainer;
	@InjectView(R.id.file) private TextView file;
	@InjectView(R.id.share_file_button) private TextView share;
	@InjectView(R.id.preview_file_button) private TextView preview;
	@InjectView(R.id.save_file_button) private TextView save;
	@InjectView(R.id.view_file_button) private TextView view;
    @InjectView(R.id.add_file_scroll) private HorizontalScrollView scrollView;
    private Client mClient;

    /**
     * Handler apps shown in the last chooser. chosenItem indexes into it, so it must not be
     * rebuilt between the pick and onDownloadFinished.
     */
    private ArrayList<ResolveInfo> activities;
    private Dialog mChooseAttachment;

    /**
     * Reloads the note from the parent and redraws whenever a broadcast matching the "/notes/.*"
     * pattern arrives. It is registered in onResume and unregistered in onPause.
     */
    private final GeoopBroadcastReceiver mReceiver = new GeoopBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mParent != null) {
                mNote = mParent.getNote();
                fillData();
            }
        }
    };

	/**
	 * Null until onCreateOptionsMenu runs, and set back to null after a removal.
	 * setEmailItemVisibility and fillData skip it while it is null.
	 */
	private MenuItem sendEmailItem;
	/**
	 * Local file of an attachment that is captured but not yet applied, or the file being
	 * captured. fillData copies its path into the note on every redraw. It survives recreation
	 * through the "attachment" key in the saved state.
	 */
	private File mAttachmentFile;

	/**
	 * -1 means no flow has started. It is saved as "sub_activity" and restored in
	 * onActivityCreated, so onDismiss still knows which dialog closed after the fragment is
	 * recreated.
	 */
	private int mCurrentSubActivity = -1;
	/**
	 * Position the user tapped in the last handler chooser. onDownloadFinished and
	 * handlingFileViewAfterDownload read activities at this index.
	 */
	private int chosenItem;
	private AttachmentTypeDialog addAttachment;

	private RecordAudioDialog recordDialog;
	private SignatureCaptureDialog signatureCaptureDialog;
	private AttachmentManager attachmentManager;
    /**
     * Source id of the last tapped tile. handleRequest switches on it when a permission grant
     * arrives.
     */
    private int clickedBtnId = -1;
	/**
	 * Each flag is cleared when its permission request starts and set on the first matching grant.
	 * Repeated grant callbacks for one request therefore open the dialog or activity only once.
	 */
	private boolean requestedAudio = false;
	private boolean requestedPhoto = false;
	private boolean requestedGallery = false;
	private boolean requestedSignature = false;
	private boolean requestedFiles = false;
	private boolean requestedBarcode = false;
	private boolean requestedReport = false;

	/**
	 * Chooser rows showing each resolved app's icon and label, bound through a ViewHolder kept in
	 * the row's tag.
	 */
	public static class ActivitiesAdapter extends ArrayAdapter<ResolveInfo> {
		private final int resId;
		private final LayoutInflater inflater;
		private final PackageManager pm;

		public ActivitiesAdapter(Context context, int resId, List<ResolveInfo> items) {
			super(context, resId, items);
			this.inflater = LayoutInflater.from(context);
			this.resId    = resId;
			this.pm		  = context.getPackageManager();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated and given its holder only once; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(resId, parent, false);
				ViewHolder.attach(convertView);
			}

			((ViewHolder) convertView.getTag()).bindView(getItem(position), pm);
			return convertView;
		}

		public static class ViewHolder {
			private TextView activity;
			private ImageView icon;

			private ViewHolder() {}

			private static void attach(View convertView) {
				ViewHolder holder = new ViewHolder();
				holder.activity = (TextView) convertView.findViewById(R.id.activity);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			}
			
			private void bindView(ResolveInfo item, PackageManager pm) {
				// The icon and label are loaded from the PackageManager on every bind.
				icon.setImageDrawable(item.loadIcon(pm));
				activity.setText(item.loadLabel(pm));
			}
		}

	}

    /**
     * Clears the source's requested flag, then asks for the permissions that source needs, with
     * this fragment as the listener. A grant reaches showPermissionGranted and then handleRequest.
     * The gallery source goes through askForACM instead of askForPermissions. Unknown ids do
     * nothing.
     */
    private void askForPermissionForButtonId(int id) {
		Boolean isPhotoPermission = false;
        switch (id){
			case SUB_ACTIVITY_AUDIO:
				requestedAudio = false;
				PermissionsUtilities.askForPermissions(getActivity(), this, PermissionsUtilities.audioPermission());
				break;
			case SUB_ACTIVITY_TAKE_PHOTO:
				requestedPhoto = false;
				PermissionsUtilities.askForPermissions(getActivity(), this, PermissionsUtilities.cameraPermission(isPhotoPermission));
				break;
			case SUB_ACTIVITY_FROM_GALLERY:
				requestedGallery = false;
				PermissionsUtilities.askForACM(this);
				break;
			case SUB_ACTIVITY_SIGNATURE:
				requestedSignature = false;
				PermissionsUtilities.askForPermissions(getActivity(), this, PermissionsUtilities.permissions());
				break;
			case SUB_ACTIVITY_PICK_FILE:
				requestedFiles = false;
				PermissionsUtilities.askForPermissions(getActivity(), this, PermissionsUtilities.permissions());
				break;
			case SCAN_BARCODE:
				requestedBarcode = false;
				PermissionsUtilities.askForPermissions(getActivity(), this, PermissionsUtilities.cameraPermission(isPhotoPermission));
				break;
			case OPEN_REPORT:
				requestedReport = false;
				PermissionsUtilities.askForPermissions(getActivity(), this, PermissionsUtilities.permissions());
				break;
			default:
				break;
		}
	}

	/**
	 * Returns true only when an active network exists and reports itself connected. A missing
	 * network info counts as offline.
	 */
	private boolean chechNetworking() {
		ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
			return true;
		else
			return false;
	}

	/**
	 * Target tile width for the attachment source grid, converted to pixels for each screen.
	 */
	private static final int sColumnWidth = 90; // Width of each item in DP

	/**
	 * Converts the items size from DP to Pixels
	 * */
	private float convertDPToPixels(int dp)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: 90 dp at density 2.0 gives 180 px.
		return (dp * metrics.density);
	}

	/**
	 * Calculate how many items you could fit in the screen
	 * */
	private int calculateSize() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		float screenWidth = (float) displayMetrics.widthPixels;

		float columnWidth = convertDPToPixels(sColumnWidth);

		// Screen width divided by tile width, rounded down. Example: 1080 px wide at density 3.0
		// gives 1080 / 270 = 4 columns; 1000 px gives 3.7, which becomes 3.
		int nrColumns = (int) Math.floor(screenWidth / columnWidth);
		return nrColumns;
	}
    private void setUpAddFiles() {
        int numberOfColumns = calculateSize();
        // The span count comes from calculateSize, so the number of tiles per row follows the
        // physical screen width.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberOfColumns, RecyclerView.VERTICAL, false);
        recyclerViewItems.setLayoutManager(layoutManager);
		recyclerViewItems.setHasFixedSize(true);
		// With nested scrolling off, the surrounding layout handles scrolling instead of the grid.
		recyclerViewItems.setNestedScrollingEnabled(false);
		// The adapter gets this fragment as its CallbackFromMenuAdapter, together with the name
		// and icon arrays whose indexes are the source ids.
		MenuRecyclerViewAdapter mAdapter = new MenuRecyclerViewAdapter(resTypesName, resTypesIcon, getActivity(), this);
        recyclerViewItems.setAdapter(mAdapter);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// After recreation the FragmentManager restores the open dialog, but the listener set on
		// it is not kept. The dialog found under the tag "dialog" is reattached here, so that
		// clicks and dismissals still reach this fragment.
		if (savedInstanceState != null) {
			final Fragment prev = getFragmentManager().findFragmentByTag(
					"dialog");
			if (prev != null && prev instanceof AttachmentTypeDialog) {
				addAttachment = (AttachmentTypeDialog) prev;
				addAttachment.setOnClickListener(this);
			}

			if (prev != null && prev instanceof RecordAudioDialog) {
				recordDialog = (RecordAudioDialog) prev;
				recordDialog.setOnDismisslListener(this);
			}

			if (prev != null && prev instanceof SignatureCaptureDialog) {
				signatureCaptureDialog = (SignatureCaptureDialog) prev;
				signatureCaptureDialog.setOnDismissListener(this);
			}
			// The mode must come back with the dialog, because onDismiss chooses between audio and
			// signature handling by this value.
			mCurrentSubActivity = savedInstanceState.getInt("sub_activity");
		}
	}

	private void setEmailItemVisibility() {
		if(sendEmailItem == null || mNote == null )
			return;
		// The email item shows only for a note with sync status 0 whose file type is exactly
		// "pdf", matched case-sensitively.
		boolean isSynced = mNote.getSynchStatus() == 0;
		sendEmailItem.setVisible(isSynced && "pdf".equals(mNote.getFileType()));
		sendEmailItem.setOnMenuItemClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Ln.d("onActivityResult --> requestCode(%d) - resultCode(%d)",
				requestCode, resultCode);

		switch (resultCode) {
			// Each request code is handed to its processor. Processors that check size throw
			// AttachmentTooLargeException, which is turned into an alert here.
			case Activity.RESULT_OK:{
				try {
					switch (requestCode) {
						case SUB_ACTIVITY_AUDIO:
							processAudio(data);
							break;
						case SUB_ACTIVITY_TAKE_PHOTO:
							processPhoto(data);
							break;
						case SUB_ACTIVITY_FROM_GALLERY:
							processGallery(data);
							break;
						case SUB_ACTIVITY_SIGNATURE:
							processSignature(data);
							break;
						case SUB_ACTIVITY_PICK_FILE:
							processFile(data);
							break;
						case SUB_ACTIVITY_BARCODE_SCANNER:
							processBarcode(data);
							break;
						case SUB_ACTIVITY_BARCODE_REPORT:
							processBarcodeReport(data);
							break;

					}
				} catch (AttachmentTooLargeException e) {
					Utils.alert(getActivity(), "Attachment too large. Maximum size is 48MB", null);
				}
				break;
			}
			case Activity.RESULT_CANCELED: {
				// A cancelled capture drops the pending file, so fillData does not attach the
				// placeholder created before the capture started.
				mAttachmentFile = null;
				break;
			}

		}

		// The view is redrawn for every result code, including cancelled and unknown ones.
		fillData();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The report activity returns the media name under "media_barcode". The note becomes a PDF
	 * attachment, and viewFile runs in report mode, so after the download the file opens and the
	 * host activity closes.
	 */
	private void processBarcodeReport(Intent data){
		String mediaName = data.getStringExtra("media_barcode");

				if(mNote == null)
					mNote = mParent.getNote();
				mNote.setMedia(mediaName);
				mNote.setFileType("pdf");
				viewFile(SUB_ACTIVITY_BARCODE_REPORT);
	}

	private void processBarcode(Intent data) {
		// These extra keys must match the ones the barcode activity writes, spelling included.
		String barcodString  = data.getStringExtra("barcdoe_string");
		String description = data.getStringExtra("description_string");
		byte[] byteArray =  data.getByteArrayExtra("bitmap");
		String filename = "photo_" + new Date().getTime() + ".jpg";
		// The scanned image bytes are written to a new timestamped file. An IOException is only
		// printed, and resizing still goes ahead on whatever was written.
		mAttachmentFile = attachmentManager.createFileInExternalDir(filename);
		// create file
        try (FileOutputStream out = new FileOutputStream(mAttachmentFile.getAbsoluteFile())) {
			out.write(byteArray);
        } catch (IOException e) {
            e.printStackTrace();
        }

		// resizeImage replaces mAttachmentFile with a resized copy and applies it to the note once
		// that copy is loaded. The barcode text and description below are set on the note right
		// away.
		resizeImage(mAttachmentFile.getAbsolutePath());

		mNote.setBarcode(barcodString);
		mNote.setDescription(description);
    }

	private void processFile(Intent data) throws AttachmentTooLargeException {
		try {
			// A persistable grant keeps read access to the picked document across restarts. The
			// file is then copied locally, size-checked and applied.
			getContext().getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
			String absolutePath = handlingIntentFile(data.getData()).getAbsolutePath();
			updateNoteWithFile(absolutePath, true);
		} catch (IOException e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}
	}

	private void processPhoto(Intent data) {
		// The camera has already written the photo into mAttachmentFile through the EXTRA_OUTPUT
		// URI. The path must still be set here, which is why mAttachmentFile is restored from the
		// saved state.
		final String filePath = mAttachmentFile.getAbsolutePath();
		String fileName = mAttachmentFile.getName();
		try {
			// Adds a copy of the photo to the device's media store so it also appears in the
			// gallery. A failure only prints the stack trace.
			MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), filePath,
					fileName, fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		resizeImage(filePath);
	}

	private void processGallery(Intent data) {
		Uri photoUri = data.getData();
		try {
			// Copies the picked image into app storage and resizes it. IO failures are reported to
			// the bug tracker and leave the note unchanged.
			handlingIntent(photoUri);
		} catch (IOException e) {
			GeoopApplication.getBugTraker().logAndSendError(e);
		}
	}

	private void processSignature(Intent data) {
		// Called from onDismiss with null data. The signature is only applied when the dialog
		// reported RESULT_OK; otherwise the placeholder file is dropped.
		if (signatureCaptureDialog == null || signatureCaptureDialog.getResult() != Activity.RESULT_OK) {
			mAttachmentFile = null;
			return;
		}

		updateNoteWithFile(mAttachmentFile.getAbsolutePath(), true);
	}

	private void processAudio(Intent data) throws AttachmentTooLargeException {
		if (recordDialog == null || recordDialog.getResult() != Activity.RESULT_OK) {
			mAttachmentFile = null;
			return;
		}

		// A missing file skips the size check and is applied anyway. Only an existing file over
		// 50,331,648 bytes raises the exception.
		if (mAttachmentFile.isFile() && mAttachmentFile.length() > MAXIMUM_ALLOWED_FILESIZE)
			throw new AttachmentTooLargeException();

		updateNoteWithFile(mAttachmentFile.getAbsolutePath(), true);
	}

	private void resizeImage(String filePath){
		if(filePath != null){
			// Both preferences are stored as strings and parsed to integers. Quality defaults to
			// "900" and type to "0", and the quality is passed straight to the bitmap loader.
			String QUALITY = Preferences.getString(getString(R.string.key_photo_quality), GeoopApplication.instance(), DEFAULT_IMAGE_QUALITY);
			String TYPE = Preferences.getString(getString(R.string.key_photo_type), GeoopApplication.instance(), DEFAULT_IMAGE_TYPE);
			int photo_quality = Integer.valueOf(QUALITY);
			int photo_type = Integer.valueOf(TYPE);
			int orientation = 0;
			try {
				ExifInterface ei = new ExifInterface(filePath);
				String orientationString = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
				// A missing EXIF orientation tag makes Integer.valueOf throw. The error is logged
				// and orientation stays 0.
				orientation = Integer.valueOf(orientationString);
			} catch (Exception e) {
				GeoopApplication.getBugTraker().logAndSendError(e);
			}

			final int mPhotoType = photo_type;
			// Loading is asynchronous. The callback below writes a new timestamped file and then
			// updates the note, so the result appears only when the load completes.
			Utils.getBitmapFromURL("file://" + filePath, photo_quality, orientation, new Utils.OnImageLoadedListener() {

				@Override
				public void onImageLoaded(Bitmap bm) {
					try {
						// Type 0 writes PNG at quality 100; any other type writes JPEG at quality
						// 100. Either way mAttachmentFile now points at the new copy, not at the
						// source file.
						if(mPhotoType == 0){
							AttachmentManager sAttachmentManager = AttachmentManager.getInstance(GeoopApplication.instance());
							// create file
							mAttachmentFile = sAttachmentManager.createFileInExternalDir(new Date().getTime() + ".png");
							FileOutputStream fos = new FileOutputStream(mAttachmentFile);
							bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.close();
						}else{
							AttachmentManager sAttachmentManager = AttachmentManager.getInstance(GeoopApplication.instance());
							// create file
							mAttachmentFile = sAttachmentManager.createFileInExternalDir(new Date().getTime() + ".jpeg");
							FileOutputStream fos = new FileOutputStream(mAttachmentFile);
							bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.close();
						}
						// If the fragment is no longer attached, the note is not touched here;
						// mAttachmentFile still names the new file, so a later fillData on this
						// instance applies it.
						if (!isAdded())
							return;
						updateNoteWithFile(mAttachmentFile.getAbsolutePath(), true);
					}
					catch (Exception e) {
						// Any failure while writing drops the pending file, so the note is not
						// pointed at a partial image.
						mAttachmentFile = null;
					}
				}
			});
		}
	}

	/**
	 * Stores the path as media, prefixed with "file:/", and stores the lower-cased text after the
	 * last dot as the file type. For example, "/x/photo.JPG" gives type "jpg"; a path with no dot
	 * gives the whole path, lower-cased, as the type. Does nothing when no note is loaded.
	 * fillData passes false to avoid calling itself again.
	 */
	private void updateNoteWithFile(String filePath, boolean fillData){
		if(mNote != null){
			String photoPath = "file:/" + filePath;
			mNote.setMedia(photoPath);
			// Evicts any cached image under the new media key, so the image loader does not show
			// an older file stored at the same path.
			UILUtils.removeFromMemoryAndDiskCache(mNote.getMedia());
			String fileExtension = filePath.substring( filePath.lastIndexOf(".")+1, filePath.length()).toLowerCase();
			mNote.setFileType(fileExtension);
			if (fillData)
				fillData();
		}
	}


	/**
	 * A checked throwable with a private constructor, so only this fragment raises it.
	 */
	public class AttachmentTooLargeException extends Throwable {
		private AttachmentTooLargeException() {}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof INoteFragment) {
			mParent = (INoteFragment) activity;
		}
		// Needed so onCreateOptionsMenu is called and the email item gets created.
		setHasOptionsMenu(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// A view with id add_file_action carries its source id as an Integer tag. The id
			// becomes both the mode and the button id before permissions are requested.
			case R.id.add_file_action:{
				final int onClickId =  (int) v.getTag();
				this.mCurrentSubActivity = onClickId;
				this.clickedBtnId = onClickId;
				this.askForPermissionForButtonId(onClickId);
				break;}
			case R.id.textViewRemove: {
				// The same control removes an existing attachment or, when there is none, opens
				// the source picker.
				if (mNote.hasAttachment()) {
					removeFile();
					if (sendEmailItem != null)
						sendEmailItem.setVisible(false);
					// Clearing the reference keeps fillData and setEmailItemVisibility from
					// showing the item again until the menu is rebuilt.
					sendEmailItem = null;
				}
				else addFile();
				break;
			}
			case R.id.preview_file_button:{
				// Each file button asks for the general permissions with its own listener and runs
				// its action only on grant. A denial does nothing.
				PermissionsUtilities.askForPermissions(getActivity(), new PermissionsListner.IPermissionsListner() {
					@Override
					public void showPermissionGranted(String permissionName) {
						previewFile();
					}

					@Override
					public void showPermissionDenied(String permissionName, boolean isPermanentlyDenied) {

					}

					@Override
					public void showPermissionRationale(PermissionToken token) {
						PermissionsUtilities.showRationalPermissionAlert(getActivity(), token);
					}
				}, PermissionsUtilities.permissions());
				break;
			}
			case R.id.save_file_button:{
				PermissionsUtilities.askForPermissions(getActivity(), new PermissionsListner.IPermissionsListner() {
					@Override
					public void showPermissionGranted(String permissionName) {
						// Save mode is set before the download starts, so onDownloadFinished only
						// shows the downloaded toast.
						mCurrentSubActivity = SUB_ACTIVITY_SAVE_FILE;
						attachmentManager.downloadAttachment(mNote.getMedia(), mNote.getAttachmentName(),
								getActivity(), true, AddFileFragment.this);
					}

					@Override
					public void showPermissionDenied(String permissionName, boolean isPermanentlyDenied) {

					}

					@Override
					public void showPermissionRationale(PermissionToken token) {
						PermissionsUtilities.showRationalPermissionAlert(getActivity(), token);
					}
				}, PermissionsUtilities.permissions());
				break;
			}
			case R.id.share_file_button:{
				PermissionsUtilities.askForPermissions(getActivity(), new PermissionsListner.IPermissionsListner() {
					@Override
					public void showPermissionGranted(String permissionName) {
						// The attachment is checked again at grant time, since the note may have
						// changed while the prompt was open.
						if (mNote.hasAttachment())
							sendFile();
					}

					@Override
					public void showPermissionDenied(String permissionName, boolean isPermanentlyDenied) {

					}

					@Override
					public void showPermissionRationale(PermissionToken token) {
						PermissionsUtilities.showRationalPermissionAlert(getActivity(), token);
					}
				}, PermissionsUtilities.permissions());
				break;}
			case R.id.view_file_button:{
				PermissionsUtilities.askForPermissions(getActivity(), new PermissionsListner.IPermissionsListner() {
					@Override
					public void showPermissionGranted(String permissionName) {
						viewFile(SUB_ACTIVITY_VIEW_FILE);
					}

					@Override
					public void showPermissionDenied(String permissionName, boolean isPermanentlyDenied) {

					}

					@Override
					public void showPermissionRationale(PermissionToken token) {
						PermissionsUtilities.showRationalPermissionAlert(getActivity(), token);
					}
				}, PermissionsUtilities.permissions());
				break;
			}

		}
	}

	private void previewFile() {
		// The web viewer gets the media string both as the "url" extra and as data, typed by the
		// MIME type of the note's extension.
		Intent intent = new Intent(getActivity(), FileWebViewerActivity.class);
		mCurrentSubActivity = SUB_ACTIVITY_PREVIEW_FILE;
		intent.putExtra("url", mNote.getMedia());
		intent.setDataAndType(Uri.parse(mNote.getMedia()), mime.getMimeTypeFromExtension(mNote.getFileType()));
		startActivityForResult(intent, SUB_ACTIVITY_PREVIEW_FILE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		// AttachmentManager must exist before the first fillData, which asks it whether the
		// attachment is already stored locally.
		this.attachmentManager = AttachmentManager.getInstance(GeoopApplication.instance());


	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The item is added in code and given this fragment as its click listener by
		// setEmailItemVisibility, which also decides whether it is visible.
		sendEmailItem = menu.add(Menu.NONE, R.id.send_note, Menu.NONE, R.string.email);
		sendEmailItem.setIcon(R.drawable.ic_action_email_add_light);
		sendEmailItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		setEmailItemVisibility();

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Collects apps for the chooser in two passes: those handling ACTION_SENDTO on the note's
	 * content URI, then those handling ACTION_SEND for the note's file type. A pick stores its
	 * index, switches to share mode and downloads the attachment; onDownloadFinished then builds
	 * the real send intent.
	 */
	private void sendFile() {
		PackageManager pm = getActivity().getPackageManager();
		activities = new ArrayList<ResolveInfo>();
		launchIntent = new Intent(Intent.ACTION_SENDTO);
		Uri uri = DefaultContract.Note.buildNoteIdUri(mNote.getId());
		launchIntent.setData(uri);

		activities.addAll(pm.queryIntentActivities(launchIntent,
				PackageManager.MATCH_DEFAULT_ONLY));

		launchIntent = new Intent(Intent.ACTION_SEND);
		String fileExtentionType = mNote.getFileType().toLowerCase();
		// This file is never created. It only gives the query a stream URI with the note's
		// extension, next to the MIME type.
		File fake = new File(
				Environment.getExternalStorageDirectory().getPath() + "/dummy."
						+ fileExtentionType);
		String customMimeType = mime.getMimeTypeFromExtension(fileExtentionType);
		launchIntent.setType(customMimeType);
		launchIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fake));
		launchIntent.addCategory(Intent.CATEGORY_DEFAULT);

		for (android.content.pm.ResolveInfo r : pm
				.queryIntentActivities(launchIntent,
						PackageManager.MATCH_DEFAULT_ONLY)) {
			// Activities whose class name contains "SendFileFragmentActivity" are left out of the
			// ACTION_SEND results.
			if (!r.activityInfo.name.contains("SendFileFragmentActivity")) {
				activities.add(r);
			}

		}

		ActivitiesAdapter adapter = new ActivitiesAdapter(getActivity(),
				R.layout.activities_adapter_row, activities);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Send file with:");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog lists activities in order, so which is a valid index into activities.
				chosenItem = which;
				mCurrentSubActivity = AddFileFragment.SUB_ACTIVITY_SEND_FILE;

				AttachmentManager sAttachmentManager = AttachmentManager
						.getInstance(getActivity().getApplicationContext());
				sAttachmentManager.downloadAttachment(mNote.getMedia(),
						mNote.getAttachmentName(), getActivity(), true, AddFileFragment.this);
				dialog.dismiss();
			}
		}

		);
		mChooseAttachment = builder.create();
		mChooseAttachment.show();

	}

	/**
	 * Refreshes mNote from the parent, lists apps that can view a file with the note's extension,
	 * and downloads the attachment once one is picked. returnType becomes the mode that
	 * onDownloadFinished acts on: SUB_ACTIVITY_VIEW_FILE just opens the file, while
	 * SUB_ACTIVITY_BARCODE_REPORT also closes the host activity.
	 */
	public void viewFile(final int returnType) {
		final Note note = mParent.getNote();
		mNote = note;
		final String fileExtension = note.getFileType().toLowerCase();
		// A placeholder file URI carrying only the extension, used to find matching viewers before
		// the real file exists.
		Uri data = Uri.parse("file:///dummy." + fileExtension);
		String customMimeType = mime.getMimeTypeFromExtension(fileExtension);
		if (customMimeType == null) {
			if (Utils.isExtensionAnImage(fileExtension))
				customMimeType = "image/*";
		}
		launchIntent = new Intent(Intent.ACTION_VIEW);
		launchIntent.setDataAndType(data, customMimeType);
		launchIntent.addCategory(Intent.CATEGORY_DEFAULT);

		PackageManager pm = getActivity().getPackageManager();
		activities = new ArrayList<ResolveInfo>();

		activities.addAll(pm.queryIntentActivities(launchIntent,
				PackageManager.MATCH_DEFAULT_ONLY));

		ActivitiesAdapter adapter = new ActivitiesAdapter(getActivity(),
				R.layout.activities_adapter_row, activities);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Open with:");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				chosenItem = which;
				mCurrentSubActivity = returnType;

				AttachmentManager sAttachmentManager = AttachmentManager
						.getInstance(getActivity().getApplicationContext());
				sAttachmentManager.downloadAttachment(note.getMedia(),
						note.getAttachmentName(), getActivity(), true, AddFileFragment.this);
				dialog.dismiss();
			}
		}

		);
		// In report mode, cancelling the chooser still completes the report flow and closes the
		// host activity.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (returnType == SUB_ACTIVITY_BARCODE_REPORT)
					handleParentActivityAfterBarcodeReport();
			}
		});

		 mChooseAttachment = builder.create();
		mChooseAttachment.show();

	}

	private void handleParentActivityAfterBarcodeReport() {
			// Sets sync status 6 on the note, dispatches CreateModifyNoteLocalCommand with
			// argument 2, and finishes the host activity. Both the report download and the
			// cancelled report chooser end here.
			mNote.setSynchStatus(6);
			new CreateModifyNoteLocalCommand(mNote, 2).dispatchAction();
			getActivity().finish();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The pending file is restored only when this instance has none yet, so a file set in this
		// instance is not replaced by the saved one.
		if (savedInstanceState  != null && mAttachmentFile == null) {
			String filePath = savedInstanceState.getString("attachment");
			if (filePath != null) {
				mAttachmentFile = new File(filePath);
			}
		}

		return  inflater.inflate(R.layout.add_file_fragment, container, false);
	}

	/**
	 * The recording and signature dialogs report through dismiss, and mCurrentSubActivity tells
	 * which one closed. AttachmentTooLargeException is caught on this path; the recording is
	 * dropped and an alert is shown.
	 */
	@Override
	public void onDismiss(DialogInterface arg0) {
		switch (mCurrentSubActivity) {
			case SUB_ACTIVITY_AUDIO:
				try {
					// processAudio does not read its Intent, so null is passed on this path.
					processAudio(null);
				} catch (AttachmentTooLargeException e) {
					mAttachmentFile = null;
					Utils.alert(getActivity(), "Attachment too large. Maximum size is 48MB", null);
				}
				break;
			case SUB_ACTIVITY_SIGNATURE:
				processSignature(null);
				break;
		}

	}

	@Override
	public void onDownloadError(int error) {
		// Codes 0 to 2 map to the messages below; any other code shows the dialog with an empty
		// message.
		String message = "";

		switch (error) {
			case 0:
				message = "Network communication issues: make sure you have a valid internet connection";
				break;

			case 1:
				message = "Server error: there is no such file";
				break;

			case 2:
				message = "Please mount SDcard before downloading attachment";
				break;
		}

		// The result can arrive after the fragment has left its activity. The alert is only shown
		// while it is attached.
		if (isAdded()) {
			new AlertDialog.Builder(getActivity())
					.setTitle("Download Attachment Failed")
					.setMessage(message)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}

	@Override
	public void onDownloadFinished(Uri file, File fileMedia) {
		if(isAdded()){
			// The mode set when the download started decides the action: view, share, report, or,
			// for save and any other value, a toast.
			if (mCurrentSubActivity == SUB_ACTIVITY_VIEW_FILE ) {
				handlingFileViewAfterDownload(file, fileMedia);
				startActivity(launchIntent);
			} else if (mCurrentSubActivity == SUB_ACTIVITY_SEND_FILE) {
				try {
					// chosenItem and activities come from the chooser in sendFile. The send intent
					// is rebuilt from scratch and aimed directly at the chosen activity.
					ResolveInfo ri = activities.get(chosenItem);

					android.content.pm.ActivityInfo activity = ri.activityInfo;
					launchIntent = new Intent(Intent.ACTION_SEND);
					launchIntent.putExtra("note_id", mNote.getId());
					launchIntent.putExtra("job_id", mNote.getJob());
					launchIntent.setClassName(activity.packageName,
							activity.name);
					launchIntent.setType(mime.getMimeTypeFromExtension(mNote
							.getFileType()));
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_GRANT_READ_URI_PERMISSION);
					if(mClient != null && mClient.getEmailAddress() != null){
						// When a client with an email address was set through setClient, it
						// prefills the recipient field.
						launchIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mClient.getEmailAddress() });
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						 fileMedia = new File(fileMedia.getPath());
						 file = FileProvider.getUriForFile(getContext(), getActivity().getApplicationContext().getPackageName() + ".provider", fileMedia);
						launchIntent.putExtra(Intent.EXTRA_STREAM, file);
					} else {
						launchIntent.putExtra(Intent.EXTRA_STREAM, file);
					}
					startActivity(launchIntent);
				}
				catch (Exception e) {
					Ln.e(e);
				}
			}else if (mCurrentSubActivity == SUB_ACTIVITY_BARCODE_REPORT) {
				handlingFileViewAfterDownload(file, fileMedia);
				startActivity(launchIntent);
				// The viewer is started before the host activity finishes, so the report stays
				// open in the other app.
				handleParentActivityAfterBarcodeReport();
			} else {
				Toast.makeText(GeoopApplication.instance(), "File downloaded!", Toast.LENGTH_SHORT).show();
			}
			// Redraws after every finished download, for example so that the save button
			// disappears once the file is stored locally.
			fillData();
		}
	}

	@Override
	public void onDownloadStarted(Uri file, int totalSize) {
	}

	/**
	 * Completes the launch intent built in viewFile. It aims the intent at the picked activity,
	 * grants read access, and sets the data to the downloaded file, typed by the note's extension.
	 * On Android N and above it uses a FileProvider content URI instead of the file URI passed in.
	 */
	private void handlingFileViewAfterDownload(Uri file, File fileMedia){
		ResolveInfo ri = activities.get(chosenItem);
		android.content.pm.ActivityInfo activity = ri.activityInfo;
		launchIntent.setClassName(activity.packageName, activity.name);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_GRANT_READ_URI_PERMISSION);

		String fileExtentionType = mNote.getFileType().toLowerCase();
		String customMimeType = mime.getMimeTypeFromExtension(fileExtentionType);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			fileMedia = new File(fileMedia.getPath());
			Uri uri = FileProvider.getUriForFile(getContext(), getActivity().getApplicationContext().getPackageName() + ".provider", fileMedia);
			launchIntent.setDataAndType(uri, customMimeType);
		} else {
			launchIntent.setDataAndType(file, customMimeType);
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Called for a pick in AttachmentTypeDialog. which is used directly as the source id, as
		// in itemClicked.
		addAttachment.dismiss();
		this.mCurrentSubActivity = which;
		this.clickedBtnId = which;
		this.askForPermissionForButtonId(which);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The item is matched by its title text, so it must keep the R.string.email title given in
		// onCreateOptionsMenu.
		if (item.getTitle().equals(getString(R.string.email))) {
			sendFile();

			return true;
		} else
			return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.send_note) {
			try {
				// Sends the whole note, not just its file, through whatever handles ACTION_SENDTO
				// on the note's content URI. Failures such as no matching activity are reported to
				// the bug tracker.
				launchIntent = new Intent(Intent.ACTION_SENDTO);
				Uri uri = DefaultContract.Note.buildNoteIdUri(mNote.getId());
				launchIntent.setData(uri);
				launchIntent.putExtra("note_id", mNote.getId());
				startActivity(launchIntent);
			} catch (Exception e) {
				GeoopApplication.getBugTraker().logAndSendError(e);
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no broadcast triggers fillData while paused.
		mReceiver.unregister(getActivity());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// For request code 99 the general permissions are requested again, with this fragment as
		// listener. On Android 13 and above this happens when every permission in the result is in
		// permissionList; on older versions, when the first permission is ACCESS_MEDIA_LOCATION.
		if(requestCode == 99){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if(PermissionsUtilities.permissionList().containsAll(Arrays.asList(permissions))){
					PermissionsUtilities.askForPermissions(getActivity(), this, PermissionsUtilities.permissions());
				}
			} else {
				if(permissions.length > 0 && permissions[0].equals(Manifest.permission.ACCESS_MEDIA_LOCATION)){
					PermissionsUtilities.askForPermissions(getActivity(), this, PermissionsUtilities.permissions());
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The note is reloaded on every resume, so the view reflects changes made while another
		// screen was on top.
		mNote = mParent.getNote();
		fillData();
		GeoopBroadcastReceiver.register(getActivity(), "/notes/.*", mReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (mAttachmentFile != null) {
			// The pending file path and the mode are kept, so a capture that outlives this
			// process, such as the camera, can still be applied.
			outState.putString("attachment", mAttachmentFile.getAbsolutePath());
		}
		outState.putInt("sub_activity", mCurrentSubActivity);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Injected views are only available from here on, so click listeners and the source grid
		// are set up now.
		textViewRemove.setOnClickListener(this);
		save.setOnClickListener(this);
		preview.setOnClickListener(this);
		this.view.setOnClickListener(this);
		share.setOnClickListener(this);
		this.setUpAddFiles();
	}

	private void addFile() {
		// A fresh dialog is created each time, with this fragment as its click listener.
		// onActivityCreated reattaches that listener after recreation.
		addAttachment = new AttachmentTypeDialog();
		addAttachment.setOnClickListener(this);


		DialogUtils.hideAndShow(getFragmentManager(), addAttachment);
	}

	/**
	 * The client is only used to prefill the recipient address when sharing.
	 */
	public void setClient(Client currentClient) {
		this.mClient = currentClient;
	}

	@Override
	public void showPermissionDenied(String s, boolean b) {

	}

	@Override
	public void showPermissionGranted(String permissionName) {
        handleRequest(permissionName);
	}

	/**
	 * Runs the action for clickedBtnId only when the granted permission is in permissionList, and
	 * for audio, camera and barcode only when the specific runtime permission is also held. Each
	 * source acts once per request, guarded by its flag. Every source except the barcode report
	 * sets sync status 1 on the note before capture; fillData reads that status as a dirty file.
	 */
	private void handleRequest(String permissionName){
        switch (clickedBtnId){
			case SUB_ACTIVITY_AUDIO:
				if(ContextCompat.checkSelfPermission(requireActivity(), PermissionsUtilities.audioPermission()[0])
						== PackageManager.PERMISSION_GRANTED
						&& PermissionsUtilities.permissionList().contains(permissionName)){
					if (requestedAudio)
						return;
					requestedAudio= true;
					mNote.setSynchStatus(1);
					// The recording always requests the same name, "recording.m4a". A null result
					// means external storage could not supply a file, and no dialog is opened.
					mAttachmentFile = attachmentManager.createFileInExternalDir("recording.m4a");
					if (mAttachmentFile == null) {
						Utils.say(R.string.error_cannot_create_file_in_external_directory);
						return;
					}
					// The dialog records into the given path. onDismiss then runs processAudio,
					// which checks the dialog's result.
					recordDialog = RecordAudioDialog.newInstance(mAttachmentFile.getAbsolutePath());
					recordDialog.setOnDismisslListener(this);

					try {
						// If showing the dialog fails, the placeholder file is dropped, so
						// fillData does not attach an empty recording.
						DialogUtils.destroyAndShow(getFragmentManager(), recordDialog);
					} catch (Exception e) {
						mAttachmentFile = null;
						e.printStackTrace();
					}
				}
				break;
			case SUB_ACTIVITY_TAKE_PHOTO:
				if(ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA)
						== PackageManager.PERMISSION_GRANTED
						&& PermissionsUtilities.permissionList().contains(permissionName)){
						if (requestedPhoto)
							return;
						requestedPhoto = true;
						mNote.setSynchStatus(1);
						// A timestamped name keeps each photo separate, for example
						// "photo_1700000000000.jpg".
						String filename = "photo_" + new Date().getTime() + ".jpg";
						mAttachmentFile = attachmentManager.createFileInExternalDir(filename);
						// The camera app writes into this content URI. processPhoto later reads
						// the same path from mAttachmentFile.
						Uri output = FileProvider.getUriForFile(requireContext(), requireActivity().getApplicationContext().getPackageName() + ".provider", mAttachmentFile);
						Intent cameraFromCameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						cameraFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
						startActivityForResult(cameraFromCameraIntent,
								SUB_ACTIVITY_TAKE_PHOTO);
				}
				break;
			case SUB_ACTIVITY_FROM_GALLERY:
				if(PermissionsUtilities.permissionList().contains(permissionName)){
						if (requestedGallery){
							return;
						}
						requestedGallery = true;
						handleGalleryRequest();
				}
				break;
			case SUB_ACTIVITY_SIGNATURE:
				if(PermissionsUtilities.permissionList().contains(permissionName)){
						if (requestedSignature)
							return;
						requestedSignature = true;

						mNote.setSynchStatus(1);

						// A fixed name is requested for every signature. processSignature applies
						// it only if the dialog reported RESULT_OK.
						String filename = "signature.jpg";
						mAttachmentFile = attachmentManager.createFileInExternalDir(filename);

						if (mAttachmentFile == null) {
							Utils.say(R.string.error_cannot_create_file_in_external_directory);
							return;
						}

						signatureCaptureDialog = SignatureCaptureDialog.newInstance(
								mAttachmentFile.getAbsolutePath());
						signatureCaptureDialog
								.setOnDismissListener(this);
						try {
							DialogUtils.destroyAndShow(getFragmentManager(),
									signatureCaptureDialog);
						} catch (Exception e) {
							mAttachmentFile = null;
							e.printStackTrace();
						}
				}
				break;
			case SUB_ACTIVITY_PICK_FILE:
				if(PermissionsUtilities.permissionList().contains(permissionName)){
						if (requestedFiles){
							return;
						}
						requestedFiles = true;
						mNote.setSynchStatus(1);
						try {
							String[] mimeTypes = {"application/msword",
									"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
									"application/vnd.ms-powerpoint",
									"application/vnd.openxmlformats-officedocument.presentationml.presentation",
									"application/vnd.ms-excel",
									"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
									"text/plain",
									"application/pdf",
									"application/zip"};

							Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
							// The base type is PDF, but EXTRA_MIME_TYPES widens the picker to all
							// nine types listed above.
							intent.setType("application/pdf");
							intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							// The literal 4 equals SUB_ACTIVITY_PICK_FILE, so the result goes to
							// processFile.
							startActivityForResult(intent,4);
						} catch (Exception e) {
							Ln.e(e);
						}
				}
				break;
			case SCAN_BARCODE:
				if(ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA)
						== PackageManager.PERMISSION_GRANTED
						&& PermissionsUtilities.permissionList().contains(permissionName)){
					if (requestedBarcode){
						return;
					}
					requestedBarcode = true;
					mNote.setSynchStatus(1);
					Intent intent  = new Intent(getActivity(), BarcodeActivity.class);
					startActivityForResult(intent, SUB_ACTIVITY_BARCODE_SCANNER);
				}
				break;
			case OPEN_REPORT:
				if(PermissionsUtilities.permissionList().contains(permissionName)){
						if (requestedReport){
							return;
						}
						requestedReport = true;
						// The report needs a connection; offline the user only gets a toast, and
						// the requested flag stays set until the next tap resets it.
						if (chechNetworking()){
							Intent intent = new Intent(getActivity(), BarcodeReport.class);
							// The job id is converted to a string by concatenation, for example
							// job 42 becomes "42".
							intent.putExtra(JOB_ID, mNote.getJob()+"");
							startActivityForResult(intent, SUB_ACTIVITY_BARCODE_REPORT);
						}else
							Toast.makeText(getActivity(), "You have to be online to be able to generate the barcode report", Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
		}
	}

    private void handleGalleryRequest(){
		mNote.setSynchStatus(1);
		Intent sintent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		// setAction replaces the ACTION_OPEN_DOCUMENT given to the constructor, so the chooser is
		// built for ACTION_GET_CONTENT on any image type.
		sintent.setAction(Intent.ACTION_GET_CONTENT);
		sintent.setType("image/*");
		sintent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		startActivityForResult(Intent.createChooser(sintent, "Select Picture"), SUB_ACTIVITY_FROM_GALLERY);
	}

	@Override
	public void showPermissionRationale(PermissionToken permissionToken) {
		PermissionsUtilities.showRationalPermissionAlert(getActivity(), permissionToken);
	}

	@Override
	public void itemClicked(int position) {

		// The position is used as the source id, which is valid only while resTypesName keeps the
		// id order.
		this.mCurrentSubActivity = position;
		this.clickedBtnId = position;
		this.askForPermissionForButtonId(position);

	}

	/**
	 * Default quality preference, parsed as an integer in resizeImage.
	 */
	private static final String DEFAULT_IMAGE_QUALITY = "900";

	/**
	 * Redraws the view from mNote and any pending file. First it applies mAttachmentFile to the
	 * note and clears the note's delete flag. It then shows either the attachment panel with its
	 * buttons, or the grid of capture sources. Any exception, for example before the views are
	 * injected, is logged and the view is left as it was.
	 */
	private void fillData() {
		try {
			if (mNote != null) {
				if (mAttachmentFile != null) {
					updateNoteWithFile(mAttachmentFile.getAbsolutePath(), false);
					mNote.setDeleteFile(false);
				}
				textViewRemove.setEnabled(true);

				if (mNote.hasAttachment()) {
					// Sync status 1 is set by every capture path in handleRequest except the
					// report. While it holds, share, view and save stay hidden.
					boolean isDirtyFile = mNote.getSynchStatus() == 1;
					attachment.setVisibility(View.VISIBLE);
					scrollView.setVisibility(View.GONE);
					gridView.setVisibility(View.GONE);
                    recyclerViewItems.setVisibility(View.GONE);
					if (sendEmailItem != null) {
						sendEmailItem.setVisible(true);
						setEmailItemVisibility();
					}

					if (isDirtyFile) {
						share.setVisibility(View.GONE);
						view.setVisibility(View.GONE);
					}
					else {
						share.setVisibility(View.VISIBLE);
						view.setVisibility(View.VISIBLE);
					}
					file.setVisibility(View.VISIBLE);
					attachmentContainer.setVisibility(View.VISIBLE);
					// Save is hidden when AttachmentManager already holds a file under the
					// attachment name, or while the file is dirty.
					if (attachmentManager.hasAttachment(mNote.getAttachmentName(), null) || isDirtyFile)
						save.setVisibility(View.GONE);
					else
						save.setVisibility(View.VISIBLE);

					if (mNote.getFileType() != null && mNote.getMedia() != null) {
						// Preview needs a listed file type and a media string starting with "h".
						if (SUPPORTED_FORMATS.contains(mNote.getFileType().toUpperCase())
								&& mNote.getMedia().startsWith("h"))
							preview.setVisibility(View.VISIBLE);
						else
							preview.setVisibility(View.GONE);
					}
					else
						preview.setVisibility(View.GONE);

					// The label is always "Attachment." followed by the stored type, for example
					// "Attachment.pdf".
					file.setText("Attachment." + mNote.getFileType());

					setAttachmentIcon();
					if (!Utils.isLoggedUserAbleToDeleteNotes(mNote)) {
						textViewRemove.setEnabled(false);
					}
					// A note with job id 0 hides the file and action containers, even though it
					// has an attachment.
					if(mNote.getJob()==0){
						fileContainer.setVisibility(View.GONE);
						attachmentContainer.setVisibility(View.GONE);

					}
				}

				else {
					// With no attachment, only the source grid is shown.
					attachment.setVisibility(View.GONE);
					gridView.setVisibility(View.GONE);
                    recyclerViewItems.setVisibility(View.VISIBLE);
				}
			}
			else {
				// Without a note, removing is disabled and the attachment row and email item are
				// hidden.
				textViewRemove.setEnabled(false);
				file.setVisibility(View.GONE);
				attachmentContainer.setVisibility(View.GONE);
				if (sendEmailItem != null)
					sendEmailItem.setVisible(false);
			}
		}
		catch (Exception e) {
			Ln.e(e);
		}
	}

	private void removeFile() {
		// The local copy and cached image are deleted, and type and media are emptied. The delete
		// flag is set so the change reaches the note, and the pending file is dropped so fillData
		// does not reattach it.
		this.attachmentManager.delete(mNote.getAttachmentName());
		UILUtils.removeFromMemoryAndDiskCache(mNote.getMedia());
		mNote.setFileType("");
		mNote.setMedia("");
		mNote.setDeleteFile(true);
		mAttachmentFile = null;
		fillData();
	}

	private void setAttachmentIcon() {
		// The icon resource is chosen by Utils from the file type and whether an attachment
		// exists.
		int attachmentIconId = Utils.getImageResourceIdForFileType(
				mNote.getFileType(), mNote.hasAttachment());
		file.setCompoundDrawablesWithIntrinsicBounds(attachmentIconId, 0, 0, 0);
	}

	/**
	 * Returns a file in the app's external DCIM directory named after the last path segment of
	 * nome. It returns null when context is null or on any IOException, which is sent to the bug
	 * tracker.
	 */
	public static File getImageFile(String nome, Context context) {
		if (context != null) {
			String filePath = context
					.getExternalFilesDir(Environment.DIRECTORY_DCIM)
					.getAbsolutePath();
			File myDirectory = new File(filePath);
			myDirectory.mkdirs();

			// create the file.
			File file = new File(myDirectory, new File(nome).getName());
			try {
				File parent = file.getCanonicalFile().getParentFile();
				// A name whose canonical parent is not the directory itself, such as "..", is
				// rejected with an IOException.
				if (parent == null || !parent.equals(myDirectory.getCanonicalFile()))
					throw new IOException("Invalid file name: " + nome);
				// createNewFile leaves an existing file in place. Callers then overwrite its
				// contents by copying into it.
				file.createNewFile();
				return file;
			} catch (IOException e) {
				GeoopApplication.getBugTraker().logAndSendError(e);
				return null;
			}
		}
		else
			return null;
	}
	/**
	 * Looks up the picked image's display name, copies its bytes into a same-named file in app
	 * storage, and resizes that copy. When the query returns no cursor, nothing happens.
	 */
	private void handlingIntent(Uri photoUri) throws IOException {
		String[] projection = new String[] { MediaStore.MediaColumns.DISPLAY_NAME };
		Cursor cursor =  getActivity().getContentResolver().query(photoUri, projection,
				null, null, null);
		if (cursor != null) {
			// The first row is read without checking moveToFirst's result, so the URI is expected
			// to yield one row.
			cursor.moveToFirst();
			String nome = cursor.getString(cursor
					.getColumnIndex(projection[0]));
			CursorUtils.closeCursorSafely(cursor);
			File file = getImageFile(nome, getContext());
			FileUtils.copyInputStreamToFile(getContext().getContentResolver()
					.openInputStream(photoUri), file);

			resizeImage(file.getPath());
		}
	}

	/**
	 * Same copy as handlingIntent but for any document, with no resizing. The size is checked
	 * after the copy, so an oversized file is written before the exception is thrown. Returns null
	 * when the query gives no cursor.
	 */
	private File handlingIntentFile(Uri photoUri) throws IOException, AttachmentTooLargeException {
		String[] projection = new String[] { MediaStore.MediaColumns.DISPLAY_NAME };
		Cursor cursor =  getActivity().getContentResolver().query(photoUri, projection,
				null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			String nome = cursor.getString(cursor
					.getColumnIndex(projection[0]));
			CursorUtils.closeCursorSafely(cursor);
			File file = getImageFile(nome, getContext());
			FileUtils.copyInputStreamToFile(getContext().getContentResolver()
					.openInputStream(photoUri), file);
			// Example: a 60 MB document exceeds 50,331,648 bytes and throws, so processFile does
			// not update the note.
			if (file.length() > MAXIMUM_ALLOWED_FILESIZE)
				throw new AttachmentTooLargeException();
			return file;
		}
		return null;
	}

}
