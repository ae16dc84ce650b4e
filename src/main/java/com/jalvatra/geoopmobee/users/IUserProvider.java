package com.jalvatra.geoopmobee.users;

import com.jalvatra.geoopmobee.api.v2.models.User;

/**
 * Exposes a user together with an action string.
 */
public interface IUserProvider {

	 User getUser();

	 String getAction();

}
