package com.jalvatra.geoop.api;

public class Notes extends MultipleEntity<Note> {
	private long mJobId;

	public Notes(Getter<Note> getter, long jobId) {
		super(getter);
		mJobId = jobId;
	}

	/**
	 * Returns job id associated with this list of notes.
	 * 
	 * @return long - job id.
	 */
	public long getJobId() {
		return mJobId;
	}

}
