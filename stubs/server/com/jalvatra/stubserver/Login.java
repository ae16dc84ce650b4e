/* Part of the replacement backend (stubs/server): the LOGIN host, a plain sign-in stand-in. The password
 * grant gives a token for a seeded user's right password and an OAuth2 error otherwise; revoke forgets the
 * token. */
package com.jalvatra.stubserver;

import java.util.Map;
import java.util.UUID;

final class Login {
    private static final long LIFETIME_SECONDS = 3600 * 24 * 14;
    private final Store store;

    Login(Store store) {
        this.store = store;
    }

    StubServer.Reply token(Map<String, String> form) {
        Map<String, Object> user = store.userByLogin(form.get("username"));
        if (!"password".equals(form.get("grant_type")) || user == null
                || !String.valueOf(user.get("password")).equals(form.get("password"))) {
            return StubServer.Reply.json(400, "{\"error\":\"invalid_grant\",\"error_description\":\"The username or password is incorrect.\"}");
        }
        String token = UUID.randomUUID().toString();
        synchronized (store) {
            store.tokens.put(token, ((Number) user.get("id")).longValue());
        }
        store.currentUser = user;
        return StubServer.Reply.json(200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":"
                + LIFETIME_SECONDS + ",\"refresh_token\":\"" + UUID.randomUUID() + "\",\"scope\":\"default\"}");
    }

    StubServer.Reply revoke(Map<String, String> form) {
        synchronized (store) {
            store.tokens.remove(form.get("token"));
        }
        return StubServer.Reply.json(200, "{}");
    }
}
