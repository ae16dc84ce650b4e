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
        Map<String, String> f = Xml.leaves(content(r));
        String op = String.valueOf(f.get("op"));
        switch (op) {
            case "remindpassword": return remind(f);
            case "changepassword": return change(f);
            case "validateNewUserField": return validate(f);
            case "provision": return provision(f);
            default:
        }
        Map<String, Object> user = new V1(store).signedIn(f.get("username"), f.get("password"));
        if (user == null) return StubServer.Reply.xml(Xml.result(false, "Authentication failed.", null));
        return withNotices(signedIn(op, f, user, r), user);
    }

    /** The request's postapi document. */
    private static String content(StubServer.Request r) {
        String content = r.query("content");
        return content != null ? content : new String(r.parts().getOrDefault("content", new byte[0]), StandardCharsets.UTF_8);
    }

    /**
     * The notices waiting for the user ("notices": user, message, description, action, level_code, duration) go
     * with the reply, once.
     */
    private StubServer.Reply withNotices(StubServer.Reply reply, Map<String, Object> user) {
        StringBuilder notices = new StringBuilder();
        synchronized (store) {
            for (java.util.Iterator<Map<String, Object>> i = store.all("notices").iterator(); i.hasNext(); ) {
                Map<String, Object> n = i.next();
                if (!String.valueOf(n.get("user")).equals(String.valueOf(user.get("id")))) continue;
                Map<String, Object> v = new java.util.LinkedHashMap<>(n);
                v.remove("user");
                v.remove("id");
                notices.append(Xml.element("notification", v));
                i.remove();
            }
        }
        String body = new String(reply.body, StandardCharsets.UTF_8);
        if (notices.length() == 0 || !body.endsWith("</result>")) return reply;
        return StubServer.Reply.xml(body.replace("</result>", "<notifications>" + notices + "</notifications></result>"));
    }

    private StubServer.Reply signedIn(String op, Map<String, String> f, Map<String, Object> user, StubServer.Request r) {
        switch (op) {
            case "addnote":
            case "editnote":
            case "delnote":
                return note(op, f, user, r.parts().get("media"), r.header("Host"));
            case "create_barcode_report":
                return barcodeReport(f, user, r.parts().get("media"), r.header("Host"));
            case "send_payment_request":
                return paymentRequest(f);
            case "sendsms":
                return sms(f);
            case "addmobiuser":
            case "editmobiuser":
                return staffMember(op, f, r.parts().get("media"), r.header("Host"));
            case "addleave":
            case "editleave":
                return leave(op, f);
            case "deleteleave": {
                // the reply's message lists the leaves deleted
                java.util.List<String> deleted = new java.util.ArrayList<>();
                for (String id : String.valueOf(f.get("leave_ids")).split(",")) {
                    if (store.find("leaves", id.trim()) != null) deleted.add(id.trim());
                    store.remove("leaves", id.trim());
                }
                return StubServer.Reply.xml(Xml.result(true, String.join(",", deleted), null));
            }
            case "deleteDemoData":
                // the account's sample records go, and its users have no demo data left
                synchronized (store) {
                    for (String c : new String[]{"clients", "jobs", "visits", "notes"}) store.all(c).removeIf(x -> Boolean.TRUE.equals(x.get("demo")));
                    for (Map<String, Object> u : store.all("users")) u.put("demoData", "false");
                }
                return StubServer.Reply.xml(Xml.result(true, "Demo data deleted.", null));
            case "locations":
                return locations(r, user);
            case "editstatus":
                // the signed-in user's status, and when it was set
                user.put("status", f.get("status"));
                user.put("statusTime", java.time.Instant.now().toString());
                return StubServer.Reply.xml(Xml.result(true, Xml.element("mobile_user", new V1(store).staff(user)), null));
            default:
                return StubServer.Reply.xml(Xml.result(false, "Unknown op " + Xml.escape(op) + ".", null));
        }
    }

    /** Keeps each of the user's tracked fixes (gps_lat, gps_long, time) in "locations"; the last is where the user now is. */
    private StubServer.Reply locations(StubServer.Request r, Map<String, Object> user) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<location>(.*?)</location>").matcher(content(r));
        int kept = 0;
        synchronized (store) {
            while (m.find()) {
                Map<String, Object> fix = new java.util.LinkedHashMap<>(Xml.leaves(m.group(1)));
                fix.put("user", user.get("id"));
                store.add("locations", fix);
                user.put("latitude", Double.valueOf(String.valueOf(fix.get("gps_lat"))));
                user.put("longitude", Double.valueOf(String.valueOf(fix.get("gps_long"))));
                kept++;
            }
        }
        return StubServer.Reply.xml(Xml.result(true, kept + " locations kept.", null));
    }

    /** Makes the PDF report of the given barcode notes, signed by the signer, as a note of the base job; replies with its address. */
    private StubServer.Reply barcodeReport(Map<String, String> f, Map<String, Object> user, byte[] signature, String host) {
        if (store.find("jobs", f.get("base_job_id")) == null || signature == null) return StubServer.Reply.xml(Xml.result(false, "No job or signature.", null));
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n% Barcode report signed by ").append(f.get("signature_signer")).append('\n');
        for (String id : String.valueOf(f.get("note_ids")).split(",")) {
            Map<String, Object> n = store.find("notes", id.trim());
            if (n != null) pdf.append("% ").append(n.get("barcode")).append(' ').append(n.get("description")).append('\n');
        }
        Map<String, Object> note = new java.util.LinkedHashMap<>();
        note.put("jobid", f.get("base_job_id"));
        note.put("mobiuserid", user.get("id"));
        note.put("time_start", java.time.Instant.now().getEpochSecond());
        note.put("note_type", "note");
        note.put("description", "Barcode report");
        note.put("status", "default");
        note.put("file_type", "pdf");
        store.add("notes", note);
        String name = "note-" + note.get("id") + ".pdf";
        store.files.put(name, pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.UTF_8));
        note.put("media", "http://" + host + "/files/" + name);
        return StubServer.Reply.xml(Xml.result(true, "Report created.", Xml.leaf("note_id", String.valueOf(note.get("id")))
                + Xml.leaf("media", String.valueOf(note.get("media")))));
    }

    /** An SMS to a client or a staff member: kept in "sms" (to the number the store holds for them), not sent. */
    private StubServer.Reply sms(Map<String, String> f) {
        Map<String, Object> to = f.get("customerid") != null ? store.find("clients", f.get("customerid")) : store.find("users", f.get("mobiuserid"));
        if (to == null) return StubServer.Reply.xml(Xml.result(false, "No one to send to.", null));
        Map<String, Object> sms = new java.util.LinkedHashMap<>();
        sms.put("to", to.containsKey("mobileNumber") ? to.get("mobileNumber") : to.get("mobile"));
        sms.put("message", f.get("message"));
        sms.put("jobid", f.get("jobid"));
        store.add("sms", sms);
        return StubServer.Reply.xml(Xml.result(true, "SMS sent.", null));
    }

    /** Sends the customer a GeoPay payment's request again; each one sent is kept in "paymentRequests". */
    private StubServer.Reply paymentRequest(Map<String, String> f) {
        Map<String, Object> payment = store.find("notes", f.get("payment_id"));
        if (payment == null || !"payment".equals(payment.get("note_type"))) return StubServer.Reply.xml(Xml.result(false, "No such payment.", null));
        Map<String, Object> sent = new java.util.LinkedHashMap<>();
        sent.put("payment_id", payment.get("id"));
        sent.put("description", f.get("description"));
        store.add("paymentRequests", sent);
        return StubServer.Reply.xml(Xml.result(true, "Payment request sent.", null));
    }

    /** Adds, changes or deletes a job's note or charge; replies with the note as notes.xml lists it. */
    private StubServer.Reply note(String op, Map<String, String> f, Map<String, Object> user, byte[] media, String host) {
        Map<String, Object> note = op.equals("addnote") ? new java.util.LinkedHashMap<>() : store.find("notes", f.get("noteid"));
        if (note == null) return StubServer.Reply.xml(Xml.result(false, "No such note.", null));
        if (op.equals("delnote")) {
            store.remove("notes", note.get("id"));
            return StubServer.Reply.xml(Xml.result(true, "Deleted.", Xml.leaf("value", String.valueOf(note.get("id")))));
        }
        synchronized (store) {
            for (Map.Entry<String, String> e : f.entrySet()) {
                if (!java.util.Set.of("op", "username", "password", "noteid", "delfile").contains(e.getKey())) note.put(e.getKey(), e.getValue());
            }
            note.putIfAbsent("mobiuserid", user.get("id"));
            note.put("name_first", user.get("firstName"));
            note.put("name_last", user.get("lastName"));
            note.put("company", user.get("companyName"));
            try {
                double total = Double.parseDouble(String.valueOf(note.get("quantity"))) * Double.parseDouble(String.valueOf(note.get("unit_cost")));
                note.put("sub_total", String.format(java.util.Locale.ROOT, "%.2f", total));
                note.put("total", String.format(java.util.Locale.ROOT, "%.2f", total));
            } catch (NumberFormatException e) {
                note.remove("sub_total");
                note.remove("total");
            }
            if (op.equals("addnote")) store.add("notes", note);
            if (media != null) {
                // the attachment, kept and served at the address the note's media gives
                String name = "note-" + note.get("id") + "." + note.getOrDefault("file_type", "bin");
                store.files.put(name, media);
                note.put("media", "http://" + host + "/files/" + name);
            }
        }
        return StubServer.Reply.xml(Xml.result(true, Xml.element("note", V1.epochSeconds(note)), Xml.leaf("value", String.valueOf(note.get("id")))));
    }

    /** Adds a staff member's leave, or changes one; the reply's message is the leave's id. */
    private StubServer.Reply leave(String op, Map<String, String> f) {
        Map<String, Object> l = op.equals("addleave") ? new java.util.LinkedHashMap<>() : store.find("leaves", f.get("id"));
        if (l == null) return StubServer.Reply.xml(Xml.result(false, "No such leave.", null));
        if (Long.parseLong(f.get("end_at")) < Long.parseLong(f.get("start_at"))) return StubServer.Reply.xml(Xml.result(false, "The leave ends before it starts.", null));
        synchronized (store) {
            for (String k : new String[]{"staff_id", "leave_category_id", "start_at", "end_at", "description"}) if (f.containsKey(k)) l.put(k, f.get(k));
            if (op.equals("addleave")) store.add("leaves", l);
        }
        return StubServer.Reply.xml(Xml.result(true, String.valueOf(l.get("id")), null));
    }

    /** Adds a staff member to the account, or changes one; a photo sent with it is kept and served at its image address. */
    private StubServer.Reply staffMember(String op, Map<String, String> f, byte[] photo, String host) {
        Map<String, Object> u = op.equals("addmobiuser") ? new java.util.LinkedHashMap<>() : store.find("users", f.get("mobiuserid"));
        if (u == null) return StubServer.Reply.xml(Xml.result(false, "No such staff member.", null));
        synchronized (store) {
            String[][] names = {{"name_first", "firstName"}, {"name_last", "lastName"}, {"company", "companyName"}, {"mobile", "mobile"},
                    {"email", "email"}, {"status", "status"}, {"phone", "phone"}, {"hourly_rate", "hourlyRate"}, {"login", "login"}, {"pass", "password"}};
            for (String[] n : names) if (f.containsKey(n[0])) u.put(n[1], f.get(n[0]));
            if (op.equals("addmobiuser")) {
                // a form without a login (the staff form sends it empty) takes no login
                String login = u.get("login") == null ? "" : String.valueOf(u.get("login"));
                if (!login.isEmpty() && store.userByLogin(login) != null) return StubServer.Reply.xml(Xml.result(false, "The login is taken.", null));
                u.put("permissions", "staff");
                u.put("level", "staff");
                u.put("role", "staff");
                u.put("active", true);
                u.put("assignable", true);
                u.put("statusTime", Store.now());
                store.add("users", u);
            }
            if (photo != null) {
                String name = "staff-" + u.get("id") + "-" + UUID.randomUUID() + ".jpg";
                store.files.put(name, photo);
                u.put("image", "http://" + host + "/files/" + name);
            }
        }
        return StubServer.Reply.xml(Xml.result(true, Xml.element("mobile_user", new V1(store).staff(u)), null));
    }

    /** Whether a new account may use the e-mail address or mobile number. */
    private StubServer.Reply validate(Map<String, String> f) {
        String email = f.get("email"), mobile = f.get("mobile");
        for (Map<String, Object> u : store.all("users")) {
            if (email != null && email.trim().equalsIgnoreCase(String.valueOf(u.get("email")))) {
                return StubServer.Reply.xml(Xml.result(false, "That e-mail address is already in use.", null));
            }
            if (mobile != null && mobile.replaceAll("\\D", "").equals(String.valueOf(u.get("mobile")).replaceAll("\\D", ""))) {
                return StubServer.Reply.xml(Xml.result(false, "That mobile number is already in use.", null));
            }
        }
        return StubServer.Reply.xml(Xml.result(true, "OK", null));
    }

    /** Creates a trial account: its first user is an admin who signs in with the e-mail address. */
    private StubServer.Reply provision(Map<String, String> f) {
        if (store.userByEmail(f.get("email")) != null) {
            return StubServer.Reply.xml(Xml.result(false, "That e-mail address is already in use.", null));
        }
        Map<String, Object> user = new java.util.LinkedHashMap<>();
        user.put("login", f.get("email"));
        user.put("password", f.get("password"));
        user.put("permissions", "admin");
        user.put("firstName", f.get("name_first"));
        user.put("lastName", f.get("name_last"));
        user.put("companyName", f.get("company"));
        user.put("mobile", f.get("mobile"));
        user.put("email", f.get("email"));
        user.put("colour", "#1E5AA8");
        user.put("level", "admin");
        user.put("role", "admin");
        user.put("active", true);
        user.put("status", "Working");
        user.put("statusTime", Store.now());
        user.put("hourlyRate", 0);
        user.put("assignable", true);
        user.put("industryId", f.get("industry_id"));
        user.put("mobileStaffRange", f.get("mobile_staff_range"));
        store.add("users", user);
        Map<String, Object> reply = new V1(store).mobileUser(user);
        reply.put("username", user.get("login"));
        reply.put("password", V1.md5(String.valueOf(user.get("password"))));
        return StubServer.Reply.xml(Xml.result(true, Xml.element("mobile_user", reply), null));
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
