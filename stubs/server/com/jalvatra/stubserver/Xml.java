/* Part of the replacement backend (stubs/server): writing the v1 XML forms and reading the flat elements of
 * the app's postapi requests. */
package com.jalvatra.stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Xml {
    private Xml() {
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An element of text-only children, one for each non-null value. */
    static String element(String name, Map<String, ?> values) {
        StringBuilder sb = new StringBuilder("<").append(name).append('>');
        for (Map.Entry<String, ?> e : values.entrySet()) {
            if (e.getValue() != null) sb.append(leaf(e.getKey(), String.valueOf(e.getValue())));
        }
        return sb.append("</").append(name).append('>').toString();
    }

    static String leaf(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    static String error(int id, String message) {
        return "<error><id>" + id + "</id><message>" + escape(message) + "</message></error>";
    }

    /** The setter/message reply form: success first, then message, then extra leaves. */
    static String result(boolean success, String message, String extra) {
        return "<result><success>" + success + "</success><message>" + message + "</message>"
                + (extra == null ? "" : extra) + "</result>";
    }

    /** The leaf elements of a request's XML by name (the first of each); values are URL-decoded. */
    static Map<String, String> leaves(String xml) {
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = Pattern.compile("<([A-Za-z_][\\w]*)>([^<]*)</\\1>").matcher(xml);
        while (m.find()) {
            if (!out.containsKey(m.group(1))) out.put(m.group(1), decode(m.group(2)));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
