/*
 * Callbacks a dialog host implements to handle the try-now and do-not-show-again choices.
 */
package com.jalvatra.geoopmobee.jobs.invite;

public interface InviteUsersDialogInterface {
	
	public void onTryItNowClicked();
	
	public void onDoNotShowAgainChecked();

}
