/*
 * Keeps the signed-in user's profile and feature flags as one row of the ORMLite table
 * "authentication", filled from the legacy API's LoggedUser by convertFromLegacyEntity. Username,
 * password and the task list are marked not persisted, so they live only on the in-memory object.
 * Permissions are not stored here at all; getPermissions parses them from saved preferences on
 * each call. The QuickBooks setting is a single int that three methods read as nested levels.
 */
package com.jalvatra.geoopmobee.api.v2.models;

import com.fasterxml.jackson.annotation.JsonView;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalvatra.geoop.api.Permissions;
import com.jalvatra.geoopmobee.api.v2.provider.ObservableDaoImpl;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(daoClass=ObservableDaoImpl.class, tableName = "authentication")
public class LoggedUser implements IdentityInterface {

	/**
	 * With id = true this is the primary key, supplied by the caller and not generated, so the
	 * legacy user's id becomes the row key.
	 */
	@DatabaseField(id = true, columnName = "id")
	private long id;
	
	@DatabaseField(columnName = "name_first")
	private String firstName;
	
	@DatabaseField(columnName = "name_last")
	private String lastName;
	
	@DatabaseField(columnName = "company")
	private String company;
	
	@DatabaseField(columnName = "sms_allow")
	private boolean allowSms;
	
	@DatabaseField(columnName = "billing_customer")
	private boolean hasBillingCustomer;
	
	@DatabaseField(columnName = "hourly_rate")
	private float hourlyRate;
	
	@DatabaseField(columnName = "confirm")
	private boolean confirm;
	
	@DatabaseField(columnName = "country_code")
	private String countryCode;
	
	@DatabaseField(columnName = "version")
	private String version;
	
	@DatabaseField(columnName = "parts_search")
	private boolean hasPartsSearch;
	
	@DatabaseField(columnName = "quotes")
	private boolean hasQuoteEnabled;
	
	@DatabaseField(columnName = "admin")
	private boolean isAdmin;
	
	@DatabaseField(columnName = "view_rates")
	private boolean hasViewRates;
	
	@DatabaseField(columnName = "account_id")
	private long accountId;
	
	@DatabaseField(columnName = "invoicing")
	private boolean hasInvoicing;
	
	@DatabaseField(columnName = "hasDemoData")
	private boolean demoData;
	
	/**
	 * Single level code read by hasQuickBooks, hasQuickBooksPlus and
	 * hasQuickBooksPlusHideEstimate.
	 */
	@DatabaseField(columnName = "hasQBO")
	private int quickBooks;
	
	/**
	 * persisted = false keeps this value out of the table, so it lasts only as long as the object;
	 * the same applies to password and tasks.
	 */
	@JsonView(Views.INTERNAL.class)
	@DatabaseField(persisted = false)
	private String username;
	
	@JsonView(Views.INTERNAL.class)
	@DatabaseField(persisted = false)
	private String password;
	
	@JsonView(Views.INTERNAL.class)
	@DatabaseField(persisted = false)
	private List<Task> tasks;

	/**
	 * Returns null for null input. The SMS and confirm flags arrive as strings and go through
	 * Boolean.parseBoolean, so only "true" in any letter case sets them, while null or any other
	 * text gives false. Tasks are converted one by one, in order, into a list sized to the input.
	 * When the legacy list is null or empty, setTasks is never called and tasks stays null rather
	 * than becoming an empty list.
	 */
	public static LoggedUser convertFromLegacyEntity(com.jalvatra.geoop.api.LoggedUser in) {
		if (in == null) {
			return null;
		}
		
		LoggedUser out = new LoggedUser();
		out.setId(in.getId());
		out.setFirstName(in.getNameFirst());
		out.setLastName(in.getNameLast());
		out.setCompany(in.getComapny());
		out.setAllowSms(Boolean.parseBoolean(in.getSMSAllow()));
		out.setHasBillingCustomer(in.hasBillingCustomer());
		out.setHourlyRate(in.getHourlyRate());
		out.setConfirm(Boolean.parseBoolean(in.getConfirm()));
		out.setCountryCode(in.getCountryCode());
		out.setVersion(in.getVersion());
		out.setHasPartsSearch(in.searchParts());
		out.setHasQuoteEnabled(in.hasQuoteEnabled());
		out.setIsAdmin(in.isAdmin());
		out.setHasViewRates(in.canViewRates());
		out.setAccountId(in.getAccountId());
		out.setHasInvoicing(in.hasInvoicingEnabled());
		out.setDemoData(in.hasDemoData());
		out.setQuickBooks(in.getQuickBooksType());
		out.setUsername(in.getUsername());
		out.setPassword(in.getPassword());
		
		ArrayList<com.jalvatra.geoop.api.Task> legacy_tasks = in.getTasks();
		if ((legacy_tasks != null) && (!legacy_tasks.isEmpty())) {
			ArrayList<Task> tasks = new ArrayList<Task>(legacy_tasks.size());
			for (com.jalvatra.geoop.api.Task legacy_task : legacy_tasks) {
				tasks.add(Task.convertFromLegacyEntity(legacy_task));
			}
			out.setTasks(tasks);
		}
		
		return out;
	}
	
	/**
	 * Thin wrapper over Permissions.parse, used only by getPermissions.
	 */
	private Permissions formatPermissions(String permissions) {
		return Permissions.parse(permissions);
	}
	
	public long getAccountId() {
		return accountId;
	}

	public String getCompany() {
		return company;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getFirstName() {
		return firstName;
	}

	public float getHourlyRate() {
		return hourlyRate;
	}

	public long getId() {
		return id;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPassword() {
		return password;
	}
	
	/**
	 * Reads the stored permission string from Preferences through the application instance and
	 * parses it afresh on every call. The result therefore follows the current preferences rather
	 * than any value held on this object.
	 */
	public Permissions getPermissions() {
		return formatPermissions(Preferences.getLoggedInUserPermissions(GeoopApplication.instance()));
	}

	public List<Task> getTasks() {
		return tasks;
	}
	
	public String getUsername() {
		return username;
	}

	public String getVersion() {
		return version;
	}
	
	/**
	 * True for any non-zero code, so the default 0 means no QuickBooks.
	 */
	public boolean hasQuickBooks() {
		return quickBooks != 0 ? true : false;
	}

	/**
	 * True only for 200 or 300. For example, 200 passes here and in hasQuickBooks but fails
	 * hasQuickBooksPlusHideEstimate.
	 */
	public boolean hasQuickBooksPlus() {
		if (quickBooks == 200 || quickBooks == 300) {
			return true;
		}

		return false;
	}

	/**
	 * Only code 300 passes, and that code also satisfies both broader checks.
	 */
	public boolean hasQuickBooksPlusHideEstimate() {
		if (quickBooks == 300) {
			return true;
		}

		return false;
	}
	
	public boolean isAdmin() {
		return isAdmin;
	}

	public boolean isAllowSms() {
		return allowSms;
	}

	public boolean isConfirm() {
		return confirm;
	}

	public boolean isDemoData() {
		return demoData;
	}

	public boolean isHasBillingCustomer() {
		return hasBillingCustomer;
	}

	public boolean isHasInvoicing() {
		return hasInvoicing;
	}

	public boolean isHasPartsSearch() {
		return hasPartsSearch;
	}

	public boolean isHasQuoteEnabled() {
		return hasQuoteEnabled;
	}

	public boolean isHasViewRates() {
		return hasViewRates;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public void setAllowSms(boolean allowSms) {
		this.allowSms = allowSms;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setDemoData(boolean demoData) {
		this.demoData = demoData;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setHasBillingCustomer(boolean hasBillingCustomer) {
		this.hasBillingCustomer = hasBillingCustomer;
	}

	public void setHasInvoicing(boolean hasInvoicing) {
		this.hasInvoicing = hasInvoicing;
	}

	public void setHasPartsSearch(boolean hasPartsSearch) {
		this.hasPartsSearch = hasPartsSearch;
	}

	public void setHasQuoteEnabled(boolean hasQuoteEnabled) {
		this.hasQuoteEnabled = hasQuoteEnabled;
	}

	public void setHasViewRates(boolean hasViewRates) {
		this.hasViewRates = hasViewRates;
	}

	public void setHourlyRate(float hourlyRate) {
		this.hourlyRate = hourlyRate;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setIsAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setQuickBooks(int quickBooks) {
		this.quickBooks = quickBooks;
	}
	
	public void setTasks(List<Task> tasks) {
		this.tasks = tasks;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
