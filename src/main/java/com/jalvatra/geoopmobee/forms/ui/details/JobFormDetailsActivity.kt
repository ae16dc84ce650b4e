/*
 * Shows one job form's fields in a list and lets the user attach a gallery photo or a drawn
 * signature to a row, delete the whole form, or reload it. Data flows in as a serialized JobForm
 * from the launching intent; the presenter maps its templates into Data rows and returns them
 * through the view-contract callbacks, which fill the adapter. Photo and signature requests first
 * pass a permission check, then produce a file whose path is written into the adapter's item at
 * the tapped position. The row list, the tapped position and the photo and signature file paths
 * are saved across recreation, so a picker result or an open signature dialog can still reach the
 * right row.
 */
package com.jalvatra.geoopmobee.forms.ui.details

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.actionbarsherlock.view.Menu
import com.actionbarsherlock.view.MenuItem
import com.karumi.dexter.PermissionToken
import com.jalvatra.geoopmobee.R
import com.jalvatra.geoopmobee.analytics.BaseDialogWhenLargeActivity
import com.jalvatra.geoopmobee.api.v2.provider.DefaultFactory
import com.jalvatra.geoopmobee.application.GeoopApplication
import com.jalvatra.geoopmobee.dialogs.DialogUtils
import com.jalvatra.geoopmobee.dialogs.SignatureCaptureDialog
import com.jalvatra.geoopmobee.files.AddFileFragment
import com.jalvatra.geoopmobee.files.AttachmentManager
import com.jalvatra.geoopmobee.forms.common.Data
import com.jalvatra.geoopmobee.forms.common.DateFormatEnum
import com.jalvatra.geoopmobee.forms.common.OnItemListener
import com.jalvatra.geoopmobee.forms.common.ProgressBarDialog
import com.jalvatra.geoopmobee.forms.common.convertDateToDesireFormat
import com.jalvatra.geoopmobee.forms.common.showConfirmationDialog
import com.jalvatra.geoopmobee.preferences.Preferences
import com.jalvatra.geoopmobee.utils.CursorUtils
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsListner
import com.jalvatra.geoopmobee.utils.Permissions.PermissionsUtilities
import com.jalvatra.geoopmobee.utils.Utils
import com.jalvatra.retrofit2.forms.response.JobForm

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Calendar
import java.util.Date

import org.apache.commons.io.FileUtils

import roboguice.inject.ContentView
import roboguice.inject.InjectView

@ContentView(R.layout.activity_job_form_detail)
class JobFormDetailsActivity : BaseDialogWhenLargeActivity(), OnItemListener<Data>, PermissionsListner.IPermissionsListner, JobFormDetailsContract.JobFormDetailsViewContract {

    /**
     * Holds the live copy of the rows; picked photo and signature paths are written into items of
     * adapter.list, so this list rather than dataList is what gets saved.
     */
    private lateinit var adapter: JobFormDetailsAdapter
    private lateinit var jobForm: JobForm
    private lateinit var presenter: JobFormDetailsContract.JobFormDetailsPresenterContract

    /**
     * Row that the last photo or signature request came from; it is saved and restored so a
     * signature dialog that survives recreation still updates the same row.
     */
    private var currentPosition: Int = 0

    @InjectView(R.id.rv_job_form_details)
    lateinit var rvJobFormDetails: RecyclerView
    @InjectView(R.id.btn_submit)
    lateinit var btnSubmit: AppCompatButton

    /**
     * Rows restored from saved state or last delivered by the presenter; an empty list at init()
     * is what triggers template mapping.
     */
    var dataList: List<Data> = mutableListOf()
    private var dialog: ProgressBarDialog? = null
    private var signatureCaptureDialog: SignatureCaptureDialog? = null
    /**
     * The photo and signature file paths are written to the saved-state bundle and rebuilt as File
     * objects in onCreate.
     */
    private var photoFile: File? = null
    private var signatureFile: File? = null

    private var attachmentManager: AttachmentManager? = null

    override fun hasNegativeButton(): Boolean {
        return true
    }

    /**
     * The request code is read as the adapter position, because handleGalleryRequest starts the
     * picker with the row position as its request code; any result other than RESULT_OK, whatever
     * its request code, only shows the cancellation toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK){
            if (data != null) {
                processGallery(data, requestCode)
            }
        }else{
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Order matters here: dataList must be restored before initRecyclerView builds the adapter
     * from it, and before init() decides whether to map the templates again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            dataList = DefaultFactory.deserializeList(savedInstanceState.getString(DATA), Data::class.java)
            currentPosition = savedInstanceState.getInt(CURRENT_POSITION)
            savedInstanceState.getString(SIGNATURE_PATH)?.let {
                signatureFile = File(it)
            }
            savedInstanceState.getString(PHOTO_PATH)?.let {
                photoFile = File(it)
            }
        }
        // A dialog restored by the fragment manager loses its dismiss listener, so one found under
        // the tag "dialog" is rewired to the restored currentPosition.
        val signatureCaptureDialog = supportFragmentManager
                .findFragmentByTag("dialog") as? SignatureCaptureDialog
        if (signatureCaptureDialog != null) {
            this.signatureCaptureDialog = signatureCaptureDialog
            this.signatureCaptureDialog?.setOnDismissListener {
                processSignature(currentPosition)
            }
        }

        initializeActionBar()
        initRecyclerView()
        init()
        initListener()
    }

    /**
     * Both the download and the delete items are forced visible every time the menu is built.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        supportMenuInflater.inflate(R.menu.menu_job_form_details, menu)

        val downloadItem = menu.findItem(R.id.menu_download)
        val deleteItem = menu.findItem(R.id.menu_delete)
        downloadItem.isVisible = true
        deleteItem.isVisible = true

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {


        return when(item?.itemId){
            android.R.id.home -> {
                finish()
                true
            }
            R.id.menu_download ->{
                true
            }
            // The presenter is only asked to delete when the confirmed form has a non-null id; its
            // answer comes back through successDeleteJobForm or failedDeleteJobForm.
            R.id.menu_delete -> {

                showConfirmationDialog(
                    this,
                    getString(R.string.title_delete_form),
                    getString(R.string.desc_delete_form),
                    getString(R.string.action_delete),
                            DialogInterface.OnClickListener { dialog, _ ->
                                jobForm.id?.let { presenter.deleteJobForm(it) }
                                dialog.dismiss()
                            },
                    getString(R.string.action_cancel),
                            DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    }
                )

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Chains follow-up permission requests for request code 99: on Android 13 and later, a result
     * covering only permissions from permissionList() asks again for the full permissions() set;
     * on older versions, a result whose first permission is ACCESS_MEDIA_LOCATION goes on to ask
     * for WRITE_EXTERNAL_STORAGE.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 99) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (PermissionsUtilities.permissionList()
                        .containsAll(permissions.toList())
                ) {
                    PermissionsUtilities.askForPermissions(
                        this,
                        this,
                        *PermissionsUtilities.permissions()
                    )
                }
            } else if (permissions.firstOrNull() == "android.permission.ACCESS_MEDIA_LOCATION") {
                    PermissionsUtilities.askForPermissions(
                        this,
                        this,
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    )
            }
        }
    }

    /**
     * Saves adapter.list, not dataList, so photo and signature paths already set on rows survive
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(DATA, DefaultFactory.serialize(adapter.list))
        outState.putInt(CURRENT_POSITION, currentPosition)
        signatureFile?.let {
            outState.putString(SIGNATURE_PATH, it.path)
        }
        photoFile?.let {
            outState.putString(PHOTO_PATH, it.path)
        }
    }

    /**
     * Only view types 3 and 4 react to a tap: 3 opens the gallery picker once
     * cameraPermission(false) is granted, and 4 opens the signature dialog once permissions() is
     * granted. A denial does nothing, and a tap on any other type is ignored.
     */
    override fun onItemClicked(data: Data, position: Int) {
        when (data.viewType) {
            3 -> {
                val listener: PermissionsListner.IPermissionsListner = object :
                    PermissionsListner.IPermissionsListner {
                    override fun showPermissionGranted(permission: String) {
                        handleGalleryRequest(position)
                    }

                    override fun showPermissionRationale(token: PermissionToken) {
                        PermissionsUtilities.showRationalPermissionAlert(this@JobFormDetailsActivity, token)
                    }

                    override fun showPermissionDenied(
                        permission: String,
                        isPermanentlyDenied: Boolean
                    ) {
                    }
                }

                PermissionsUtilities.askForPermissions(
                    this, listener,
                    *PermissionsUtilities.cameraPermission(false)
                )
            }
            4 -> {
                val listener: PermissionsListner.IPermissionsListner = object :
                    PermissionsListner.IPermissionsListner {
                    override fun showPermissionGranted(permission: String) {
                        handleSignatureRequest(position)
                    }

                    override fun showPermissionRationale(token: PermissionToken) {
                        PermissionsUtilities.showRationalPermissionAlert(this@JobFormDetailsActivity, token)
                    }

                    override fun showPermissionDenied(
                        permission: String,
                        isPermanentlyDenied: Boolean
                    ) {
                    }
                }
                PermissionsUtilities.askForPermissions(
                    this, listener,
                    *PermissionsUtilities.permissions()
                )

            }
        }
    }

    override fun failedDeleteJobForm() {

    }

    /**
     * A failed load leaves the submit button hidden, as showLoading(false) already hid it.
     */
    override fun failedGetJobFormDetails() {
        btnSubmit.visibility = View.GONE
    }

    /**
     * Only action loading owns the progress dialog; finishing a plain load changes nothing here,
     * because successGetJobFormDetails is what shows the submit button again.
     */
    override fun hideLoading(isAction: Boolean) {
        if(isAction){
            dismissProgressAlertDialog()
        }
    }

    /**
     * isAction tells a user action, which gets a modal progress dialog, apart from the details
     * load, which only hides the submit button until the rows arrive.
     */
    override fun showLoading(isAction: Boolean) {
        if(!isAction){
            btnSubmit.visibility = View.GONE
        }else{
            showProgressAlertDialog(this::class.java.simpleName)
        }
    }

    override fun showMessage(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun successDeleteJobForm() {
        Toast.makeText(this, getString(R.string.msg_deleted_job_form), Toast.LENGTH_LONG).show()
        // The result code 1 has the same value as Activity.RESULT_FIRST_USER and is what the
        // launching screen receives after a deletion.
        setResult(1)
        finish()
    }

    override fun successGetJobFormDetails(data: List<Data>) {
        btnSubmit.visibility = View.VISIBLE
        updateList(data)
    }

    /**
     * Only the dialog from the latest showProgressAlertDialog call is dismissed, because each show
     * replaces the field.
     */
    private fun dismissProgressAlertDialog() {
        if (dialog != null) {
            dialog?.dismiss()
        }
    }

    private fun showProgressAlertDialog(tag: String) {
        dialog = ProgressBarDialog.newInstance()
        dialog?.show(supportFragmentManager, tag)
    }

    /**
     * The intent extra holds the JobForm as a string that DefaultFactory turns back into the
     * object, and jobForm must be set before anything uses it. When state was restored, the
     * presenter is not asked for rows again.
     */
    private fun init(){
        jobForm = DefaultFactory.deserialize(intent.getStringExtra(EXTRA_DATA), JobForm::class.java)

        attachmentManager = AttachmentManager.getInstance(this)
        presenter = JobFormDetailsPresenter(this)

        // Only map the templates when no list was restored from saved state
        if(dataList.isEmpty()){
            presenter.mapFormTemplates(jobForm)
        }
    }

    private fun initListener(){
        btnSubmit.setOnClickListener {

        }
    }

    private fun initializeActionBar() {
        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayUseLogoEnabled(true)
    }

    /**
     * The adapter gets its own mutable copy of dataList, so later edits go to adapter.list only.
     */
    private fun initRecyclerView(){
        adapter = JobFormDetailsAdapter(this, dataList.toMutableList())
        adapter.apply {
            setAdapterListener(this@JobFormDetailsActivity)
        }
        rvJobFormDetails.apply {
            layoutManager = LinearLayoutManager(this@JobFormDetailsActivity)
            adapter = this@JobFormDetailsActivity.adapter
        }
    }

    /**
     * position is the request code from onActivityResult. Copy failures are logged rather than
     * shown, and a result without a data URI is ignored.
     */
    private fun processGallery(data: Intent, position: Int) {
        val selectedImageUri: Uri? = data.data

        if (selectedImageUri != null) {
            try {
                handlingIntent(selectedImageUri,position)
            } catch (e: IOException) {
                GeoopApplication.getBugTraker().logAndSendError(e)
            }
        }

    }

    @Throws(IOException::class)
    private fun handlingIntent(selectedImageUri: Uri, position: Int) {
        val returnCursor: Cursor?

        val projection = arrayOf(
            OpenableColumns.DISPLAY_NAME
        )
        returnCursor = contentResolver.query(selectedImageUri, projection, null, null, null)

        if (returnCursor != null) {
            returnCursor.moveToFirst()

            val name = returnCursor.getString(returnCursor.getColumnIndex(projection[0]))
            CursorUtils.closeCursorSafely(returnCursor)
            val file = AddFileFragment.getImageFile(name, this)
            FileUtils.copyInputStreamToFile(
                contentResolver.openInputStream(selectedImageUri),
                file
            )
            resizeImage(file.path, position)
        }
    }

    /**
     * Both preferences are stored as strings and parsed to Int; with the defaults, quality is 900
     * and type 0, which selects PNG.
     */
    private fun resizeImage(filePath: String?, position: Int) {
        if (filePath != null) {
            val quality = Preferences.getString(
                this.getString(R.string.key_photo_quality),
                GeoopApplication.instance(),
                DEFAULT_IMAGE_QUALITY
            )
            val type = Preferences.getString(
                this.getString(R.string.key_photo_type),
                GeoopApplication.instance(),
                DEFAULT_IMAGE_TYPE
            )
            val photoQuality = quality.toInt()
            val photoType = type.toInt()
            // If the EXIF orientation tag is missing, the !! throws, the exception is logged, and
            // orientation stays 0.
            var orientation = 0
            try {
                orientation = ExifInterface(filePath).getAttribute(ExifInterface.TAG_ORIENTATION)!!
                    .toInt()
            } catch (e: Exception) {
                GeoopApplication.getBugTraker().logAndSendError(e)
            }
            val url = "file://$filePath"
            // The decoded bitmap is written at compression quality 100 to a new file named by the
            // current time in milliseconds, as JPEG when photoType is non-zero and as PNG when it
            // is 0. For example, type "1" gives a .jpeg file.
            Utils.getBitmapFromURL(url, photoQuality, orientation) { bitmap ->

                try {
                    if (photoType != 0) {
                        photoFile = AttachmentManager.getInstance(GeoopApplication.instance())
                            .createFileInExternalDir(
                                "${Date().time}.jpeg"
                            )
                        val out: OutputStream? = FileOutputStream(photoFile)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        out?.close()
                    } else {
                        photoFile = AttachmentManager.getInstance(GeoopApplication.instance())
                            .createFileInExternalDir(
                                "${Date().time}.png"
                            )
                        val out: OutputStream? = FileOutputStream(photoFile)
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                        out?.close()
                    }
                    // The new path is set on the item inside adapter.list and then pushed through
                    // the adapter so the row redraws.
                    if (photoFile != null){
                        val item = adapter.list[position]
                        item.path = photoFile?.path
                        updateDataItem(position, item)
                    }
                } catch (e: Exception) {
                    // On any write failure the partly written file is deleted and photoFile is
                    // cleared, so a broken path is never saved or attached.
                    photoFile?.delete()
                    photoFile = null
                    GeoopApplication.getBugTraker().logAndSendError(e)
                }
            }
        }
    }

    /**
     * Runs when the signature dialog is dismissed. Only an OK result with a file present stamps
     * the row with the file path and today's date in the forms date format; any other result
     * clears signatureFile so no stale path is saved.
     */
    private fun processSignature(position: Int) {
        if (signatureCaptureDialog != null && signatureCaptureDialog!!.result == Activity.RESULT_OK) {
            if (signatureFile != null){
                // CALL SIGNATURE DATE
                val date = Calendar.getInstance()
                val dateString = convertDateToDesireFormat(
                    date,
                    DateFormatEnum.DATE_FORMAT_FORMS
                )
                val item = adapter.list[position]
                item.path = signatureFile?.path
                item.dateCreated = dateString
                updateDataItem(position, item)
            }
        } else {
            signatureFile = null
        }
    }

    /**
     * Creates the target file before opening the dialog, since the dialog receives its absolute
     * path. If the file cannot be created, an error message is shown.
     */
    private fun handleSignatureRequest(position: Int) {
        currentPosition = position
        signatureFile = attachmentManager?.createFileInExternalDir(
            "signature_${Date().time}.jpg"
        )
        if (signatureFile == null) {
            Utils.say(R.string.error_cannot_create_file_in_external_directory)
        }
        signatureCaptureDialog = SignatureCaptureDialog.newInstance(signatureFile?.absolutePath)
        // position is captured here, while onCreate rewires a restored dialog with
        // currentPosition, which is set to the same value above.
        signatureCaptureDialog?.setOnDismissListener { processSignature(position) }
        try {
            DialogUtils
                .destroyAndShow(supportFragmentManager, signatureCaptureDialog)
        } catch (e: Exception) {
            // If the dialog cannot be shown, the file reference is dropped so that
            // onSaveInstanceState does not keep it.
            signatureFile = null
            e.printStackTrace()
        }
    }

    private fun handleGalleryRequest(position: Int) {
        currentPosition = position
        // The action set by the constructor is replaced on the next line, so the chooser is
        // launched with ACTION_GET_CONTENT for a single image.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        // The row position serves as the request code so onActivityResult knows which item gets
        // the photo.
        startActivityForResult(Intent.createChooser(intent, "Select Photo"), position)
    }

    /**
     * Keeps dataList in step with the presenter's rows, while the adapter gets its own mutable
     * copy.
     */
    private fun updateList(data: List<Data>) {
        dataList = data
        adapter.updateList(data.toMutableList())
    }

    private fun updateDataItem(position: Int, data: Data) {
        adapter.updateItem(data, position)
    }

    companion object {

        /**
         * EXTRA_DATA and DATA share the same key string but live in different bundles: the
         * launching intent's extras and the saved instance state.
         */
        const val EXTRA_DATA = "data"
        const val EXTRA_JOB_ID = "jobId"

        // SAVING STATES
        const val DATA = "data"
        const val PHOTO_PATH = "photoFilePath"
        const val SIGNATURE_PATH = "signatureFilePath"
        /**
         * The defaults are strings because Preferences.getString returns the stored value as text,
         * and resizeImage parses it to Int.
         */
        const val DEFAULT_IMAGE_QUALITY = "900"
        const val DEFAULT_IMAGE_TYPE = "0"

        const val CURRENT_POSITION = "currentPosition"

    }
}
