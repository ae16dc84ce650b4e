/* Part of the replacement backend (stubs/server): postapi.php on the WWW host. The request is a <postapi>
 * document (multipart part "content", or the body itself) naming an op; the reply is the v1 setter form. */
package com.jalvatra.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

final class PostApi {
    private final Store store;

    PostApi(Store store) {
        this.store = store;
    }

    StubServer.Reply handle(StubServer.Request r) {
        String content = r.query("content");
        if (content == null) content = new String(r.parts().getOrDefault("content", new byte[0]), StandardCharsets.UTF_8);
        Map<String, String> f = Xml.leaves(content);
        String op = String.valueOf(f.get("op"));
        switch (op) {
            case "remindpassword": return remind(f);
            case "changepassword": return change(f);
            default:
        }
        Map<String, Object> user = new V1(store).signedIn(f.get("username"), f.get("password"));
        if (user == null) return StubServer.Reply.xml(Xml.result(false, "Authentication failed.", null));
        return StubServer.Reply.xml(Xml.result(false, "Unknown op " + Xml.escape(op) + ".", null));
    }

    /** Sends (keeps) a reset code for the user with that e-mail address. */
    private StubServer.Reply remind(Map<String, String> f) {
        Map<String, Object> user = store.userByEmail(f.get("email"));
        if (user == null) return StubServer.Reply.xml(Xml.result(false, "No user has that e-mail address.", null));
        synchronized (store) {
            store.resetCodes.put(String.valueOf(user.get("email")).toLowerCase(), UUID.randomUUID().toString().substring(0, 8));
        }
        return StubServer.Reply.xml(Xml.result(true, "We have sent you a link to reset your password.", null));
    }

    /** Sets a new password when the reset code (confirmnew) is the one sent to that e-mail address. */
    private StubServer.Reply change(Map<String, String> f) {
        Map<String, Object> user = store.userByEmail(f.get("email"));
        String code;
        synchronized (store) {
            code = user == null ? null : store.resetCodes.get(String.valueOf(user.get("email")).toLowerCase());
        }
        if (code == null || !code.equals(f.get("confirmnew")) || f.get("newpassword") == null) {
            return StubServer.Reply.xml(Xml.result(false, "The reset link is not valid.", null));
        }
        synchronized (store) {
            user.put("password", f.get("newpassword"));
            store.resetCodes.remove(String.valueOf(user.get("email")).toLowerCase());
        }
        return StubServer.Reply.xml(Xml.result(true, "Your password has been changed.", null));
    }
}
