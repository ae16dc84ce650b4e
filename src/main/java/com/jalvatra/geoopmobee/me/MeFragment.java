/*
 * Shows the signed-in user's profile (photo, name, company, role, contact numbers, email and
 * status) and lets the user edit it. A loader delivers the User into mUser, and fillData renders
 * it. Between onResume and onPause a ContentObserver on the user content URI restarts that loader,
 * unless mSelfUpdate marks the change as the fragment's own. Clicks open a status dialog, a photo
 * picker or a text-entry dialog. Their callbacks copy values into mUser and run a local save, then
 * a remote save, then a users refresh, re-rendering after the last two. The shown photo survives
 * recreation as PNG bytes in the instance state.
 */
package com.jalvatra.geoopmobee.me;

import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.jalvatra.geoopmobee.GpFragment;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.api.v2.loaders.UserLoader;
import com.jalvatra.geoopmobee.api.v2.models.User;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.BaseActionResult;
import com.jalvatra.geoopmobee.api.v2.service.Users.CreateModifyUserLocalCommandAction;
import com.jalvatra.geoopmobee.api.v2.service.Users.CreateModifyUserRemoteCommand;
import com.jalvatra.geoopmobee.api.v2.service.Users.RetrieveUsersAction;
import com.jalvatra.geoopmobee.api.v2.utils.ModelUtils;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.application.GeoopSession;
import com.jalvatra.geoopmobee.device.DateTime;
import com.jalvatra.geoopmobee.dialogs.DialogUtils;
import com.jalvatra.geoopmobee.dialogs.ITextEntryDialog;
import com.jalvatra.geoopmobee.dialogs.PictureDialog;
import com.jalvatra.geoopmobee.dialogs.TextEntryDialog;
import com.jalvatra.geoopmobee.utils.UILUtils;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.logger.EventLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

@Instrumented
public class MeFragment extends GpFragment
        implements LoaderManager.LoaderCallbacks<User>, PictureDialog.OnImageListener,
        View.OnClickListener, ITextEntryDialog {
    @InjectView(R.id.user_image)
    private ImageView userImage;
    @InjectView(R.id.changePhoto)
    private TextView changePhoto;
    @InjectView(R.id.status_last_update)
    private TextView lastUpdate;
    @InjectView(R.id.empty)
    private View empty;
    @InjectView(R.id.status_content)
    private TextView status;
    @InjectView(R.id.name_content)
    private TextView name;
    @InjectView(R.id.name_title)
    private TextView nameTitle;
    @InjectView(R.id.company_content)
    private TextView company;
    @InjectView(R.id.company_title)
    private View companyTitle;
    @InjectView(R.id.role_content)
    private TextView role;
    @InjectView(R.id.role_title)
    private View roleTitle;
    @InjectView(R.id.mobile_number)
    private TextView mobile;
    @InjectView(R.id.mobile_title)
    private View mobileTitle;
    @InjectView(R.id.phone_number)
    private TextView phone;
    @InjectView(R.id.email_content)
    private TextView email;
    @InjectView(R.id.email_title)
    private View emailTitle;
    @InjectView(R.id.details_content)
    private View detailsContent;
    @InjectView(R.id.contact_content)
    private View contact;
    /**
     * Photo picked by the user or restored from saved state. Once the first render is done,
     * fillData shows it instead of reloading the URL.
     */
    private Bitmap mCachedImage = null;
    /**
     * True until the photo has been loaded from the user's URL once. It is cleared after that
     * render, and also when a saved image is restored.
     */
    private boolean mRefreshImage = true;
    /**
     * Set in onImage before the local save so the observer skips the resulting change. It is
     * cleared when the local save completes.
     */
    private boolean mSelfUpdate;
    /**
     * Latest user from the loader. It stays null until the first non-null load and is edited in
     * place before each save.
     */
    private User mUser;

    // Reloads the user when it changes elsewhere, but not for changes made by this fragment
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (!mSelfUpdate) {
                restartLoader();
            }
        }
    };

    /**
     * Chains three actions through completion listeners. The local save runs first, its listener
     * dispatches the remote save, and that listener renders and dispatches a users refresh, which
     * renders again. Any exception from fillData in these callbacks is ignored.
     */
    private void executeCreateModifyUserLocalCommand() {
        BaseAction action = new CreateModifyUserLocalCommandAction(mUser, true);
        action.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {
            @Override
            public void onBaseActionCompleted(BaseAction baseAction, BaseActionResult result) {
                // Once the local write is done, later content changes from the remote save or the
                // refresh reach the observer and reload the user.
                mSelfUpdate = false;
                BaseAction remoteAction = new CreateModifyUserRemoteCommand();
                remoteAction.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {
                    @Override
                    public void onBaseActionCompleted(BaseAction baseAction,
                            final BaseActionResult result) {
                        try {
                            fillData();
                        } catch (Exception ignored) {

                        }
                        final BaseAction a = new RetrieveUsersAction();
                        a.setOnExtraThread(false);
                        a.setBaseActionCompletedListener(new BaseAction.IBaseActionCompleted() {
                            @Override
                            public void onBaseActionCompleted(BaseAction baseAction,
                                    BaseActionResult result) {
                                try {
                                    fillData();
                                } catch (Exception ignored) {

                                }
                            }
                        });
                        a.dispatchAction();
                    }
                });
                remoteAction.dispatchAction();
            }
        });
        action.dispatchAction();
    }

    private String getTextFieldValue(View view, int id) {
        // Returns "" when the field has no text, so the user setters are not given null from here.
        TextView f = (TextView) view.findViewById(id);
        CharSequence cs = f.getText();
        return cs != null ? cs.toString() : "";
    }

    private void restartLoader() {
        // Uses the same id as initLoaders, so it replaces that loader and loads the user afresh.
        getLoaderManager().restartLoader(691503649, null, this);
    }

    private void setStatus() {
        // The dialog opens with the current status. If that is empty, the dialog loads the user
        // itself.
        EditStatusDialogFragment statusDialog = EditStatusDialogFragment.newInstance(mUser.getStatus());
        DialogUtils.hideAndShow(getFragmentManager(), statusDialog);
    }

    private void setUserImage() {
        PictureDialog pictureDialog = PictureDialog.newInstance(160);
        pictureDialog.setOnImageListener(this);
        DialogUtils.hideAndShow(getFragmentManager(), pictureDialog);
    }

    private void updateContact(View view) {
        // These ids are the editors passed in onClick's contact case, and they are read from the
        // dialog's view.
        mUser.setEmail(getTextFieldValue(view, R.id.email));
        mUser.setMobile(getTextFieldValue(view, R.id.mobile));
        mUser.setPhone(getTextFieldValue(view, R.id.phone));
    }

    private void updateDetails(View view) {
        mUser.setFirstName(getTextFieldValue(view, R.id.first_name));
        mUser.setLastName(getTextFieldValue(view, R.id.last_name));
        mUser.setCompanyName(getTextFieldValue(view, R.id.company));
    }

    @Override
    public void fillData() {
        // Does nothing until a user has been loaded.
        if (mUser != null) {
            getSherlockActivity().getSupportActionBar().setTitle("Me");
            empty.setVisibility(View.GONE);
            // On the first render the photo comes from the user's URL, and the view is hidden when
            // there is none. Later renders use mCachedImage if set. Otherwise they keep the view's
            // current drawable and hide the view only when it holds none.
            if (mRefreshImage) {
                String imgUrl = mUser.getImage();
                if (!TextUtils.isEmpty(imgUrl)) {
                    UILUtils.displayImageRespectingHttpExpireHeader(GeoopApplication.instance(), imgUrl, userImage);
                } else {
                    userImage.setVisibility(View.GONE);
                }
                mRefreshImage = false;
            } else {
                if (mCachedImage != null) {
                    userImage.setImageBitmap(mCachedImage);
                    userImage.setVisibility(View.VISIBLE);
                } else {
                    Drawable d = userImage.getDrawable();
                    if (d == null) {
                        userImage.setVisibility(View.GONE);
                    }
                }
            }

            String n = mUser.getFirstName();
            // Builds the full name from the first and last names before it is handed to
            // Utils.setText.
            StringBuilder fullName = new StringBuilder();
            fullName.append(n);
            ModelUtils.addSpaceIfApplicable(fullName);
            fullName.append(mUser.getLastName());
            Utils.setText(fullName.toString(), name, nameTitle);
            Utils.setText(mUser.getCompanyName(), company, companyTitle);
            Utils.setText(mUser.getRole(), role, roleTitle);
            Utils.setText(mUser.getMobile(), mobile, mobileTitle);
            Utils.setText(mUser.getPhone(), phone);
            Utils.setText(mUser.getEmail(), email, emailTitle);

            // An empty status leaves the previous text on screen.
            if (!TextUtils.isEmpty(mUser.getStatus())) {
                status.setText(mUser.getStatus());
            }
            // The update line stays empty when there is no status time or when DateTime returns
            // empty. Otherwise it reads "last updated: " followed by the date text.
            String statusArg = "";
            if (mUser.getStatusTime() != null) {
                statusArg = DateTime.getTodayorDate(mUser.getStatusTime().getTime());
                if (!TextUtils.isEmpty(statusArg)) {
                    statusArg = "last updated: " + statusArg;
                }
            }
            Utils.setText(statusArg, lastUpdate, null);
        }
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void initLoaders() {
        // The id is shared with restartLoader, so both address the same loader.
        getLoaderManager().initLoader(691503649, null, this);
    }

    public void onClick(View v) {
        // Every case reads the user, which the loader may not have delivered yet.
        if (mUser == null) return;
        String[] editValues = null;
        int titleRes = 0;
        int layoutRes = 0;
        int[] editors = null;
        String e;
        // The status and photo cases open their dialogs at once. The details and contact cases
        // only pick editors, values, title and layout, and the dialog is shown after the switch.
        switch (v.getId()) {
            case R.id.status_content:
                e = EventLogger.INSTANCE.interaction("SetStatus");
                setStatus();
                EventLogger.INSTANCE.endInteraction(e);
                break;
            case R.id.details_content:
                e = EventLogger.INSTANCE.interaction("EditUser");
                editors = new int[]{R.id.first_name, R.id.last_name, R.id.company};
                editValues = new String[]{mUser.getFirstName(), mUser.getLastName(), mUser.getCompanyName()};
                titleRes = R.string.edit_name_and_company;
                layoutRes = R.layout.details_entry_form;
                EventLogger.INSTANCE.endInteraction(e);
                break;
            case R.id.contact_content:
                e = EventLogger.INSTANCE.interaction("EditContact");
                editors = new int[]{R.id.email, R.id.mobile, R.id.phone};
                editValues = new String[]{mUser.getEmail(),
                        mUser.getMobile(), mUser.getPhone()};
                titleRes = R.string.edit_contact_details;
                layoutRes = R.layout.contact_entry_form;
                EventLogger.INSTANCE.endInteraction(e);
                break;
            case R.id.changePhoto:
                e = EventLogger.INSTANCE.interaction("ChangePhoto");
                setUserImage();
                EventLogger.INSTANCE.endInteraction(e);
                break;
        }
        // editors stays null for the status and photo cases and for any other id, so only the two
        // edit cases open a text dialog. v.getId() is passed as the field id so onPositiveClick
        // knows which fields to copy back.
        if (editors != null) {
            TextEntryDialog dialog = TextEntryDialog.newInstance(titleRes,
                    editors, editValues, layoutRes, v.getId());
            dialog.setOnDismissListener(this);
            DialogUtils.hideAndShow(getFragmentManager(), dialog);
        }
    }

    public Loader<User> onCreateLoader(int id, Bundle bundle) {
        if (mRefreshImage) {
            if (mUser != null) {
                mUser.getImage();
            }
        }
        // Loads the session user, the same way the status dialog does.
        return new UserLoader(getActivity(), GeoopSession.getUserId());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.me_fragment_activity, container,
                false);
    }

    public void onImage(Bitmap image, File file) {
        // A null image hides the view, but it is still cached and still saved.
        if (image == null) {
            userImage.setVisibility(View.GONE);
        } else {
            userImage.setVisibility(View.VISIBLE);
            userImage.setImageBitmap(image);
        }
        mCachedImage = image;
        UILUtils.removeFromMemoryAndDiskCache(mUser.getImage());
        mUser.setImage("");
        mUser.setImage("file://" + file.getAbsolutePath());
        // Marks the coming save as this fragment's own so the observer does not reload over the
        // new photo.
        mSelfUpdate = true;
        executeCreateModifyUserLocalCommand();
    }

    public void onLoadFinished(Loader<User> loader, User user) {
        // Null results are ignored, so the previous user stays on screen.
        if (user != null) {
            mUser = user;
            fillData();
        }
    }

    public void onLoaderReset(Loader<User> loader) {
    }

    public void onNegativeClick(int fieldId) {
    }

    public void onPause() {
        super.onPause();
        // The observer is active only while resumed. Changes made while paused are not delivered,
        // and onResume registers it again.
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    public void onPositiveClick(View view, int fieldId) {
        // fieldId is the id of the view clicked in onClick. Any other id copies nothing, but the
        // save still runs.
        switch (fieldId) {
            case R.id.details_content:
                updateDetails(view);
                break;
            case R.id.contact_content:
                updateContact(view);
                break;
        }
        // Unlike onImage, this path leaves mSelfUpdate unchanged before the save.
        executeCreateModifyUserLocalCommand();
    }

    public void onResume() {
        super.onResume();
        // Passing true also delivers changes to URIs below the user content URI.
        getActivity().getContentResolver().registerContentObserver(DefaultContract.User.CONTENT_URI, true, observer);
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        try {
            // Draws the current drawable onto an ARGB bitmap of its intrinsic size and stores it
            // as PNG under "image". PNG is lossless, so the quality value 0 has no effect. If
            // drawing fails, for instance when a drawable with no intrinsic size gives
            // createBitmap a width of -1, the error is logged and nothing is stored.
            Drawable drawable = userImage.getDrawable();
            if (drawable != null) {
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
                bundle.putByteArray("image", bos.toByteArray());
                bos.close();
            }
        } catch (Exception e) {
            Ln.e(e);
        }
    }

    public void onStart() {
        super.onStart();
        EventLogger.INSTANCE.recordLifecycle("MeFragment", "Started");
    }

    public void onStop() {
        super.onStop();
        EventLogger.INSTANCE.recordLifecycle("MeFragment", "Stopped");
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((BaseActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        if (savedInstanceState != null) {
            // Restores the saved photo and skips the URL reload on the first render.
            byte[] bitmapAsByte = savedInstanceState.getByteArray("image");
            if (bitmapAsByte != null && bitmapAsByte.length > 0) {
                mCachedImage = BitmapFactoryInstrumentation.decodeByteArray(bitmapAsByte, 0, bitmapAsByte.length);
                mRefreshImage = false;
            }
        }
        // All four clickable areas share onClick, which switches on the view id.
        status.setOnClickListener(this);
        ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        changePhoto.setOnClickListener(this);
        contact.setOnClickListener(this);
        detailsContent.setOnClickListener(this);
        // A PictureDialog or TextEntryDialog still present under the tag "dialog" is pointed back
        // at this fragment instance, so its result still reaches onImage or onPositiveClick.
        Fragment f = getFragmentManager().findFragmentByTag("dialog");
        if (f != null) {
            if (f instanceof PictureDialog) {
                ((PictureDialog) f).setOnImageListener(this);
            } else if (f instanceof TextEntryDialog) {
                ((TextEntryDialog) f).setOnDismissListener(this);
            }
        }
    }
}
