/*
 * Uploads every note whose sync status is 2, 5 or 6 and applies each server reply to the local
 * database. execute returns a failure when another instance of this command or a
 * CreateModifyNoteLocalCommand is running, then loads the pending notes. If any note's job id is
 * not yet a server id, it waits 15 seconds once and reloads the list. For each note it counts the
 * change, checks the visit's job against the note's job, and marks the note in transit while
 * sendNote runs. sendNote picks the setter mode from the status, and handleResult turns the reply
 * code into database updates. createResult builds the summary message from the counts.
 */
package com.jalvatra.geoopmobee.api.v2.service.notes;

import android.os.RemoteException;

import com.j256.ormlite.stmt.Where;
import com.jalvatra.geoop.api.IValues;
import com.jalvatra.geoop.api.Setter;
import com.jalvatra.geoop.api.SetterResult;
import com.jalvatra.geoop.api.v1.WebApi;
import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.response.EndpointLegacyApiNotificationHandler;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultFailure;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.BaseAction;
import com.jalvatra.geoopmobee.api.v2.service.INetworkCommand;
import com.jalvatra.geoopmobee.api.v2.service.PagedAction;
import com.jalvatra.geoopmobee.api.v2.service.ServiceManager;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import roboguice.util.Ln;

import timber.log.Timber;

public class CreateModifyNoteRemoteCommand extends PagedAction implements INetworkCommand {

    private static final int kFailedUploadAttemptsMax = 0;

    @Override
    public ActionPageResult execute(final int page) throws Exception {
    	// Failure code 9 is returned without touching the database.
    	boolean conflictingActionsRunning = conflictingBaseActionsRunning();
        if (conflictingActionsRunning) 
        	return new ActionPageResultFailure(
        			"Sync operation already running",
        			9,
        			false);
        
        int countCreated = 0;
        int countModified = 0;
        int countRemoved = 0;

        final IObservableDao<Note> noteDAO = GeoopApplication.dbFactory.getNotesRepository();
        
        // fetch the notes waiting to be synced with the server
        List<Note> notes = getItemsFromDao(noteDAO);
                
    	if (notes!=null)
    	{
    		// if a note's job id is not a server id yet, report it, wait and reload the list
    		for (final Note myNote : notes) 
    		{
	            final long jobId = myNote.getJob();
	            // The first note with a job id that fails the check triggers a single 15-second
	            // wait and reload. The break ensures this happens at most once, and the reloaded
	            // list is not checked again.
	            if (!Utils.isIDServerID_Millis(jobId))
	            {
                    final String msg = "CreateModifyNoteRemoteCommand - execute - !Utils.isIDServerID_Millis(jobId) - jobId: " + jobId;
                    
                    GeoopApplication.getBugTraker().logAndSendInfo(msg);

                    // Blocks the current thread for 15,000 ms.
                    Thread.sleep(1000 * 15);
                    notes = getItemsFromDao(noteDAO);
                    break;
	            }	            
	        }
    	
	        for (Note n : notes)
	        {
	        	// Notes are counted before they are sent, so the counts reflect attempts, not
	        	// server successes. Status 2 counts as created, 5 as modified, and anything else,
	        	// such as 6, as removed.
	        	switch(n.getSynchStatus())
	        	{
	        	case(2): 
	        		countCreated	+=1;	
	        		break;
	        	case(5): 
	        		countModified	+=1; 
	        		break;
	        	default:
	        		countRemoved	+=1;
	        	}
	        	
	        	checkVisitJobOnSend(n);
	        	
	            try {
	                
	            	ServiceManager.setInTransit(n);
	            	// A note with status 10 is counted but not sent.
	            	if (n.getSynchStatus() != 10) {
	            		sendNote(n, noteDAO);
	            	}
	            } finally 
	            {
	            	// In finally so the in-transit mark is cleared even when sendNote throws.
	            	ServiceManager.unsetInTransit(n);
	            }      
	        }
    	}
        
    	return createResult(countCreated, countModified, countRemoved);
        
    }
    
    private ActionPageResult createResult(int created, int modified,
			int removed) {
    	// All three counts at zero means nothing was pending.
    	if (created == 0 && modified == 0 && removed == 0)
    		return new ActionPageResultSuccess("No changes detected."
					);
		// Example: created=1, modified=0, removed=2 gives total 3 and "Notes". separator1 is empty
		// because modified is 0, and separator2 is "/". The message is "Notes successfully
		// created/removed".
		String objects = "";
		int changesTotal = created + modified + removed;
		if (changesTotal > 1)
		{
			objects = "Notes";
		} else if (changesTotal > 0) {
			objects = "Note";
		}
		
		String ofs = created > 0 ? "created" : "";
		String mod = modified > 0 ? "updated" : "";
		String rem = removed > 0 ? "removed" : "";
		
		String separator1 = created > 0 && modified > 0 ? "/" : "";
		String separator2 = (created > 0 || modified > 0) && removed > 0 ? "/" : "";
		
		return new ActionPageResultSuccess(objects
				+ " successfully " + ofs + separator1
				+ mod + separator2 + rem
				);
	}
    
	private List<Note> getItemsFromDao(
			IObservableDao<Note> noteDAO) throws SQLException {
		// The conditions joined by or() match rows whose sync_status is 2, 5 or 6. These are the
		// only statuses execute sends.
		Where<Note, Long> where = noteDAO.queryBuilder().where();
        where.eq("sync_status", 2);
        where.or();
        where.eq("sync_status", 5);
        where.or();
        where.eq("sync_status", 6);
        return where.query();
	}

	private void handleResult(SetterResult<com.jalvatra.geoop.api.Note> result, IObservableDao<Note> noteDAO, Note note, int status) throws SQLException 
	{
		// Every reply goes through the notification handler before the code switch.
		EndpointLegacyApiNotificationHandler notificationHandler = new EndpointLegacyApiNotificationHandler();
		notificationHandler.handle(result);
		Note responseNote = null;
		ArrayList<Note> responseNotes;
        Ln.d("Result of HTTP POST higher up in the stack at handleResult. result is: " + result.getCode() + getClass().getName());
		switch (result.getCode()) {
		case RESULT_OK:
			// For a status-6 delete the reply entity is ignored and the local note is used as the
			// response.
			if (!(status == 6))
			{
				responseNote = Note.convertFromLegacyEntity(result.getEntity());
			} else {
				responseNote = note;
			}
			
			responseNotes = new ArrayList<Note>(1);		
			
			// A response note with id 0 is replaced by the local note, so handleNoteResponse
			// always receives exactly one note.
			if (responseNote.getId() == 0)	//the response carries no note id, keep the local note
			{
				responseNotes.add(note);
			} else {
				//an image note whose response has empty media keeps the local file type and media
				if (responseNote.getMedia() != null && responseNote.getMedia().equals(""))
				{
					// The local file type and media are copied only when the reply's media is an
					// empty string and the local file type is an image extension.
					if (Utils.isExtensionAnImage(note.getFileType()))
					{
						responseNote.setFileType(note.getFileType());
						responseNote.setMedia(note.getMedia());
					}
				}
				
				responseNotes.add(responseNote);
			}
					
			if (note != null)
				Timber.i("CreateModifyNoteRemoteCommand handleResult = " + note.toString());
			GeoopApplication.dbFactory.handleNoteResponse(responseNotes, note, note != null ? note.getJob() : 0, false);
			break;
		case DATA_FORMAT: {
		    int updated = note.getUpdated();
			// The first data-format failure only raises the updated counter from 0 to 1 and keeps
			// the status, so the note is retried on the next run. A later one sets status 8 for a
			// create or 9 otherwise, and those statuses are not returned by getItemsFromDao.
			if(updated > 0) {
            	if (status != 2)
            	{ 
            		note.setSynchStatus(9);
            	} else {
            		note.setSynchStatus(8);
            	}
            } else {
            	note.setUpdated(updated + 1);
            }
            noteDAO.update(note);
		}
		break;
		case COMMUNICATION_PROBLEM: {
		    Ln.d("COMMUNICATION PROBLEM " + "The note object we were provided with in sendTo() was: " + note.hashCode() 
		    		+ " which corresponds to noteID:" + note.getId());
            // A create that cannot reach the server becomes status 8 and an edit becomes status 9.
            // A status-6 delete is left unchanged, so it is queried and sent again next time.
            if(status == 5) {
                note.setSynchStatus(9);
                responseNotes = new ArrayList<Note>(1);
                responseNotes.add(note);
                GeoopApplication.dbFactory.handleNoteResponse(responseNotes, note, note.getJob(), false);
            } else if (status == 2) {
                note.setSynchStatus(8);
                responseNotes = new ArrayList<Note>(1);
                responseNotes.add(note);
                GeoopApplication.dbFactory.handleNoteResponse(responseNotes, note, note.getJob(), false);            	
            }            
		}
		break;

	        default:
				Ln.d("generic default error handling. "); 
				 	// An authentication error removes the account. Any other error deletes the
				 	// local note and dispatches RetrieveNotesAction to reload that job's notes
				 	// from the server.
				 	if (result.hasAuthenticationError()) {
						GeoopApplication.removeAccount(true);
					} else {
	                	//remove the note locally and reload the job's notes from the server
						noteDAO.delete(note);
						Utils.say("Item removed");
						new RetrieveNotesAction(note.getJob()).dispatchAction();
	                }
			break;
		}		
	}

	/**
	 * Sends a single note to the server using the method that matches its sync status.
	 * 
	 * @param note - Note to send
	 * @param noteDAO - Note DBProvider Connection
	 * @throws RemoteException
	 * @throws SQLException 
	 */
	private void sendNote(Note note, IObservableDao<Note> noteDAO) throws RemoteException, SQLException {
        Timber.e(" CreateModifyNoteRemoteCommand send note started " + this.getClass().getName());
		Setter<com.jalvatra.geoop.api.Note> setter = WebApi.getNoteSetter();
		IValues values = Note.convertToLegacyEntity(note).getValues();
		// The status is read before the switch and passed on, so handleResult sees the status the
		// note had when it was sent.
		int status = note.getSynchStatus();
        SetterResult<com.jalvatra.geoop.api.Note> r;
										
		// Setter modes: status 2 uses 1, status 5 uses 0, status 10 uses 3, and any other status,
		// such as 6, marks the note deleted and uses 2.
		switch(status) {
            case (2) :
            	r = setter.set(values, 1);
                Ln.d("Result of http method is:" + r); 
                
            	break;
            case (5) :
            	r = setter.set(values, 0); 
                Ln.d("Result of http method is:" + r); 
                break;
            case (10) :
            	r = setter.set(values, 3);
            	break;
            default:
            	note.setDelete(true);
            	r = setter.set(values, 2); 	
        }    
		handleResult(r, noteDAO, note, status);
	}
	
    /**
	 * Guard against concurrency problems: no other note sync
	 * or local note command may run at the same time.
	 */
	public boolean conflictingBaseActionsRunning() 
	{
		return conflictingBaseActionsRunning(this);
	}
	
	/**
	 * Static so other code can run the same check. The action passed in is skipped by identity, so
	 * a command never blocks itself.
	 */
	public static boolean conflictingBaseActionsRunning(CreateModifyNoteRemoteCommand thisAction) 
	{
		List<BaseAction> runningActions = ServiceManager.listOfCurrentlyRunningActions();
    	for (BaseAction action : runningActions)
    	{
    		if (action == thisAction)
    			continue;
    		
    		if (action instanceof CreateModifyNoteRemoteCommand)
    		{
    			return true;
    		} else if (action instanceof CreateModifyNoteLocalCommand)
    		{
    			return true;
    		}
    	}
    	return false;
	}
	
	/**
	 * Only reports a job mismatch to the bug tracker; it never changes the note or stops the send.
	 */
	public static void checkVisitJobOnSend(Note note) {
    	
    	try {
	    	if (note.getVisit() == null)
	    	{	//no visit, nothing to compare against
	    		return;
	    	}
	    	
	    	long noteJobID = note.getJob();
	    	
	    	long visitJobID = -1;
	    	try {
	    		// A visit without a job throws NullPointerException here, which leaves visitJobID
	    		// at -1, so the check returns at the validity test.
	    		visitJobID = note.getVisit().getJob().getId();
			} catch (NullPointerException e) {
				//no job is associated with this visit
			}
	    	    	
	    	// A job id counts as valid when it is positive and passes either the milliseconds or
	    	// the seconds server-id check.
	    	boolean noteJobIdValid = noteJobID > 0 && (Utils.isIDServerID_Millis(noteJobID) || Utils.isIDServerID_Seconds(noteJobID));
	    	boolean visitJobIdValid = visitJobID > 0 && (Utils.isIDServerID_Millis(visitJobID) || Utils.isIDServerID_Seconds(visitJobID));
	    	
	    	
	    	//We need to fail fast
	    	if (!noteJobIdValid || !visitJobIdValid) {
	    		return;
	    	}

	    	Ln.d("m982check sending check: Note jobid: " + noteJobID + " Visit jobid:" + visitJobID);
	    	if (noteJobID != visitJobID)
	    	{
	    		final String logMessage ="Mismatch! Job ID for visit does not match the job ID that the Note belongs to.";
	    		Ln.d(logMessage);
				Exception exception = new Exception("ME982 SENDING CHECK. Note JobID:" + noteJobID + ". Visit JobID:" + visitJobID );
    	    	// Sets the trace to the current thread's stack so the report shows where the send
    	    	// happened.
    	    	exception.setStackTrace(Thread.currentThread().getStackTrace());	//Get our Java Runtime to provide us with a stack trace of the error
				GeoopApplication.getBugTraker().sendError(exception);
	    	}
    	
    	} catch (Throwable _throwable) {
    		//catch errors as a safeguard, the last thing we want to do is crash the phone
    		//while reporting a crash
    	}
    }
}
