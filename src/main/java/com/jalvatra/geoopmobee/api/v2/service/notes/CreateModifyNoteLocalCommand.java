/*
 * Applies one note change to the local notes repository and, on most paths, asks the repository to
 * upload pending changes. execute first gives a note with id 0 a temporary id. It then branches on
 * the note's sync status: a status-1 note is deleted when mode is 2 and saved otherwise. For any
 * other status the mode chooses add, edit, delete or offline save. Every path except mode 3 ends
 * in updateDatabase, which writes or deletes the row and then calls requestUpload; mode 3 only
 * writes. The returned result is always a success.
 */
package com.jalvatra.geoopmobee.api.v2.service.notes;

import com.jalvatra.geoopmobee.api.v2.models.Note;
import com.jalvatra.geoopmobee.api.v2.provider.IObservableDao;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResult;
import com.jalvatra.geoopmobee.api.v2.service.ActionPageResultSuccess;
import com.jalvatra.geoopmobee.api.v2.service.ILocalCommand;
import com.jalvatra.geoopmobee.api.v2.service.LocalAction;
import com.jalvatra.geoopmobee.application.GeoopApplication;
import com.jalvatra.geoopmobee.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

public class CreateModifyNoteLocalCommand extends LocalAction implements ILocalCommand{

    private final Note _note;
    private final int _mode;

    public CreateModifyNoteLocalCommand(final Note note, final int mode) {
        super();
        _note = note;
        _mode = mode;
    }

    
    @Override
    public ActionPageResult execute(final int page) throws Exception {
    	// Runs before any branch so every later save or delete works on a note with a nonzero id.
    	createNoteIdForNewNote();
        if (_note.getSynchStatus() == 1) {
        	if (_mode == 2) {
        		executeDeleteDraft();
        	} else {
        		executeUpdateDraft();
        	}
        	
        } else {
        	
        	switch (_mode) {

            // Any mode other than 0, 2 or 3 falls here and is saved as an add.
            default:
            	DisplayDetailsAboutNote();
                executeAdd();
                break;
            case 0:
                executeEdit();
                break;
            case 2:
                executeDelete();
                break;
            case 3:
            	executeUpdateOffline();
            	break;
        	}
        }
        return new ActionPageResultSuccess("Note successfully created/updated");
    }


	private void createNoteIdForNewNote() {
		if(_note.getId() == 0)
    	{
        	//this is a new note so assign temporary note id
       		long noteId = new Date().getTime()/1000;
        	_note.setId(noteId);
          }
	}
    
    public void DisplayDetailsAboutNote() 
	{
				
	}
    
	private void executeAdd() throws SQLException {
        // Status 2 is one of the statuses CreateModifyNoteRemoteCommand queries for, so the note
        // is picked up as a create.
        _note.setSynchStatus(2);
        updateDatabase(_note);
    }

    private void executeDelete() throws IOException, SQLException {
    	_note.setDelete(true);
    	// A status-0 note is kept as a flagged row with status 6 so the remote command can send
    	// the delete. A note with any other status is removed from the repository outright.
    	if (_note.getSynchStatus() == 0) {
    		_note.setSynchStatus(6);
    		updateDatabase(_note); 
    	} else {
    		updateDatabase(_note, true);
        }
    }
    
    private void executeDeleteDraft() throws SQLException {
    	_note.setDelete(true);
    	updateDatabase(_note, true);
    }

    private void executeEdit() throws SQLException {
    	// Only notes whose id passes Utils.isIDServerID_Millis and that are not already status 2
    	// become status 5. A note still waiting to be created keeps status 2 and is created with
    	// its edited contents.
    	if (_note.getSynchStatus() != 2 && (Utils.isIDServerID_Millis(_note.getId()))) {
            _note.setSynchStatus(5);
        }
        updateDatabase(_note);
    }
    
    private void executeUpdateDraft() throws SQLException {
        updateDatabase(_note);
    }
   
    private void executeUpdateOffline() throws SQLException {
        updateDatabaseOffline(_note);
    }
  
    private void updateDatabase(final Note note) throws SQLException {
        updateDatabase(note, false);
    }
    
    private void updateDatabaseOffline(final Note note) throws SQLException {    	
    	final IObservableDao<Note> noteDAO = GeoopApplication.dbFactory.getNotesRepository();
        noteDAO.createOrUpdate(note);
    }

    /**
     * Both branches end in requestUpload, so a removal and a save alike trigger an upload request.
     */
    private void updateDatabase(final Note note, final boolean delete) throws SQLException
    {
        final IObservableDao<Note> journalListDAO = GeoopApplication.dbFactory.getNotesRepository();
    	
        if (delete) {
            journalListDAO.delete(note);
        }else{
            journalListDAO.createOrUpdate(note);
        }
        journalListDAO.requestUpload();
    }
  
}
