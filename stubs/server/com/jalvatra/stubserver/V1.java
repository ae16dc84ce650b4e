/* Part of the replacement backend (stubs/server): the v1 XML getters on the WWW host (GET <name>.xml), each
 * checked against the seeded user's name and MD5 password where the app sends them. */
package com.jalvatra.stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class V1 {
    private final Store store;

    V1(Store store) {
        this.store = store;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user whose name and MD5 password these are, or null. */
    Map<String, Object> signedIn(String username, String passwordMd5) {
        Map<String, Object> user = store.userByLogin(username);
        if (user == null || passwordMd5 == null) return null;
        String password = String.valueOf(user.get("password"));
        return passwordMd5.equalsIgnoreCase(md5(password)) || passwordMd5.equals(password) ? user : null;
    }

    StubServer.Reply get(String name, StubServer.Request r) {
        if (name.equals("demo")) {
            Map<String, Object> demo = store.userByLogin("demo");
            Map<String, Object> v = mobileUser(demo);
            v.put("username", demo.get("login"));
            v.put("password", demo.get("password"));
            store.currentUser = demo;
            return StubServer.Reply.xml(Xml.element("mobile_user", v));
        }
        if (name.equals("industries")) return list("industries", "industry", store.all("industries"));
        Map<String, Object> user = signedIn(r.query("username"), r.query("password"));
        if (user == null) return StubServer.Reply.xml(Xml.error(1, "Authentication failed: the username or password is incorrect."));
        switch (name) {
            case "auth":
                // the device's push token, when it sends one, is where the user's pushes would go
                String token = r.query("tokenid");
                if (token != null && !token.isEmpty()) user.put("pushToken", token);
                // the user's charge rates come with the sign-in
                StringBuilder tasks = new StringBuilder("<tasks>");
                for (Map<String, Object> t : store.all("tasks")) tasks.append(Xml.element("task", t));
                return StubServer.Reply.xml(Xml.element("mobile_user", mobileUser(user)).replace("</mobile_user>", tasks + "</tasks></mobile_user>"));
            case "logout":
                return StubServer.Reply.xml(Xml.result(true, "Logged out.", null));
            case "permissions":
                return StubServer.Reply.xml("<permissions>" + Xml.element("user", permissions(user)) + "</permissions>");
            case "mobileusers":
                return list("mobileusers", "mobile_user", store.all("users").stream().map(this::staff).collect(Collectors.toList()));
            case "paymenttypes":
                return list("payments", "payment", store.all("paymentTypes"));
            case "parts":
                return list("parts", "part", store.all("parts").stream().filter(p -> r.query("search") == null
                        || String.valueOf(p).toLowerCase().contains(r.query("search").toLowerCase())).collect(Collectors.toList()));
            case "tasks":
                return list("tasks", "task", store.all("tasks"));
            case "leaves":
                return list("leaves", "leave", store.all("leaves").stream().filter(l -> !"1".equals(String.valueOf(l.get("deleted")))).map(this::leave).collect(Collectors.toList()));
            case "leavecategories":
                return list("leave_categories", "leave_category", store.all("leaveCategories"));
            case "notes":
            case "inotes":
                return list("notes", "note", store.all("notes").stream()
                        .filter(n -> String.valueOf(n.get("jobid")).equals(r.query("jobid")))
                        .filter(n -> r.query("noteid") == null || String.valueOf(n.get("id")).equals(r.query("noteid")))
                        .map(V1::epochSeconds).collect(Collectors.toList()));
            case "documents":
                return document(r.query("type"), r.query("jobid"), r.query("formid"), user, r.header("Host"));
            case "email":
                return email(r);
            case "geopay":
                return StubServer.Reply.xml(Xml.element("geopay", store.setting("geopay")));
            default:
                return new StubServer.Reply(404, "text/xml", Xml.error(404, "No such resource: " + name + ".xml"));
        }
    }

    /** Sends a note by e-mail: to the job's client, its billing client or the given addresses; kept in "emails". */
    @SuppressWarnings("unchecked")
    private StubServer.Reply email(StubServer.Request r) {
        Map<String, Object> note = store.find("notes", r.query("noteid"));
        Map<String, Object> job = store.find("jobs", r.query("jobid"));
        if (note == null || job == null) return StubServer.Reply.xml(Xml.result(false, "No such note.", null));
        String to = r.query("to");
        Object address = r.query("email_address");
        if (!"custom".equals(to)) {
            Map<String, Object> client = store.find("clients", ((Map<String, Object>) job.get("customer".equals(to) ? "client" : "billingClient")).get("id"));
            address = client == null ? null : client.get("emailAddress");
        }
        if (address == null) return StubServer.Reply.xml(Xml.result(false, "No e-mail address.", null));
        Map<String, Object> sent = new LinkedHashMap<>();
        sent.put("noteid", note.get("id"));
        sent.put("to", address);
        sent.put("subject", r.query("subject"));
        sent.put("body", r.query("body"));
        sent.put("sendcopy", r.query("sendcopy"));
        store.add("emails", sent);
        return StubServer.Reply.xml(Xml.result(true, "E-mail sent to " + Xml.escape(String.valueOf(address)) + ".", null));
    }

    /** Makes the job's PDF of that type (job sheet, quote, purchase order, invoice) and keeps it as a note of the job. */
    private StubServer.Reply document(String type, String jobId, String formId, Map<String, Object> user, String host) {
        Map<String, Object> job = store.find("jobs", jobId);
        if (job == null) return StubServer.Reply.xml(Xml.result(false, "No such job.", null));
        String title = "default".equals(type) ? "Job sheet" : type.substring(0, 1).toUpperCase() + type.substring(1).replace('_', ' ');
        // a job form: the note is the form, by name
        Map<String, Object> form = "forms".equals(type) ? store.find("jobForms", formId) : null;
        if (form != null) title = String.valueOf(form.get("name"));
        Map<String, Object> note = new LinkedHashMap<>();
        note.put("jobid", jobId);
        note.put("mobiuserid", user.get("id"));
        note.put("time_start", Instant.now().getEpochSecond());
        note.put("note_type", "quote".equals(type) || "invoice".equals(type) ? type : "note");
        note.put("description", title + " " + job.get("jobId"));
        note.put("status", "default");
        note.put("file_type", "pdf");
        store.add("notes", note);
        String name = "note-" + note.get("id") + ".pdf";
        store.files.put(name, ("%PDF-1.4\n% " + note.get("description") + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8));
        note.put("media", "http://" + host + "/files/" + name);
        return StubServer.Reply.xml(Xml.result(true, Xml.element("note", note), null));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> permissions(Map<String, Object> user) {
        return (Map<String, Object>) store.setting("permissions").get(String.valueOf(user.get("permissions")));
    }

    /** The auth.xml form of a user. */
    Map<String, Object> mobileUser(Map<String, Object> u) {
        Map<String, Object> v = new LinkedHashMap<>();
        Map<String, Object> account = store.setting("account");
        Map<String, Object> perms = permissions(u);
        v.put("id", u.get("id"));
        v.put("name_first", u.get("firstName"));
        v.put("name_last", u.get("lastName"));
        v.put("company", account.get("company"));
        v.put("sms_allow", "true");
        v.put("billing_customer", "false");
        v.put("hourly_rate", u.get("hourlyRate"));
        v.put("confirm", "true");
        v.put("country_code", account.get("countryCode"));
        v.put("version", "2");
        v.put("parts_search", "true");
        v.put("quotes", account.get("quotes"));
        v.put("admin", perms.get("admin"));
        v.put("view_rates", perms.get("viewrates"));
        v.put("account_id", account.get("id"));
        v.put("invoicing", account.get("invoicing"));
        v.put("hasDemoData", u.get("demoData") == null ? "false" : u.get("demoData"));
        v.put("hasQBO", "0");
        return v;
    }

    /** A user in the mobileusers.xml form; times in milliseconds. */
    Map<String, Object> staff(Map<String, Object> u) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", u.get("id"));
        v.put("name_first", u.get("firstName"));
        v.put("name_last", u.get("lastName"));
        v.put("company", u.get("companyName"));
        v.put("username", u.get("login"));
        v.put("mobile", u.get("mobile"));
        v.put("email", u.get("email"));
        v.put("staff_colour", u.get("colour"));
        v.put("phone", u.get("phone"));
        v.put("position", u.get("position"));
        v.put("level", u.get("level"));
        v.put("active", u.get("active"));
        v.put("status", u.get("status"));
        v.put("status_time", Instant.parse(String.valueOf(u.get("statusTime"))).toEpochMilli());
        v.put("image", u.get("image"));
        v.put("role", u.get("role"));
        v.put("hourly_rate", u.get("hourlyRate"));
        v.put("assign", Boolean.TRUE.equals(u.get("assignable")) ? 1 : 0);
        v.put("gps_lat", u.get("latitude"));
        v.put("gps_long", u.get("longitude"));
        return v;
    }

    /** A leave with its staff member's and category's names, its times in epoch seconds. */
    private Map<String, Object> leave(Map<String, Object> l) {
        Map<String, Object> v = new LinkedHashMap<>(l);
        for (String k : new String[]{"start_at", "end_at"}) {
            if (String.valueOf(v.get(k)).contains("T")) v.put(k, Instant.parse(String.valueOf(v.get(k))).getEpochSecond());
        }
        Map<String, Object> staff = store.find("users", l.get("staff_id"));
        Map<String, Object> category = store.find("leaveCategories", l.get("leave_category_id"));
        v.put("staff_name", staff == null ? "" : staff.get("firstName") + " " + staff.get("lastName"));
        v.put("category_name", category == null ? "" : category.get("category_name"));
        v.put("deleted", 0);
        return v;
    }

    /** A note with its start time in epoch seconds, as notes.xml sends it. */
    static Map<String, Object> epochSeconds(Map<String, Object> note) {
        Map<String, Object> v = new LinkedHashMap<>(note);
        Object t = v.get("time_start");
        if (t instanceof String && ((String) t).contains("T")) v.put("time_start", Instant.parse((String) t).getEpochSecond());
        return v;
    }

    private StubServer.Reply list(String root, String item, List<Map<String, Object>> records) {
        StringBuilder sb = new StringBuilder("<").append(root).append('>');
        for (Map<String, Object> r : records) sb.append(Xml.element(item, r));
        return StubServer.Reply.xml(sb.append("</").append(root).append('>').toString());
    }
}
