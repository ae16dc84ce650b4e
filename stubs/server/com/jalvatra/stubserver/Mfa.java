/* Part of the replacement backend (stubs/server): the two-factor (MFA) calls on the WWW host. They carry no
 * identity, so they concern the user who last signed in. A code "sent" by e-mail or SMS is kept on the user
 * (mfa.sentCode) instead; saving a verified method with trust_device gives an otp key that marks the
 * device as trusted next time. */
package com.jalvatra.stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

final class Mfa {
    private final Store store;

    Mfa(Store store) {
        this.store = store;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> mfa() {
        Map<String, Object> user = store.currentUser;
        if (user == null) return null;
        return (Map<String, Object>) user.computeIfAbsent("mfa", k -> new LinkedHashMap<String, Object>());
    }

    StubServer.Reply handle(String path, String body, ObjectMapper json) throws IOException {
        Map<String, Object> request = body.isEmpty() ? new LinkedHashMap<>() : json.readValue(body, LinkedHashMap.class);
        Map<String, Object> mfa = mfa();
        if (path.equals("/api/mfa/user/")) return StubServer.Reply.json(200, json.writeValueAsString(check(request.get("otp"))));
        if (mfa == null) return reply(json, 401, null, null, "Sign in first.");
        synchronized (store) {
            switch (path) {
                case "/api/mfa/send-code/":
                    mfa.put("sentCode", String.format("%06d", ThreadLocalRandom.current().nextInt(1000000)));
                    mfa.put("sentTo", request.containsKey("email") ? request.get("email") : request.get("mobile"));
                    return reply(json, 200, "We have sent you a code.", null, null);
                case "/api/mfa/verify-code/":
                    if (mfa.get("sentCode") == null || !mfa.get("sentCode").equals(request.get("code"))) {
                        return reply(json, 400, null, null, "The code is not valid.");
                    }
                    mfa.remove("sentCode");
                    return reply(json, 200, "Code verified.", null, null);
                case "/api/mfa/save/":
                    mfa.put("destination", request.get("destination"));
                    if (request.get("email") != null) mfa.put("email", request.get("email"));
                    if (request.get("mobile") != null) mfa.put("mobile", request.get("mobile"));
                    if (request.get("country_code") != null) mfa.put("countryCode", request.get("country_code"));
                    mfa.put("enabled", true);
                    String otp = null;
                    if (Boolean.TRUE.equals(request.get("trust_device"))) {
                        otp = UUID.randomUUID().toString();
                        trusted(mfa).add(otp);
                    }
                    return reply(json, 200, "Saved.", otp, null);
                case "/api/mfa/user/settings/":
                    mfa.put("enabled", Boolean.TRUE.equals(request.get("mfa")));
                    return reply(json, 200, Boolean.TRUE.equals(request.get("mfa")) ? "Enabled." : "Disabled.", null, null);
                case "/api/mfa/destination/remove/":
                    mfa.remove(String.valueOf(request.get("destination")));
                    if (String.valueOf(request.get("destination")).equals(mfa.get("destination"))) {
                        mfa.put("destination", mfa.get("email") != null ? "email" : mfa.get("mobile") != null ? "mobile" : null);
                    }
                    return reply(json, 200, "Removed.", null, null);
                case "/api/mfa/destination/switch/":
                    mfa.put("destination", request.get("destination"));
                    return reply(json, 200, "Default changed.", null, null);
                default:
                    return reply(json, 404, null, null, "No route " + path);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> trusted(Map<String, Object> mfa) {
        return (List<Object>) mfa.computeIfAbsent("trusted", k -> new ArrayList<>());
    }

    /** An MFAResponse: result, http_code, data {message, otp} or error {message}. */
    private static StubServer.Reply reply(ObjectMapper json, int status, String message, String otp, String error) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", error == null ? "success" : "error");
        out.put("http_code", status);
        if (error == null) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("message", message);
            data.put("otp", otp);
            out.put("data", data);
        } else {
            out.put("error", Map.of("message", error));
        }
        return StubServer.Reply.json(status, json.writeValueAsString(out));
    }

    /** The user's MFA settings, as CheckMFAResponse reads them (those keys only). */
    Map<String, Object> check(Object otp) {
        Map<String, Object> user = store.currentUser;
        Map<String, Object> mfa = user == null ? null : mfa();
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
        out.put("mfa_otp_trusted", mfa != null && otp != null && trusted(mfa).contains(otp));
        out.put("mfa_setup_completed", mfa != null && mfa.get("destination") != null);
        out.put("mfa_user_enabled", enabled);
        out.put("user_id", user == null ? null : user.get("id"));
        return out;
    }
}
