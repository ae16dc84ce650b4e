/*
 * Holds a user's permission flags parsed from a <permissions> XML document and answers boolean
 * checks by key. The string parse encodes the XML as UTF-8 and delegates to the Reader overload.
 * The Reader and InputStream overloads each feed a KXmlParser to the private parse, which stores
 * every child of the <user> element in a Values object as tag name to text. Each getter reads one
 * key constant through getValueAsBoolean, except a few that return true without reading any key.
 * The string overload swallows errors and returns null, while the others throw them.
 */
package com.jalvatra.geoop.api;

import com.jalvatra.geoop.api.v1.Values;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import roboguice.util.Ln;

public class Permissions extends Entity {

	/**
	 * Only children of the user element under this root are stored; other elements directly under
	 * the root are skipped.
	 */
	private static final String ROOT = "permissions";
	private static final String USER = "user";

	/**
	 * Key values equal the tag names inside <user>, because parse stores each value under its tag
	 * name.
	 */
	private static final String ADMIN = "admin";
	private static final String MY_JOB = "jobsimade";
	private static final String VIEW_UNASSIGNED_JOBS = "freejobs";
	private static final String ALL_JOBS = "alljobs";
	private static final String CLIENTS = "clients";
	private static final String STAFF = "staff";
	private static final String VIEW_RATES = "viewrates";
	private static final String INVOICING = "invoice";
	private static final String CREATE_CLIENT = "makejobs";
	private static final String EDIT_CLIENT = "editclients";
	private static final String CREATE_JOB = "makejobs";
	private static final String EDIT_JOB = "editjobs";
	private static final String EDIT_STAFF = "editstaff";
	private static final String VIEW_NOTES = "viewnotesandfiles";
	private static final String EDIT_NOTES = "editnotes";
	private static final String VIEW_FORMS = "view_forms";
	private static final String ADD_FORM = "add_form";
	private static final String EDIT_ONGOING_VISITS = "editongoingvisits";
	private static final String IS_ASSIANABLE_TO_VISITS = "assignable";
	private static final String ASSIGN_VISITS = "assignvisits";
	private static final String EDIT_PAST_VISIT = "editpastvisits";
	private static final String ACESS_VISITS = "accessvisits";
	private static final String ACCESS_JOB_DETAILS = "accessjobdetails";
	private static final String EDIT_JOB_DETAILS = "editjobdetails";
	private static final String ACCESS_NOTES = "accessnotes";
	private static final String ACCESS_JOB_TABS = "accessjobstabs";
	private static final String MFA_ENABLED = "mfa_enabled";
	private static final String MFA_MANDATORY = "mfa_mandatory";
	
	
	private static final String LIMIT_JOB_ACCESS = "limitjob";
	private static final String VIEW_ONLY_SALE_PRICE_RATE  = "viewonlyprice";
	private static final String ALLOW_CLIENT_LOGIN = "asclient";
	private static final String HIDE_MESSAGES = "messagehide";
	private static final String VIEW_ONLY_CHARGES_PARTS_PAYMENTS = "viewparts";
	private static final String VIEW_ONLY_NOTES_SIGNATURES_FILES = "viewnotes";
	

	/**
	 * Any failure, including a null xml or a malformed document, is logged and yields null instead
	 * of an exception, so callers must check for null.
	 */
	public static Permissions parse(final String xml)
	{
		Permissions result = null;
		
		try
		{
			final InputStream inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			final Reader reader = new InputStreamReader(inputStream);
			result = Permissions.parse(reader);			
		}
		catch (final Exception e) 
		{
			Ln.e("Xml Parsing Exception");
			e.printStackTrace();
		}

		return result;
	}

	
	public Permissions(IValues values) {
		super(values);
	}
	
	/**
	 * Each getter returns the flag for one key through getValueAsBoolean, boxed as Boolean.
	 */
	public Boolean getIsAdmin() {
		return getValueAsBoolean(ADMIN);
	}
	
	public Boolean getCanViewMyJob() {
		return getValueAsBoolean(MY_JOB);
	}

	/* Jobs { */
	public Boolean getCanViewClient() {
		return getValueAsBoolean(CLIENTS);
	}
	
	public Boolean getCanAddClients() {
		return getValueAsBoolean(CREATE_CLIENT);
	}
	
	public Boolean getCanEditClients() {
		return getValueAsBoolean(EDIT_CLIENT);
	}
	
	public Boolean getCanViewAllJobs() {
		return getValueAsBoolean(ALL_JOBS);
	}
	
	public Boolean getCanAddJobs() {
		return getValueAsBoolean(CREATE_JOB);
	}
	
	public Boolean getCanEditJobs() {
		// Returns true without reading any parsed key.
		return true;
	}

	/* } */
	/* Visits { */
	public Boolean getCanAccessVisits() {
		return getValueAsBoolean(ACESS_VISITS);
	}
	
	public Boolean getCanEditOngoingVisits() {
		return getValueAsBoolean(EDIT_ONGOING_VISITS);
	}
	
	public Boolean getCanAssignVisits() {
		return getValueAsBoolean(ASSIGN_VISITS);
	}
	
	public Boolean getCanEditPastVisit() {
		return getValueAsBoolean(EDIT_PAST_VISIT);
	}

	/* } */
	/* Job Details { */
	public Boolean getCanAcessJobDetails() {
		return getValueAsBoolean(ACCESS_JOB_DETAILS);
	}
	
	public Boolean getCanEditJobDetails() {
		return getValueAsBoolean(EDIT_JOB_DETAILS);
	}

	/* } */
	/* Forms { */
	/**
	 * Always returns 'true'.
	 */
	public Boolean getViewForms() {
		return true;
	}

	/**
	 * Always returns 'true'.
	 */
	public Boolean getAddForm() {
		return true;
	}
	/* } */
	
	/* Rates { */
	public Boolean getCanEditStaff() {
		return getValueAsBoolean(EDIT_STAFF);
	}
	
	public Boolean getCanViewStaff() {
		return getValueAsBoolean(STAFF);
	}
	
	public Boolean getCanViewRates() {
		return getValueAsBoolean(VIEW_RATES);
	}
	
	/* } */
	/* Notes { */
	public Boolean getCanAccessNotes() {
		return getValueAsBoolean(ACCESS_NOTES);
	}
	
	public Boolean getCanEditNotes() {
		return getValueAsBoolean(EDIT_NOTES);
	}
	
	public Boolean getCanViewNotes() {
		return getValueAsBoolean(VIEW_NOTES);
	}
	
	/* } */
	/* Job Tabs { */
	public Boolean getCanAccessJobTabs() {
		return getValueAsBoolean(ACCESS_JOB_TABS);
	}
	/* } */
	/* MFA { */
	public Boolean isMFAEnabled() {
		return getValueAsBoolean(MFA_ENABLED);
	}
	
	public Boolean isMFAMandatory() {
		return getValueAsBoolean(MFA_MANDATORY);
	}
	/* } */

	public static Permissions parse(final Reader reader) throws XmlPullParserException, IOException {
		final KXmlParser parser = new KXmlParser();
		parser.setInput(reader);
		
		return Permissions.parse(parser);
	}

	public static Permissions parse(final InputStream inputStream) throws XmlPullParserException, IOException {
		final KXmlParser parser = new KXmlParser();
		// Here the parser itself decodes the stream as UTF-8.
		parser.setInput(inputStream, "UTF-8");
		
		return Permissions.parse(parser);
	}

	/**
	 * Expected shape is <permissions> containing a <user> element whose children each hold one
	 * text value, e.g. <admin>true</admin> is stored as admin with the text true.
	 */
	private static Permissions parse(KXmlParser parser) throws XmlPullParserException, IOException {
		final Values values = new Values();
		// The Values instance is created and handed to the constructor before the loop below fills
		// it.
		final Permissions permission = new Permissions(values);
		String name;
		
		// Moves to the first element and requires it to be permissions; any other root makes
		// require throw XmlPullParserException.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, ROOT);
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			name = parser.getName();
			if (name.equals(USER)) {
				// Runs until the user end tag: nextText leaves the parser on each child's end tag,
				// so the next nextTag lands on the following child or on </user>.
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					name = parser.getName();
					String value = parser.nextText();
					values.put(name, value);
				}
			} else {
				// A non-user child is skipped with a single nextTag, which must land on its own
				// end tag, so such elements are expected to be empty; text inside them makes
				// nextTag throw.
				parser.nextTag();
			}
		}
		// Confirms the loop ended on </permissions>; anything after that end tag is not read.
		parser.require(XmlPullParser.END_TAG, null, ROOT);
		
		return permission;
	}
}
