/* Part of the replacement backend (stubs/server): the v2 JSON collections on the API host - GET with the
 * where/fields/sort/page/flags query forms, GET by id, and POST (add) / PATCH (edit, also POST with
 * X-Method: PATCH) of {"<collection>":[...]} bodies - in the envelope {"result","metadata","<collection>"}. */
package com.jalvatra.stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class V2 {
    private static final List<String> COLLECTIONS = List.of("jobs", "visits", "clients", "statuses", "events", "users", "feature_toggles");
    private final Store store;
    private final ObjectMapper json;

    V2(Store store, ObjectMapper json) {
        this.store = store;
        this.json = json;
    }

    StubServer.Reply handle(StubServer.Request r) throws IOException {
        Matcher m = Pattern.compile("/(\\w+)(?:/(\\d+))?/?").matcher(r.path);
        if (!m.matches() || !COLLECTIONS.contains(m.group(1))) {
            return StubServer.Reply.json(404, "{\"result\":\"error\",\"error\":{\"type\":\"not_found\",\"message\":\"No route " + r.path + "\"}}");
        }
        String collection = m.group(1);
        boolean patch = "PATCH".equals(r.method) || "PATCH".equalsIgnoreCase(r.header("X-Method"));
        if (patch || "POST".equals(r.method)) return write(collection, r.text(), patch);
        List<Map<String, Object>> found;
        if (m.group(2) != null) {
            Map<String, Object> one = store.find(collection, m.group(2));
            found = new ArrayList<>();
            if (one != null) found.add(one);
        } else {
            Predicate<Map<String, Object>> where = Query.where(r.query("where"));
            String jobId = r.query("job.id");
            boolean withNotes = collection.equals("jobs") && String.valueOf(r.query("fields")).contains("notes[");
            found = records(collection).stream().map(this::expand).map(x -> withNotes ? withNotes(x) : x)
                    .filter(x -> jobId == null || String.valueOf(Query.values(x, "job.id")).equals("[" + jobId + "]"))
                    .filter(where).collect(Collectors.toList());
            if (r.query("sort") != null) found.sort(Query.sort(r.query("sort")));
        }
        return reply(collection, found, r.query("page"), r.query("fields"), m.group(2) != null);
    }

    private List<Map<String, Object>> records(String collection) {
        return new ArrayList<>(store.all(collection.equals("feature_toggles") ? "features" : collection));
    }

    private StubServer.Reply reply(String collection, List<Map<String, Object>> found, String page, String fields,
                                   boolean expanded) throws IOException {
        int number = 1, size = 1000;
        if (page != null && !page.isEmpty()) {
            String[] p = page.split(",");
            number = Math.max(1, Integer.parseInt(p[0].trim()));
            if (p.length > 1) size = Math.max(1, Integer.parseInt(p[1].trim()));
        }
        int from = Math.min(found.size(), (number - 1) * size), to = Math.min(found.size(), from + size);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> record : found.subList(from, to)) {
            Map<String, Object> x = expanded ? expand(record) : record;
            items.add(Query.project(collection.equals("users") ? user2(x) : x, fields));
        }
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("pagesCount", Math.max(1, (found.size() + size - 1) / size));
        metadata.put("receivedItemsCount", items.size());
        metadata.put("recordsCount", found.size());
        metadata.put("page", number);
        metadata.put("recordsPerPage", size);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("result", "success");
        out.put("metadata", metadata);
        out.put(collection.equals("feature_toggles") ? "features" : collection, items);
        return StubServer.Reply.json(200, json.writeValueAsString(out));
    }

    /** Stores the posted items (new ones get ids; edits change the stored fields) and returns them. */
    @SuppressWarnings("unchecked")
    private StubServer.Reply write(String collection, String body, boolean edit) throws IOException {
        Map<String, Object> request = json.readValue(body, LinkedHashMap.class);
        List<Map<String, Object>> saved = new ArrayList<>();
        for (Object o : (List<Object>) request.getOrDefault(collection, new ArrayList<>())) {
            Map<String, Object> item = (Map<String, Object>) o;
            item.remove("metadata");
            item.remove("visits");
            Map<String, Object> stored = edit ? store.find(collection, item.get("id")) : null;
            if (edit && stored == null) {
                return StubServer.Reply.json(404, "{\"result\":\"error\",\"error\":{\"type\":\"not_found\",\"message\":\"No such item "
                        + item.get("id") + "\"}}");
            }
            synchronized (store) {
                if (stored == null) {
                    String now = Store.changedNow();
                    item.put("created", now);
                    item.put("modified", now);
                    item.putIfAbsent("deleted", false);
                    stored = store.add(collection, item);
                } else {
                    item.remove("id");
                    stored = store.edit(collection, stored.get("id"), item);
                }
            }
            saved.add(expand(stored));
        }
        return reply(collection, saved, null, null, false);
    }

    /** A record with its references filled in, as the client reads it. */
    Map<String, Object> expand(Map<String, Object> record) {
        Map<String, Object> x = expandReferences(new LinkedHashMap<>(record));
        if (x.get("user") instanceof Map) x.put("user", userV2(store.find("users", Store.idOf(x.get("user")))));
        Map<String, Object> visitJob = record.containsKey("startTime") ? store.find("jobs", Store.idOf(x.get("job"))) : null;
        if (visitJob != null) {
            Map<String, Object> job = new LinkedHashMap<>(visitJob);
            job.put("metadata", metadata(job, visitsOf(job)));
            x.put("job", expandReferences(job));
        }
        if (record.containsKey("title")) {
            List<Map<String, Object>> visits = visitsOf(record);
            x.put("visits", visits);
            x.put("metadata", metadata(record, visits));
        }
        return x;
    }

    /** A job with its notes (id, description, barcode), as fields "notes[...]" asks. */
    private Map<String, Object> withNotes(Map<String, Object> job) {
        List<Map<String, Object>> notes = new ArrayList<>();
        for (Map<String, Object> n : new ArrayList<>(store.all("notes"))) {
            if (!String.valueOf(job.get("id")).equals(String.valueOf(n.get("jobid"))) || Boolean.TRUE.equals(n.get("deleted"))) continue;
            Map<String, Object> note = new LinkedHashMap<>();
            note.put("id", n.get("id"));
            note.put("description", n.get("description"));
            note.put("barcode", n.get("barcode") == null || "".equals(n.get("barcode")) ? null : n.get("barcode"));
            notes.add(note);
        }
        job.put("notes", notes);
        return job;
    }

    /** A job's visits, each with its user. */
    private List<Map<String, Object>> visitsOf(Map<String, Object> job) {
        List<Map<String, Object>> visits = new ArrayList<>();
        for (Map<String, Object> v : store.all("visits")) {
            if (String.valueOf(job.get("id")).equals(String.valueOf(Store.idOf(v.get("job"))))) {
                Map<String, Object> vx = new LinkedHashMap<>(v);
                if (vx.get("user") instanceof Map) vx.put("user", userV2(store.find("users", Store.idOf(vx.get("user")))));
                visits.add(vx);
            }
        }
        return visits;
    }

    /** A job's counts, as its metadata. */
    private Map<String, Object> metadata(Map<String, Object> job, List<Map<String, Object>> visits) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("visitsCount", visits.size());
        meta.put("assignedVisitsCount", visits.stream().filter(v -> v.get("user") != null).count());
        meta.put("notesCount", store.all("notes").stream().filter(n -> String.valueOf(n.get("jobid")).equals(String.valueOf(job.get("id")))).count());
        return meta;
    }

    /** Fills in a record's client, billing client and status. */
    private Map<String, Object> expandReferences(Map<String, Object> job) {
        for (String ref : new String[]{"client", "billingClient"}) {
            if (job.get(ref) instanceof Map) {
                Map<String, Object> c = store.find("clients", Store.idOf(job.get(ref)));
                if (c != null) job.put(ref, c);
            }
        }
        if (job.get("status") instanceof Map) {
            Map<String, Object> s = store.find("statuses", Store.idOf(job.get("status")));
            if (s != null) job.put("status", s);
        }
        return job;
    }

    /** A user as the v2 models read it inside visits. */
    static Map<String, Object> userV2(Map<String, Object> u) {
        if (u == null) return null;
        Map<String, Object> v = new LinkedHashMap<>();
        for (String k : new String[]{"id", "firstName", "lastName", "companyName", "login", "mobile", "email", "colour", "phone", "position", "level", "role"}) {
            v.put(k, u.get(k));
        }
        v.put("active", String.valueOf(u.get("active")));
        return v;
    }

    /** A user as the users endpoint sends it (User2). */
    private static Map<String, Object> user2(Map<String, Object> u) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String k : new String[]{"id", "firstName", "lastName", "companyName", "login", "mobile", "email", "colour", "phone", "active", "hourlyRate", "assignable"}) {
            v.put(k, u.get(k));
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("message", u.get("status"));
        status.put("timestamp", String.valueOf(u.get("statusTime")).replace("Z", "+0000"));
        v.put("status", status);
        v.put("avatarUrl", u.get("image"));
        Map<String, Object> role = new LinkedHashMap<>();
        role.put("name", u.get("role"));
        v.put("role", role);
        v.put("locations", new ArrayList<>());
        return v;
    }
}
