/* Part of the replacement backend (stubs/server): its in-memory data, seeded from seed.json. Records are
 * JSON-like maps keyed by collection ("users", "clients", "statuses", "jobs", "visits", "notes", ...). Dates
 * in the seed may be written relative to today ("today+1 09:00"); they are stored as ISO 8601 UTC text. */
package com.jalvatra.stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Store {
    /** Ids the server gives stay below the client's bound for server ids (1,347,256,950). */
    private final AtomicLong nextId = new AtomicLong(5000);
    private final Map<String, List<Map<String, Object>>> collections = new HashMap<>();
    private final Map<String, Object> settings;
    /** access token -> user id */
    public final Map<String, Long> tokens = new HashMap<>();
    /** The user who last signed in; the MFA calls carry no identity of their own. */
    volatile Map<String, Object> currentUser;
    /** file name -> contents of the attachments sent with notes, served under /files/ */
    public final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();
    /** email -> password reset code sent by remindpassword */
    public final Map<String, String> resetCodes = new HashMap<>();

    private Store(Map<String, Object> seed) {
        settings = seed;
    }

    @SuppressWarnings("unchecked")
    static Store load(File seed) throws IOException {
        Map<String, Object> data = new ObjectMapper().readValue(seed, LinkedHashMap.class);
        Store store = new Store(data);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (e.getValue() instanceof List) {
                List<Map<String, Object>> records = new ArrayList<>();
                for (Object o : (List<Object>) e.getValue()) {
                    if (o instanceof Map) records.add((Map<String, Object>) resolveDates(o));
                }
                store.collections.put(e.getKey(), records);
            }
        }
        return store;
    }

    private static final Pattern RELATIVE = Pattern.compile("today([+-]\\d+)? (\\d\\d:\\d\\d)");

    @SuppressWarnings("unchecked")
    private static Object resolveDates(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) o;
            m.replaceAll((k, v) -> resolveDates(v));
        } else if (o instanceof List) {
            ((List<Object>) o).replaceAll(Store::resolveDates);
        } else if (o instanceof String) {
            Matcher r = RELATIVE.matcher((String) o);
            if (r.matches()) {
                int days = r.group(1) == null ? 0 : Integer.parseInt(r.group(1));
                return iso(ZonedDateTime.of(LocalDate.now(ZoneOffset.UTC).plusDays(days),
                        LocalTime.parse(r.group(2)), ZoneOffset.UTC));
            }
        }
        return o;
    }

    static String iso(ZonedDateTime t) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").format(t.withZoneSameInstant(ZoneOffset.UTC));
    }

    static String now() {
        return iso(ZonedDateTime.now(ZoneOffset.UTC));
    }

    /**
     * The time a record changes, to the millisecond as a database keeps it, so that a change made in the same second
     * as a reply still comes after that reply's Date, from which the app asks for what changed since.
     */
    static String changedNow() {
        return java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString();
    }

    /** The records of a collection (live: changes stay). */
    public synchronized List<Map<String, Object>> all(String collection) {
        return collections.computeIfAbsent(collection, k -> new ArrayList<>());
    }

    public synchronized Map<String, Object> find(String collection, Object id) {
        for (Map<String, Object> r : all(collection)) {
            if (String.valueOf(r.get("id")).equals(String.valueOf(id))) return r;
        }
        return null;
    }

    /** Adds a record under a new server id and returns it. */
    public synchronized Map<String, Object> add(String collection, Map<String, Object> record) {
        record.put("id", nextId.incrementAndGet());
        all(collection).add(record);
        return record;
    }

    /**
     * Changes a record's fields as an edit from any client does, and records the events the
     * changed users' devices look for: a deleted job (type 102) or a visit taken from its user
     * (type 104), for each user who had a visit of it.
     */
    public synchronized Map<String, Object> edit(String collection, Object id, Map<String, Object> changes) {
        Map<String, Object> stored = find(collection, id);
        if (stored == null) return null;
        Object userBefore = idOf(stored.get("user"));
        stored.putAll(changes);
        stored.put("modified", changedNow());
        if (collection.equals("jobs") && Boolean.TRUE.equals(changes.get("deleted"))) {
            for (Map<String, Object> v : all("visits")) {
                if (String.valueOf(id).equals(String.valueOf(idOf(v.get("job"))))) event(102, "Job deleted", idOf(v.get("user")), stored.get("id"), null);
            }
        }
        if (collection.equals("visits") && changes.containsKey("user") && userBefore != null && !String.valueOf(userBefore).equals(String.valueOf(idOf(changes.get("user"))))) {
            event(104, "Visit unassigned", userBefore, idOf(stored.get("job")), stored.get("id"));
        }
        return stored;
    }

    /** The id a reference such as {"id": 301} names; null when there is no reference. */
    static Object idOf(Object reference) {
        return reference instanceof Map ? ((Map<?, ?>) reference).get("id") : null;
    }

    private void event(int type, String description, Object user, Object job, Object visit) {
        if (user == null || job == null) return;
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("type", type);
        e.put("description", description);
        e.put("timestamp", changedNow());
        e.put("user", Map.of("id", user));
        e.put("job", Map.of("id", job));
        if (visit != null) e.put("visit", Map.of("id", visit));
        add("events", e);
    }

    public synchronized void remove(String collection, Object id) {
        all(collection).removeIf(r -> String.valueOf(r.get("id")).equals(String.valueOf(id)));
    }

    /** A seed setting that is not a collection (e.g. "account", "geopay"). */
    @SuppressWarnings("unchecked")
    Map<String, Object> setting(String name) {
        return (Map<String, Object>) settings.get(name);
    }

    public synchronized Map<String, Object> userByLogin(String login) {
        for (Map<String, Object> u : all("users")) {
            if (login != null && login.trim().equalsIgnoreCase(String.valueOf(u.get("login")))) return u;
        }
        return null;
    }

    public synchronized Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : all("users")) {
            if (email != null && email.trim().equalsIgnoreCase(String.valueOf(u.get("email")))) return u;
        }
        return null;
    }
}
