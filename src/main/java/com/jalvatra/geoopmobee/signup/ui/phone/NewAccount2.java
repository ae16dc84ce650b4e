/*
 * Runs the second sign-up step, which collects company name, industry, mobile staff range and
 * country, and writes them into the activity's shared signUpModel only when Next is pressed.
 * Industries come from a loader. If the loader returns nothing, a remote retrieve command is
 * dispatched once, and the content observer restarts the loader when the industry data changes, so
 * onLoadFinished runs again. The country list is filled off the UI thread from a geocoder lookup
 * of the last known location, falling back to the default locale's country, and the best match is
 * selected back on the UI thread. Each spinner shows a hint view while it is empty, and tapping
 * the hint fills that spinner and opens it.
 */
package com.jalvatra.geoopmobee.signup.ui.phone;

import android.content.Context;
import android.database.ContentObserver;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.api.v2.loaders.IndustriesLoader;
import com.jalvatra.geoopmobee.api.v2.models.Industry;
import com.jalvatra.geoopmobee.api.v2.provider.DefaultContract;
import com.jalvatra.geoopmobee.api.v2.service.authentication.RetrieveIndustriesCommandAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.services.BackgroundTrackingService;
import com.jalvatra.geoopmobee.ui.views.GpEditText;
import com.jalvatra.geoopmobee.utils.Utils;
import com.jalvatra.geoopmobee.utils.validator.StringValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class NewAccount2 extends AbstractLandingFragment implements LoaderManager.LoaderCallbacks<List<Industry>> {
  @InjectView(R.id.next)
  private TextView next;
  @InjectView(R.id.company)
  private GpEditText company;
  @InjectView(R.id.industryHint)
  private TextView industryHint;
  @InjectView(R.id.mobileHint)
  private TextView mobileHint;
  @InjectView(R.id.countryHint)
  private TextView countryHint;
  @InjectView(R.id.industry)
  private Spinner industry;
  @InjectView(R.id.mobile)
  private Spinner mobile;
  @InjectView(R.id.country)
  private Spinner country;
  private IndustryAdapter mIndustriesAdapter;
  /**
   * Null until the loader delivers a non-empty list. validate skips the industry check while this
   * is null, so the step can pass without an industry when none have loaded.
   */
  private List<Industry> mIndustries;
  /**
   * Set on the first empty load and never cleared, so at most one retrieve command is dispatched
   * per fragment instance.
   */
  private RetrieveIndustriesCommandAction _industriesCommand;
  private CountryCodeAdapter mCountryAdapter;
  /**
   * Delivers changes on the main looper, so restartLoader runs on the UI thread. It is registered
   * in onResume and unregistered in onPause, so changes made while the fragment is paused do not
   * restart the loader.
   */
  private ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
    public void onChange(boolean selfChange) {
      restartLoader();
    }
  };

  /**
   * Scans activity.getCountries() in order and returns the position of the first entry whose ISO
   * code equals the lowercased code. It returns -1 for null, empty or unmatched input. The list's
   * ISO values are compared as stored, so only lowercase entries can match; for example, "NZ"
   * becomes "nz" and matches an entry stored as "nz".
   */
  private int getCountryIndexForCode(String code) {
    if (code == null || TextUtils.isEmpty(code))
      return -1;
    code = code.toLowerCase(Locale.getDefault());
    int index = 0;
    for (CountryInfo ci : activity.getCountries()) {
      if (code.equals(ci.getIso())) {
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * initLoader reuses an existing loader with this ID and its last data, whereas restartLoader
   * below discards that loader and loads again.
   */
  private void initLoader() {
    getLoaderManager().initLoader(IndustriesLoader.LOADER_ID, null, this);
  }

  /**
   * The step goes into the fragment arguments under "step", which are kept when the fragment is
   * re-created.
   */
  public static Fragment newInstance(int step) {
    Bundle data = new Bundle();
    data.putInt("step", step);
    Fragment f = new NewAccount2();
    f.setArguments(data);
    return f;
  }

  private void restartLoader() {
    getLoaderManager().restartLoader(IndustriesLoader.LOADER_ID, null, this);
  }

  private void setCountryCode() {
    try {
      // Geocoder.getFromLocation blocks while it resolves an address, so the lookup runs on its
      // own thread. Only the adapter and selection work is handed to Utils.postOnUI, because views
      // must be touched from the UI thread.
      new Thread(new Runnable() {
        @Override
        public void run() {
          String code = null;
          try {
            Location currentLocation = BackgroundTrackingService.getLastKnownLocation();
            if(currentLocation != null) {
              Geocoder geocoder = new Geocoder(GeoopApplication.instance(),
                  Locale.getDefault());
              // Asks for at most one address; an empty result leaves code null so the locale
              // fallback applies.
              List<Address> addresses = geocoder.getFromLocation(
                  currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
              if (addresses.size() > 0) {
                code = addresses.get(0).getCountryCode();
              }
            }
          } catch (Exception e) {
            // Any geocoding failure, including an unavailable backend, is logged and falls through
            // to the locale country.
            Ln.e(e);
          }
          // Try to get their country from their locale if the above fails.
          final String theCountryCode = code != null ? code : Locale.getDefault().getCountry();
          Utils.postOnUI(new Runnable() {
            @Override
            public void run() {
              // The adapter is only built here, so until this runnable runs, mCountryAdapter is
              // null and the country hint's click branch builds one itself.
              mCountryAdapter = new CountryCodeAdapter(activity, R.layout.country_codes_view, activity.getCountries());
              country.setAdapter(mCountryAdapter);
              int index = getCountryIndexForCode(theCountryCode);
              // With no match (-1) the selection is left unchanged.
              if (index >= 0) {
                country.setSelection(index);
              }
            }
          });
        }
      }).start();
    } catch (Exception e) {
      Ln.e(e);
    }
  }

  /**
   * Checks every field rather than stopping at the first failure, so all errors show at once. Each
   * valid value is written into signUpModel as it is checked, so a failed pass can still leave
   * earlier fields stored.
   */
  private boolean validate() {
    boolean validate = true;
    if (!validateField(company, new StringValidator(), "Company")) {
      validate = false;
    } else {
      Editable companyText = company.getText();
      if (companyText != null) {
        activity.signUpModel.setValue("company", companyText.toString());
      }
    }
    if (mIndustries != null) {
      // INVALID_POSITION here means the spinner has no items, because its hint was never tapped to
      // fill it.
      if (industry.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
        validate = false;
        industryHint.setError("Industry is required.");
      } else {
        Industry i = (Industry) industry.getSelectedItem();
        if (i != null) {
          activity.signUpModel.setIndustryId(i.getId());
        }
      }
    }
    if (mobile.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
      validate = false;
      mobileHint.setError("Mobile staff range is required.");
    } else {
      // Stores the selected position, not the label, so the order of R.array.mobile_staff defines
      // the stored value; for example, picking the third entry stores 2.
      activity.signUpModel.setMobileStaffRange(mobile.getSelectedItemPosition());
    }
    if (country.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
      validate = false;
      countryHint.setError("Country is required.");
    } else {
      CountryInfo ci = (CountryInfo) country.getSelectedItem();
      if (ci != null) {
        // Lowercased with the default locale, the same way getCountryIndexForCode lowercases its
        // input.
        activity.signUpModel.setCountryCode(ci.getIso().toLowerCase(Locale.getDefault()));
      }
    }
    return validate;
  }

  /**
   * The industry spinner starts with an empty list, so its disabled hint reads "Not Available"
   * until onLoadFinished enables it. The country lookup and the loader start last, after the views
   * they update are configured.
   */
  @Override
  public void bindViews() {
    next.setOnClickListener(this);
    setButtonAnimation(next);
    mIndustriesAdapter = new IndustryAdapter(activity, 0, new ArrayList<Industry>());
    industry.setAdapter(mIndustriesAdapter);
    industry.setEmptyView(industryHint);
    industryHint.setEnabled(false);
    industryHint.setHint("Not Available");
    industryHint.setOnClickListener(this);
    mobile.setEmptyView(mobileHint);
    mobileHint.setOnClickListener(this);
    country.setEmptyView(countryHint);
    countryHint.setOnClickListener(this);
    setCountryCode();
    initLoader();
  }

  @Override
  public int getLayout() {
    return R.layout.landing_new_account_s2;
  }

  @Override
  public Screen getNextScreen() {
    // Moves to state 4 at the step after this fragment's own step.
    return new Screen(4, getStep() + 1);
  }

  @Override
  public Screen getPreviousScreen() {
    return new Screen(2, 2);
  }

  @Override
  public void onClick(View clicked) {
    switch (clicked.getId()) {
      case R.id.next:
        if (validate()) {
          activity.changeScreen(getNextScreen());
        }
        break;
      case R.id.industryHint:
        // The loaded list reaches the adapter only on this tap. The hint stays disabled, and so
        // ignores clicks, until onLoadFinished has set mIndustries.
        mIndustriesAdapter.changeData(mIndustries);
        industry.performClick();
        break;
      case R.id.mobileHint:
        // A new adapter is built on every tap, which resets the selection to the first entry.
        MobileStaffAdapter a = new MobileStaffAdapter(this.activity, R.layout.mobile_staff_view,
            getResources().getStringArray(R.array.mobile_staff));
        mobile.setAdapter(a);
        mobile.performClick();
        break;
      case R.id.countryHint:
        // Once an adapter with countries is set, the spinner is no longer empty and this hint is
        // hidden, so this branch matters mainly before the background lookup has finished.
        if (mCountryAdapter == null) {
          mCountryAdapter = new CountryCodeAdapter(activity, R.layout.country_codes_view, activity.getCountries());
          country.setAdapter(mCountryAdapter);
          country.performClick();
        }
        break;
      default:
        super.onClick(clicked);
    }
  }

  @Override
  public Loader<List<Industry>> onCreateLoader(int arg0, Bundle arg1) {
    // The ID and arguments are ignored because this fragment uses a single loader.
    return new IndustriesLoader(activity);
  }

  @Override
  public void onLoaderReset(Loader<List<Industry>> arg0) {
  }

  @Override
  public void onPause() {
    super.onPause();
    getActivity().getContentResolver().unregisterContentObserver(observer);
  }

  @Override
  public void onResume() {
    super.onResume();
    getActivity().getContentResolver().registerContentObserver(DefaultContract.Industry.CONTENT_URI, true, observer);
  }

  @Override
  public void onLoadFinished(Loader<List<Industry>> loader, List<Industry> data) {
    // An empty result starts one remote fetch. A later change under
    // DefaultContract.Industry.CONTENT_URI restarts the loader through the observer, which brings
    // another pass through here.
    if (data == null || data.size() == 0) {
      if (_industriesCommand == null) {
        _industriesCommand = new RetrieveIndustriesCommandAction();
        _industriesCommand.dispatchAction();
      }
    } else {
      // The data is only kept here and the hint enabled; the adapter receives the list when the
      // hint is tapped.
      mIndustries = data;
      industryHint.setEnabled(true);
      industryHint.setHint(R.string.industry_hint);
    }
  }

  /**
   * getCount, getItem and getPosition read mData instead of ArrayAdapter's own storage, so
   * changeData can swap the whole list without touching the list first passed to super.
   */
  public static class IndustryAdapter extends ArrayAdapter<Industry> {
    private Context mContext;
    private TextView mDisplayView;
    private LayoutInflater mInflater;
    private List<Industry> mData;

    public IndustryAdapter(Context context, int resource, List<Industry> objects) {
      super(context, resource, objects);
      mContext = context;
      mInflater = LayoutInflater.from(context);
      mData = objects;
    }

    private void bindView(View v, Industry i) {
      if (v instanceof TextView) {
        v.setTag(i);
        ((TextView) v).setText(i.getIndustry());
      }
    }

    public void changeData(List<Industry> data) {
      mData = data;
      notifyDataSetChanged();
    }

    public int getCount() {
      return mData.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.country_code_dropdown, parent, false);
      }
      bindView(convertView, getItem(position));
      return convertView;
    }

    public long getItemId(int position) {
      return getItem(position).getId();
    }

    /**
     * Linear search using equals; returns -1 when the item is absent.
     */
    public int getPosition(Industry item) {
      int count = mData.size();
      for (int i = 0; i < count; i++) {
        if (item.equals(mData.get(i))) {
          return i;
        }
      }
      return -1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.industry_view, parent, false);
        // Only the first inflated closed view is remembered, and setError marks that view.
        mDisplayView = (TextView) convertView;
      }
      bindView(convertView, getItem(position));
      return convertView;
    }

    public void setError() {
      if (mDisplayView != null)
        mDisplayView.setError(mContext.getString(R.string.industry_missing));
    }

    @Override
    public Industry getItem(int position) {
      return mData.get(position);
    }
  }

  /**
   * Keeps ArrayAdapter's own array storage and changes only the layouts: country_code_dropdown for
   * drop-down rows and mobile_staff_view for the closed view.
   */
  public static class MobileStaffAdapter extends ArrayAdapter<String> {
    private Context mContext;
    private TextView mDisplayView;
    private LayoutInflater mInflater;

    public MobileStaffAdapter(Context context, int resource, String[] objects) {
      super(context, resource, objects);
      mContext = context;
      mInflater = LayoutInflater.from(context);
    }

    private void bindView(View v, String s) {
      if (v instanceof TextView) {
        ((TextView) v).setText(s);
      }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.country_code_dropdown, parent, false);
      }
      bindView(convertView, getItem(position));
      return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.mobile_staff_view, parent, false);
        mDisplayView = (TextView) convertView;
      }
      bindView(convertView, getItem(position));
      return convertView;
    }

    public void setError() {
      if (mDisplayView != null)
        mDisplayView.setError(mContext.getString(R.string.mobile_staff_missing));
    }
  }

  /**
   * super receives no objects, so the base storage stays empty. getCount, getItem and getPosition
   * are overridden to read mCountries, which holds the caller's list by reference.
   */
  public static class CountryCodeAdapter extends ArrayAdapter<CountryInfo> {
    private TextView mCurrentView;
    private ArrayList<CountryInfo> mCountries = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public CountryCodeAdapter(Context context, int resource, ArrayList<CountryInfo> countries) {
      super(context, resource);
      mContext = context;
      this.mCountries = countries;
      mLayoutInflater = LayoutInflater.from(context);
    }

    private void bindView(View v, int position) {
      if (v instanceof TextView) {
        ((TextView) v).setText(getItem(position).getDisplayName());
      }
    }

    @Override
    public int getCount() {
      return mCountries.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = mLayoutInflater.inflate(R.layout.country_code_dropdown, parent, false);
      }
      bindView(convertView, position);
      return convertView;
    }

    @Override
    public CountryInfo getItem(int position) {
      return mCountries.get(position);
    }

    public int getPosition(CountryInfo item) {
      return mCountries.indexOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = mLayoutInflater.inflate(R.layout.country_codes_view, parent, false);
      }
      // Updated on every bind, so setError marks the most recently bound closed view.
      mCurrentView = (TextView) convertView;
      bindView(convertView, position);
      return convertView;
    }

    public void setError() {
      mCurrentView.setError("Please select a Country");
    }
  }
}
