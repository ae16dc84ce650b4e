/*
 * Downloads the notes of one job, or one note of that job when noteId is nonzero, and passes them
 * to dbFactory.handleNoteResponse. execute returns a failure without calling the server when there
 * is no network (code 8) or when the job still has pending uploads (code 9). An authentication
 * error removes the account and returns code 6. Any other getter error returns its message as a
 * failure. Legacy notes that convert to null are dropped before the response is stored.
 */
package com.jalvatra.geoopmobee.api.v2.service.notes;

import com.jalvatra.geoop.api.Getter;
import com.jalvatra.geoop.api.GetterError;
import com.jalvatra.geoop.api.Note;
import com.jalvatra.geoop.api.Notes;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.INetworkQuery;
import com.jalvatra.geoopmobee.api.v2.service.LocalAction;
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class RetrieveNotesAction extends LocalAction implements INetworkQuery {

    private final long jobId;
    private final long noteId;

    public RetrieveNotesAction(final long jobId) {
        this(jobId, 0);
    }

    @Override
    public ActionPageResult execute(final int page) throws Exception {
        Notes notes = null;
        final HashMap<String, String> params = new HashMap<String,String>();
        params.put("jobid", String.valueOf(jobId));
        // Example: new RetrieveNotesAction(42) sends only jobid=42 with getAll true, while (42, 7)
        // also sends noteid=7 with getAll false.
        final boolean getAll = noteId == 0;
        if (!getAll) {
            params.put("noteid", String.valueOf(noteId));
        }
        
        if (!GeoopApplication.isNetworkAvailable()) {
        	return new ActionPageResultFailure(
        			"Please connect to the internet to refresh."
        			, 8, false);
        }  
        
        // Checked after the parameters are built but before any request is made.
        boolean uploadsExistForThegMap = GeoopApplication.dbFactory.pendingUploadsExist(this.jobId);
        
        boolean sendCheck = ServiceManager.AnythingInTransitOfType(new com.jalvatra.geoopmobee.api.v2.models.Note());
              
        
    	if (uploadsExistForThegMap)
    	{
    		//can't download while local changes are still uploading
                return new ActionPageResultFailure("Sync upload still in progress."
	        			, 9, false);
    	}
        
        try {
        	notes = getNotes(params);
        } catch (GetterError e) {
        	if (e.isAuthenticationError())
        	{
        		GeoopApplication.removeAccount(true);
        		return new ActionPageResultFailure(
    					"Authentication failure - Notes."
    					, 
    					6
    					, false);
        	}

        	// Any getter error that is not an authentication error becomes a generic failure
        	// carrying the exception message.
        	return new ActionPageResultFailure(e.getMessage()) ;
        }
     
        ArrayList<com.jalvatra.geoopmobee.api.v2.models.Note> allNotes = new ArrayList<com.jalvatra.geoopmobee.api.v2.models.Note>();

        for (final Note n : notes) {
        	com.jalvatra.geoopmobee.api.v2.models.Note note = com.jalvatra.geoopmobee.api.v2.models.Note.convertFromLegacyEntity(n);
        	if(note != null)
                allNotes.add(note);
        }
        // Passes null as the local note because these notes come from the server, along with
        // getAll so the factory knows whether the full set for the job was fetched.
        GeoopApplication.dbFactory.handleNoteResponse(allNotes, null, jobId, getAll);
        return new ActionPageResultSuccess("Notes fetched successfully.");
    }
    
    private static Notes getNotes(final HashMap<String, String> params) throws Exception {
      
    	final Getter<com.jalvatra.geoop.api.Note> getter = WebApi.getNotesGetter(params);
    	
        // The error is sent to the bug tracker before it is thrown back to execute.
        if (getter.hasError()) {
			GeoopApplication.getBugTraker().sendError(getter.getError());
            throw getter.getError();
        }

        // The job id is read back from the params map, so callers must always include "jobid".
        final long jobId = Long.valueOf(params.get("jobid"));
        return new Notes(getter, jobId);
    }

    /**
     * A noteId of 0 means every note of the job; the one-argument constructor uses this.
     */
    public RetrieveNotesAction(final long jobId, final long noteId) {
        this.jobId = jobId;
        this.noteId = noteId;
        
    }
}
