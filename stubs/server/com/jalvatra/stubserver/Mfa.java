/* Part of the replacement backend (stubs/server): the two-factor (MFA) calls on the WWW host. They carry no
 * identity, so they concern the user who last signed in. */
package com.jalvatra.stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class Mfa {
    private final Store store;

    Mfa(Store store) {
        this.store = store;
    }

    /** The user's MFA settings, as CheckMFAResponse reads them (those keys only). */
    @SuppressWarnings("unchecked")
    Map<String, Object> check() {
        Map<String, Object> user = store.currentUser;
        Map<String, Object> mfa = user == null ? null : (Map<String, Object>) user.get("mfa");
        boolean enabled = mfa != null && Boolean.TRUE.equals(mfa.get("enabled"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("country_code", mfa == null ? null : mfa.get("countryCode"));
        data.put("destination", mfa == null ? null : mfa.get("destination"));
        data.put("email", mfa == null ? null : mfa.get("email"));
        data.put("mobile", mfa == null ? null : mfa.get("mobile"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", data);
        out.put("mfa_code_expiration", "10");
        out.put("mfa_account_mandatory", false);
        out.put("mfa_otp_trusted", false);
        out.put("mfa_setup_completed", enabled);
        out.put("mfa_user_enabled", enabled);
        out.put("user_id", user == null ? null : user.get("id"));
        return out;
    }
}
