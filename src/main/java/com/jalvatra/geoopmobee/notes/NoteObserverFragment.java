package com.jalvatra.geoopmobee.notes;

import com.jalvatra.geoopmobee.UriObserverFragment;
import com.jalvatra.geoopmobee.api.v2.models.Note;

import roboguice.util.Ln;

public abstract class NoteObserverFragment extends UriObserverFragment {

	/**
	 * Returns null if the activity isn't an INoteFragment or getNote throws; the exception is only
	 * logged.
	 */
	public Note getNote() {
		Note ret = null;
		try {
			INoteFragment parent = getParent();
			ret = parent.getNote();
		} catch (Exception e) {
			Ln.e(e);
		}
		return ret;
	}

	/**
	 * Returns the hosting activity in the correct type
	 * @return the hosting activity as an INoteFragment
	 * @throws Exception is thrown when the hosting activity is not an INoteFragment
	 */
	public INoteFragment getParent() throws Exception {
		if (!(getActivity() instanceof INoteFragment)) {
			throw new Exception("Parent must be of type INoteFragment");
		}
		return (INoteFragment) getActivity();
	}

	@Override
	public String getDataPath() {
		// Same pattern the note fragments register their receivers with.
		return "/notes/.*";
	}

}
