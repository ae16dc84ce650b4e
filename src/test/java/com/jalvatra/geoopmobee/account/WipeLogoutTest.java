/*
 * Logs out through the same drawer steps as the plain logout test, but with the wipe-password box
 * ticked. It then expects the server to hold no tokens and the account manager to hold no account
 * of the app's type.
 */
package com.jalvatra.geoopmobee.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import com.jalvatra.geoopmobee.AppDriver;
import com.jalvatra.stubserver.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log out from the drawer wiping the password: the token is revoked and the account removed. */
@RunWith(RobolectricTestRunner.class)
public class WipeLogoutTest {

    @Test
    public void logOutWithWipeRevokesTheTokenAndRemovesTheAccount() {
        StubServer server = AppDriver.useStubServer();
        LogoutTest.logOut(server, true);
        assertTrue(server.store.tokens.isEmpty());
        assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType("com.jalvatra.geoopmobee").length);
    }
}
