/*
 * Sends a document request (type, action and optional job and note ids) to the legacy web API and
 * maps the outcome to a page result. On success the returned note is converted to the local model
 * and removed from or saved to the local notes table. A background sync is then requested and the
 * legacy response is passed to the notification handler. Errors become failures with a message and
 * a numeric code.
 */
package com.jalvatra.geoopmobee.api.v2.service.Documents;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.jalvatra.geoop.api.Note;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.models.CreateDocumentInstructions;
import com.jalvatra.geoopmobee.api.v2.response.EndpointLegacyApiNotificationHandler;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.util.HashMap;

public class CreateDocumentCommand extends PagedAction implements INetworkCommand {
	private CreateDocumentInstructions createDocumentInstructions;
	
	public CreateDocumentCommand(CreateDocumentInstructions createDocumentInstructions) {
		this.createDocumentInstructions = createDocumentInstructions;
	}
	
	@Override
	public ActionPageResult execute(int pageNumber) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", createDocumentInstructions.getType());
		params.put("action", createDocumentInstructions.getAction());
		long jobId = createDocumentInstructions.getJobId();
		// Ids of zero or below count as absent and are left out of the request.
		if (jobId > 0) {
			params.put("jobid", String.valueOf(jobId));
		}
		long noteId = createDocumentInstructions.getNoteId();
		if (noteId > 0) {
			params.put("noteid", String.valueOf(noteId));
		}
		
		SetterResult<Note> setterResult;
		try {
			setterResult = WebApi.manageDocument(params);
		} catch (Exception exc) {
			// Any exception from the call becomes a failure carrying its message, with code 1.
			return new ActionPageResultFailure(exc.getMessage(), 1, true);
		}
		
		SetterResult.ResultCode resultCode = setterResult.getCode();
		switch (resultCode) {
		case RESULT_OK: {
			try {
				com.jalvatra.geoopmobee.api.v2.models.Note note = com.jalvatra.geoopmobee.api.v2.models.Note.convertFromLegacyEntity(setterResult.getEntity());
				Dao<com.jalvatra.geoopmobee.api.v2.models.Note, Long> notesRepository = GeoopApplication.dbFactory.getNotesRepository();
				if (createDocumentInstructions.getAction().equals("delete")) {
					// Delete the note from local database.
					notesRepository.delete(note);
					note.setDelete(true);						
				} else {
					// Update the note in local database.
					notesRepository.deleteById(createDocumentInstructions.getNoteId());
					notesRepository.createOrUpdate(note);
					// Later callers of getCreateDocumentInstructions see the server's job and note
					// id with the original type and action.
					createDocumentInstructions = new CreateDocumentInstructions(note.getJob(), note.getId(), createDocumentInstructions.getType(), createDocumentInstructions.getAction());
				}
				GeoopApplication.instance().requestImmediateBackgroundSync(false);
				new EndpointLegacyApiNotificationHandler().handle(setterResult);
				return new ActionPageResultSuccess("Document successfully created/updated.");
			} catch (Exception ex) {
				// Failures while storing the result are reported to the bug tracker and returned
				// as code 4 with a generic message.
				GeoopApplication.getBugTraker().logAndSendError(ex);
				return new ActionPageResultFailure("Internal program error. Please log-out and re-log in.",
						4, true);
			}
		}
		case FROM_SERVER: {
			final String resultMessage = setterResult.getMessage();
			if (resultMessage != null && resultMessage.startsWith("http_redirect:")) {
				// This means accounting credentials has expired, and we need to refresh integration credentials.
				String externalUrl = resultMessage;
				// The full message, prefix included, is passed along as the redirect URL with code
				// 7.
				return new ActionPageResultFailure("You need to renew your integration credentials. Type here to be redirected to your invoicing provider to complete the registration process.",
						7, true, externalUrl);
			}
			new ActionPageResultFailure(resultMessage, 1, true);
		}
		// Deliberately fall through... for FROM_SERVER exception.
		default: {
			// Reached for other result codes and for FROM_SERVER messages without the redirect
			// prefix; a null or empty message gets a generic text.
			if (TextUtils.isEmpty(setterResult.getMessage())) {
				return new ActionPageResultFailure("CreateDocumentCommand - An unexpected error occurred while performing request.",
						1, true);
			} else {
				return new ActionPageResultFailure(setterResult.getMessage(),
						1, true);
			}
		}
		}
	}

	public CreateDocumentInstructions getCreateDocumentInstructions() {
		return createDocumentInstructions;
	}
}
