/*
 * Represents a note as a key/value record, read and written through Entity's getValue/setValue
 * under the key constants below. The typed getters parse stored text into numbers, flags and the
 * NoteType and Status enums. When the text does not match, they fall back to NOTE and DEFAULT.
 * toRequestString turns the note into one <note> XML element, choosing which elements to emit from
 * the sync mode, visit id, parent id, status and note type. getPaymentURL instead hands all the
 * values to a setter obtained from WebApi and returns its result's entity.
 */
package com.jalvatra.geoop.api;

import com.jalvatra.geoop.api.v1.WebApi;

public class Note extends Entity {
	/**
	 * Enum names are stored lower-case by setNoteType, while toGpString gives the request-side
	 * label, which differs from the name for NOTE_INVOICE (invoice) and NOTE_QUOTE (quote).
	 */
	public enum NoteType {
		NOTE, PART, TIME, TIMER, PAYMENT, PARCEL, UNKNOWN, NOTE_INVOICE, NOTE_QUOTE;

		public String toGpString() {
			switch (this) {
				case NOTE_INVOICE:
					return "invoice";
				case PART:
					return "part";
				case TIME:
					return "time";
				case TIMER:
					return "timer";
				case PAYMENT:
					return "payment";
				case PARCEL:
					return "parcel";
				case NOTE_QUOTE:
					return "quote";
				// The default label sits just above case NOTE and falls through to it, so UNKNOWN,
				// the only constant without its own case, is also written as note.
				default:
				case NOTE:
					return "note";
			}
		}
	}

	public enum Status {
		DEFAULT, QUOTE;

		/**
		 * Matches the enum name case-insensitively, e.g. "quote" gives QUOTE; null, empty or
		 * unknown text throws inside the try and yields DEFAULT.
		 */
		public static Status fromString(final String status) {
			Status result = Status.DEFAULT;

			try {
				result = Status.valueOf(status.toUpperCase());
			} catch (final Exception e) {
				result = Status.DEFAULT;
			}

			return result;
		}
	}
	/**
	 * Keys under which the note's values are stored; toRequestString also uses several of them as
	 * XML element names.
	 */
	public static final String ID = "id";
	public static final String VISIT_ID = "job_users_id";
	public static final String QUANTITY = "quantity";
	public static final String STATUS = "status";
	public static final String DESCRIPTION = "description";
	public static final String SUB_TOTAL = "sub_total";
	public static final String TAX = "tax";
	public static final String TOTAL = "total";
	public static final String JOB_ID = "jobid";
	public static final String PARENTID = "parentid";
	public static final String GEO_PAY_ADD_FEES = "geo_pay_add_fees";
	public static final String GEO_PAY_SMS_CHANNEL = "geo_pay_sms_channel";
	public static final String GEO_PAY_EMAIL_CHANNEL = "geo_pay_email_channel";
	public static final String GEOPAY_INVOICE_NUMBER = "geo_pay_invoice_number";
	public static final String TIME_START = "time_start";
	public static final String INTEGRATION_KEY = "integration_key";
	public static final String BARCODE = "barcode";
	public static final String MOBIUSER_ID = "mobiuserid";
	public static final String INVOICE = "invoice";
	public static final String DELETE_FILE = "delfile";
	public static final String NOTE_TYPE = "note_type";
	public static final String COMPANY = "company";
	public static final String DELETE = "delete";
    public static final String MEDIA = "media";
    public static final String FILE_TYPE = "file_type";

	public static final String ITEM_CODE = "item_code";
	public static final String UNIT_COST = "unit_cost";
	public static final String TASK_ID = "task_id";

	public static final String NAME_FIRST = "name_first";

	public static final String NAME_LAST = "name_last";

	public static final String INVOICE_ID = "invoiceid";

	public Note(IValues values) {
		super(values);
	}

	/**
	 * Joins id and file type with a dot, e.g. id 42 and file type jpg give 42.jpg; returns an
	 * empty string when hasAttachment is false.
	 */
	public String getAttachmentName() {
		String result = "";
		if (hasAttachment()) {
			final StringBuilder builder = new StringBuilder();
			builder.append(getId());
			builder.append(".");
			builder.append(getFileType());
			result = builder.toString();
		}

		return result;
	}

	public String getBarcode() {
		return getValue(BARCODE);
	}

	public String getCompany() {
		return getValue(COMPANY);
	}
    public String getDescription() {
        return getValue(DESCRIPTION);
    }

    public String getFileType() {
        return getValue(FILE_TYPE);
    }

	public boolean getGeoPayAddFees() {
		return getValueAsBoolean(GEO_PAY_ADD_FEES);
	}

	public boolean getGeoPayEmail() {
		return getValueAsBoolean(GEO_PAY_EMAIL_CHANNEL);
	}

	public String getGeoPayInvoiceNumber() {
		return getValue(GEOPAY_INVOICE_NUMBER);
	}

	public boolean getGeoPaySms() {
		return getValueAsBoolean(GEO_PAY_SMS_CHANNEL);
	}

	public String getIntegrationKey() {
		return getValue(INTEGRATION_KEY);
	}

	public boolean getInvoice() {
		return getValueAsBoolean(INVOICE);
	}

	public long getInvoiceId() {
		return getValueAsLong(INVOICE_ID);
	}

	public String getItemCode() {
		return getValue(ITEM_CODE);
	}

	public long getJobId() {
		return getValueAsLong(JOB_ID);
	}

    public String getMedia() {
        return getValue(MEDIA);
    }

	public String getNameFirst() {
		return getValue(NAME_FIRST);
	}

	public String getNameLast() {
		return getValue(NAME_LAST);
	}

	/**
	 * Return type of a note.
	 * 
	 * @return NoteType - type of a note.
	 */
	public NoteType getNoteType() {
		// Two-step lookup: the stored text is first matched against enum names, so note_invoice
		// gives NOTE_INVOICE; if that throws, it is matched against toGpString labels, so invoice
		// also gives NOTE_INVOICE.
		NoteType result;

		try {
			final String typeStr = getValue(NOTE_TYPE);

			result = NoteType.valueOf(typeStr.toUpperCase());
		} catch (final Exception e) {
			// Null or unmatched text ends on NOTE, because equalsIgnoreCase(null) is false for
			// every label.
			result = NoteType.NOTE;
			final String typeStr = getValue(NOTE_TYPE);
			for (final NoteType type : NoteType.values()) {
				if (type.toGpString().equalsIgnoreCase(typeStr)) {
					result = type;
					break;
				}
			}
		}

		return result;
	}

	public long getParentId() {
		return getValueAsLong(PARENTID);
	}

	public String getPaymentURL() {
		// Passes all of this note's values, with the argument 1, to the setter supplied by WebApi
		// and returns the string entity from its result.
		final Setter<String> setter = WebApi.getPaymentURLSetter();
		final SetterResult<String> result = setter.set(getValues(), 1);
		final String url = result.getEntity();

		return url;
	}

	public float getQuantity() {
		return getValueAsFloat(QUANTITY);
	}

	/**
	 * Return status of a note.
	 * 
	 * @return Status. If no status is set - return default status.
	 */
	public Status getStatus() {
		// setStatus stores the upper-case enum name, but setStatusString stores any text, which
		// fromString maps back case-insensitively.
		return Status.fromString(getValue(STATUS));
	}

	public float getSubtotal() {
		return getValueAsFloat(SUB_TOTAL);
	}

	public Long getTaskId() {
		return getValueAsLongObject(TASK_ID);
	}

	public float getTax() {
		return getValueAsFloat(TAX);
	}

	public long getTimeStart() {
		return getValueAsLong(TIME_START);
	}

	public float getTotal() {
		return getValueAsFloat(TOTAL);
	}

	public Float getUnitCost() {
		return getValueAsFloatObject(UNIT_COST);
	}

	public long getUserId() {
		return getValueAsLong(MOBIUSER_ID);
	}

	public long getVisitId() {
		return getValueAsLong(VISIT_ID);
	}

	public boolean hasAttachment() {
        // An attachment is assumed whenever the media value is non-empty; getAttachmentName builds
        // a name only in that case.
        return getMedia().length() > 0;
	}

	public boolean hasParent() {
		// A parent id of zero or less means no parent.
		return getParentId() > 0;
	}

	public boolean isDeleteFile() {
		return getValueAsBoolean(DELETE_FILE);
	}
	
	public boolean isInvoiced() {
		// Invoiced means a positive invoice id; the boolean invoice flag is stored separately and
		// not consulted here.
		return getInvoiceId() > 0;
	}

	public void setBarcode(final String barcode) {
		setValue(BARCODE, barcode);
	}


	public void setCompany(final String company) {
		setValue(COMPANY, company);
	}

	public void setDeleteFile(boolean deleteFile) {
		setValue(DELETE_FILE, deleteFile);
	}

	public void setDescription(final String description) {
		setValue(DESCRIPTION, description);
	}

    public void setFileType(final String fileType) {
        setValue(FILE_TYPE, fileType);
    }

	public void setGeoPayAddFees(boolean value) {
		setValue(GEO_PAY_ADD_FEES, value);
	}
	public void setGeoPayEmailChannel(boolean value) {
		setValue(GEO_PAY_EMAIL_CHANNEL, value);
	}
	public void setGeoPaySmsChannel(boolean value) {
		setValue(GEO_PAY_SMS_CHANNEL, value);
	}

	public void setGeopayInvoiceNumber(final String invNumber) {
		setValue(GEOPAY_INVOICE_NUMBER, invNumber);
	}

	public void setIntegrationKey(final String key) {
		setValue(INTEGRATION_KEY, key);
	}

	public void setInvoice(boolean value) {
		setValue(INVOICE, value);
	}

	public void setInvoiceId(final long value) {
		setValue(INVOICE_ID, value);
	}

	public void setItemCode(final String code) {
		setValue(ITEM_CODE, code);
	}

	public void setJobId(final long jobId) {
		setValue(JOB_ID, jobId);
	}

    public void setMedia(final String media) {
        setValue(MEDIA, media);
    }

	public void setNameFirst(final String nameFirst) {
		setValue(NAME_FIRST, nameFirst);
	}

	public void setNameLast(final String nameLast) {
		setValue(NAME_LAST, nameLast);
	}

	/**
	 * Set type for a note.
	 * 
	 * @param type
	 *            - type of a note.
	 */
	public void setNoteType(final NoteType type) {
		// Stores the lower-cased enum name, e.g. NOTE_QUOTE becomes note_quote, which the first
		// lookup in getNoteType reads back.
		setValue(NOTE_TYPE, type.toString().toLowerCase());
	}

	/**
	 * Set type for a note as string.
	 * 
	 * @param typeStr
	 *            - Note type string.
	 */
	public void setNoteTypeString(final String typeStr) {
		// Null is stored as an empty string, which getNoteType resolves to NOTE.
		final String value = typeStr != null ? typeStr.toLowerCase() : "";
		setValue(NOTE_TYPE, value);
	}

	public void setParentId(final long parendId) {
		setValue(PARENTID, parendId);
	}

	public void setQuantity(final float quantity) {
		setValue(QUANTITY, quantity);
	}

	public void setStatus(final Status status) {
		setValue(STATUS, status.toString());
	}

	public void setStatusString(final String status) {
		setValue(STATUS, status);
	}

	public void setSubTotal(final float subTotal) {
		setValue(SUB_TOTAL, subTotal);
	}

	public void setTaskId(final Long value) {
		setValue(TASK_ID, value, true);
	}
	public void setTax(final float tax) {
		setValue(TAX, tax);
	}

	public void setTimeStart(final long timeStart) {
		setValue(TIME_START, timeStart);
	}

	public void setTotal(final float total) {
		setValue(TOTAL, total);
	}

	public void setUnitCost(final Float unitCost) {
		setValue(UNIT_COST, unitCost, true);
	}

	public void setUserId(final long userId) {
		setValue(MOBIUSER_ID, userId);
	}
	
	public void setVisitId(final long visitId) {
		setValue(VISIT_ID, visitId);
	}

	/**
	 * The mode is echoed as sync_status and also selects the header: 5 adds noteid, plus delfile
	 * only when that flag is set; 6 adds noteid with delete set to true; any other mode sends no
	 * noteid.
	 */
	public String toRequestString(final int mode) {

		StringBuilder builder = new StringBuilder();

		builder.append("<note>");

		if (mode == 5) {
			builder.append("<noteid>");
			builder.append(getId());
			builder.append("</noteid>");
			
			if (isDeleteFile()) {
			    builder.append("<");
	            builder.append(DELETE_FILE);
	            builder.append(">");
	            builder.append(isDeleteFile());
	            builder.append("</");
	            builder.append(DELETE_FILE);
	            builder.append(">");
			}
		}
		
		if (mode == 6) {
		    builder.append("<noteid>");
            builder.append(getId());
            builder.append("</noteid>");

			builder.append("<").append(DELETE).append(">");
			builder.append("true");
			builder.append("</").append(DELETE).append(">");
		}

		builder.append("<jobid>");
		builder.append(getJobId());
		builder.append("</jobid>");

		// job_users_id is left out when the visit id is zero or negative.
		if (getVisitId()> 0) {
			builder.append("<job_users_id>");
			builder.append(getVisitId());
			builder.append("</job_users_id>");
		}
        
        builder.append("<sync_status>");
        builder.append(mode);
        builder.append("</sync_status>");

		builder.append("<");
		builder.append(MOBIUSER_ID);
		builder.append(">");
		builder.append(getUserId());
		builder.append("</");
		builder.append(MOBIUSER_ID);
		builder.append(">");

		builder.append("<");
		builder.append(TIME_START);
		builder.append(">");
		builder.append(getTimeStart());
		builder.append("</");
		builder.append(TIME_START);
		builder.append(">");

		builder.append("<");
		builder.append(DESCRIPTION);
		builder.append(">");
		// Only the description passes through escapeXml; the other values are appended as their
		// getters return them.
		builder.append(escapeXml(getDescription()));
		builder.append("</");
		builder.append(DESCRIPTION);
		builder.append(">");

		builder.append("<");
		builder.append(NOTE_TYPE);
		builder.append(">");
		// Written with the toGpString label, so a stored note_invoice goes out as invoice and
		// UNKNOWN as note.
		builder.append(getNoteType().toGpString());
		builder.append("</");
		builder.append(NOTE_TYPE);
		builder.append(">");

		builder.append("<");
		builder.append(INVOICE);
		builder.append(">");
		builder.append(getInvoice());
		builder.append("</");
		builder.append(INVOICE);
		builder.append(">");

		builder.append("<");
		builder.append(STATUS);
		builder.append(">");
		// Appends the enum name, DEFAULT or QUOTE.
		builder.append(getStatus());
		builder.append("</");
		builder.append(STATUS);
		builder.append(">");

		builder.append("<");
		builder.append(GEO_PAY_EMAIL_CHANNEL);
		builder.append(">");
		builder.append(getGeoPayEmail());
		builder.append("</");
		builder.append(GEO_PAY_EMAIL_CHANNEL);
		builder.append(">");

		builder.append("<");
		builder.append(GEO_PAY_SMS_CHANNEL);
		builder.append(">");
		builder.append(getGeoPaySms());
		builder.append("</");
		builder.append(GEO_PAY_SMS_CHANNEL);
		builder.append(">");

		builder.append("<");
		builder.append(GEO_PAY_ADD_FEES);
		builder.append(">");
		builder.append(getGeoPayAddFees());
		builder.append("</");
		builder.append(GEO_PAY_ADD_FEES);
		builder.append(">");

		builder.append("<");
		builder.append(BARCODE);
		builder.append(">");
		builder.append(getBarcode());
		builder.append("</");
		builder.append(BARCODE);
		builder.append(">");
        
		// A parent id is sent only for DEFAULT-status notes with a positive parent, so QUOTE notes
		// never carry it.
		if (getParentId() > 0 && getStatus() == Status.DEFAULT) {
		    builder.append("<");
	        builder.append(PARENTID);
	        builder.append(">");
	        builder.append(getParentId());
	        builder.append("</");
	        builder.append(PARENTID);
	        builder.append(">");
		}
        
		builder.append("<");
		builder.append(ITEM_CODE);
		builder.append(">");
		builder.append(getItemCode());
		builder.append("</");
		builder.append(ITEM_CODE);
		// The closing item_code tag and the opening quantity tag are joined in this one append.
		builder.append("><");

		builder.append(QUANTITY);
		builder.append(">");
		// A float is appended through its string form, so a quantity of 2 goes out as 2.0.
		builder.append(getQuantity());
		builder.append("</");
		builder.append(QUANTITY);
		builder.append(">");
		// Type-specific elements: PART adds unit_cost, TIME and TIMER add task_id and unit_cost,
		// NOTE adds file_type, and every other type adds nothing.
		switch (getNoteType()) {
		case PART:
			builder.append("<");
			builder.append(UNIT_COST);
			builder.append(">");
			// The raw stored text is used rather than getUnitCost, so the value goes out exactly
			// as stored.
			builder.append(getValue(UNIT_COST));
			builder.append("</");
			builder.append(UNIT_COST);
			builder.append(">");
			break;
		case TIME:
		case TIMER:
			builder.append("<");
			builder.append(TASK_ID);
			builder.append(">");
			builder.append(getValue(TASK_ID));
			builder.append("</");
			builder.append(TASK_ID);
			builder.append(">");
			builder.append("<");
			builder.append(UNIT_COST);
			builder.append(">");
			builder.append(getValue(UNIT_COST));
			builder.append("</");
			builder.append(UNIT_COST);
			builder.append(">");
			break;
		case NOTE:
			builder.append("<");
			builder.append(FILE_TYPE);
			builder.append(">");
			builder.append(getFileType());
			builder.append("</");
			builder.append(FILE_TYPE);
			builder.append(">");
			break;
		default:
			break;
		}

		builder.append("</note>");

		return builder.toString();
	}

	/**
	 * Replaces & first so the ampersands introduced by the later entities are not escaped a second
	 * time, e.g. a<b & c becomes a&lt;b &amp; c; null is returned unchanged.
	 */
	private static String escapeXml(final String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

}
