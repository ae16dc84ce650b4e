/* Part of the replacement backend (stubs/server, a test-side stand-in for the app's servers): the v2 query
 * forms the client sends - where (comparisons, contains, in, AND/OR, parentheses, dotted paths), fields,
 * sort and page - applied to the server's records (JSON-like maps). */
package com.jalvatra.stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Query {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|>=|<=|!=|=|>|<|\\(|\\)|,|[-+]?\\d+(?:\\.\\d+)?(?![\\w.])|[A-Za-z_][\\w.]*)");
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Query(String where) {
        Matcher m = TOKEN.matcher(where);
        int at = 0;
        while (at < where.length() && m.find(at) && m.start() == at) {
            tokens.add(m.group(1));
            at = m.end();
        }
        if (!where.substring(at).trim().isEmpty()) throw new IllegalArgumentException("Bad where near: " + where.substring(at));
    }

    /** The records the where expression selects; an empty or missing expression selects all. */
    static Predicate<Map<String, Object>> where(String where) {
        if (where == null || where.trim().isEmpty()) return r -> true;
        Query q = new Query(where);
        Predicate<Map<String, Object>> p = q.or();
        if (q.pos != q.tokens.size()) throw new IllegalArgumentException("Bad where: " + where);
        return p;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        return tokens.get(pos++);
    }

    private Predicate<Map<String, Object>> or() {
        Predicate<Map<String, Object>> p = and();
        while (peek().equalsIgnoreCase("OR")) {
            next();
            p = p.or(and());
        }
        return p;
    }

    private Predicate<Map<String, Object>> and() {
        Predicate<Map<String, Object>> p = factor();
        while (peek().equalsIgnoreCase("AND")) {
            next();
            p = p.and(factor());
        }
        return p;
    }

    private Predicate<Map<String, Object>> factor() {
        if (peek().equals("(")) {
            next();
            Predicate<Map<String, Object>> p = or();
            next();
            return p;
        }
        String path = next();
        String op = next();
        if (op.equalsIgnoreCase("in")) {
            next();
            List<Object> values = new ArrayList<>();
            while (!peek().equals(")")) {
                String t = next();
                if (!t.equals(",")) values.add(literal(t));
            }
            next();
            return r -> values.stream().anyMatch(v -> values(r, path).stream().anyMatch(x -> compare(x, v) == 0));
        }
        Object value = literal(next());
        String o = op.toLowerCase(Locale.ROOT);
        return r -> {
            List<Object> found = values(r, path);
            if (found.isEmpty()) found.add(null);
            for (Object x : found) {
                if (test(x, o, value)) return true;
            }
            return false;
        };
    }

    private static boolean test(Object x, String op, Object value) {
        if (op.equals("contains")) {
            return x != null && value != null && String.valueOf(x).toLowerCase(Locale.ROOT)
                    .contains(String.valueOf(value).toLowerCase(Locale.ROOT));
        }
        if (x == null || value == null) {
            boolean same = x == null && value == null;
            return op.equals("=") ? same : op.equals("!=") && !same;
        }
        int c = compare(x, value);
        switch (op) {
            case "=": return c == 0;
            case "!=": return c != 0;
            case ">": return c > 0;
            case "<": return c < 0;
            case ">=": return c >= 0;
            case "<=": return c <= 0;
            default: throw new IllegalArgumentException("Unknown operator " + op);
        }
    }

    private static Object literal(String t) {
        if (t.startsWith("\"")) return t.substring(1, t.length() - 1).replace("\\\"", "\"");
        if (t.equalsIgnoreCase("null")) return null;
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) return Boolean.valueOf(t.toLowerCase(Locale.ROOT));
        return t;
    }

    /** Numbers compare as numbers, ISO times as times (whatever part of a second they give), everything else as text. */
    static int compare(Object a, Object b) {
        String x = String.valueOf(a), y = String.valueOf(b);
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException e) {
            try {
                return java.time.Instant.parse(x).compareTo(java.time.Instant.parse(y));
            } catch (java.time.format.DateTimeParseException notTimes) {
                return x.compareToIgnoreCase(y);
            }
        }
    }

    /** The values at a dotted path; a list on the way yields the values of each element. */
    @SuppressWarnings("unchecked")
    static List<Object> values(Object node, String path) {
        List<Object> current = new ArrayList<>();
        current.add(node);
        for (String part : path.split("\\.")) {
            List<Object> nextLevel = new ArrayList<>();
            for (Object o : current) {
                Object v = o instanceof Map ? ((Map<String, Object>) o).get(part) : null;
                if (v instanceof Collection) nextLevel.addAll((Collection<Object>) v);
                else if (v != null) nextLevel.add(v);
            }
            current = nextLevel;
        }
        return current;
    }

    /** Sorts by "field[asc|desc]". */
    static Comparator<Map<String, Object>> sort(String sort) {
        Matcher m = Pattern.compile("([\\w.]+)(?:\\[(\\w+)])?").matcher(sort == null ? "" : sort.trim());
        if (!m.matches()) return (a, b) -> 0;
        String field = m.group(1);
        Comparator<Map<String, Object>> c = (a, b) -> {
            List<Object> x = values(a, field), y = values(b, field);
            if (x.isEmpty() || y.isEmpty()) return Boolean.compare(x.isEmpty(), y.isEmpty());
            return compare(x.get(0), y.get(0));
        };
        return "desc".equalsIgnoreCase(m.group(2)) ? c.reversed() : c;
    }

    /** The record cut to a fields projection such as "*,visits[*,user],client[*],account[]": "*" keeps every key. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> project(Map<String, Object> record, String fields) {
        if (fields == null || fields.trim().isEmpty()) return record;
        List<String> parts = split(fields);
        if (parts.contains("*")) return record;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", record.get("id"));
        for (String part : parts) {
            int b = part.indexOf('[');
            String key = b < 0 ? part : part.substring(0, b);
            if (key.isEmpty() || !record.containsKey(key)) continue;
            Object v = record.get(key);
            String sub = b < 0 ? "" : part.substring(b + 1, part.length() - 1);
            if (v instanceof Map && !sub.isEmpty()) v = project((Map<String, Object>) v, sub);
            out.put(key, v);
        }
        return out;
    }

    private static List<String> split(String fields) {
        List<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < fields.length(); i++) {
            char c = fields.charAt(i);
            if (c == '[') depth++;
            else if (c == ']') depth--;
            else if (c == ',' && depth == 0) {
                parts.add(fields.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(fields.substring(start).trim());
        return parts;
    }
}
