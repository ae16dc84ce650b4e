/* Part of the replacement backend (stubs/server): job forms on the WWW host (/api/geoforms/*). The account's
 * form templates ("formTemplates") are built into forms of a job ("jobForms"); a form is filled on its HTML page
 * (view/), whose answers, files included, are kept on the form, which is then completed. */
package com.jalvatra.stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Forms {
    private final Store store;
    private final ObjectMapper json;

    Forms(Store store, ObjectMapper json) {
        this.store = store;
        this.json = json;
    }

    @SuppressWarnings("unchecked")
    StubServer.Reply handle(StubServer.Request r) throws IOException {
        if (r.path.equals("/api/geoforms/view/")) return view(r);
        String body = r.text();
        Map<String, Object> q = body.isEmpty() ? new LinkedHashMap<>() : json.readValue(body, LinkedHashMap.class);
        synchronized (store) {
            switch (r.path) {
                case "/api/geoforms/form-templates/list/": {
                    List<Map<String, Object>> found = new ArrayList<>();
                    for (Map<String, Object> t : store.all("formTemplates")) {
                        if (!String.valueOf(t.get("viewType")).equals(q.get("viewType"))) continue;
                        Map<String, Object> item = new LinkedHashMap<>();
                        for (String k : new String[]{"id", "title", "date", "created"}) item.put(k, String.valueOf(t.get(k)));
                        found.add(item);
                    }
                    return reply(200, found, null);
                }
                case "/api/geoforms/job-forms/build/": {
                    Map<String, Object> template = store.find("formTemplates", q.get("templateId"));
                    if (template == null || store.find("jobs", q.get("jobId")) == null) return reply(400, null, "No such job or form template.");
                    Map<String, Object> form = new LinkedHashMap<>();
                    form.put("jobId", String.valueOf(q.get("jobId")));
                    form.put("name", template.get("title"));
                    form.put("completed", false);
                    form.put("templateId", template.get("id"));
                    store.add("jobForms", form);
                    return reply(200, Map.of("id", String.valueOf(form.get("id")), "name", form.get("name")), null);
                }
                case "/api/geoforms/job-forms/list/": {
                    List<Map<String, Object>> found = new ArrayList<>();
                    for (Map<String, Object> f : store.all("jobForms")) {
                        if (String.valueOf(f.get("jobId")).equals(String.valueOf(q.get("jobId")))) found.add(jobForm(f));
                    }
                    return reply(200, found, null);
                }
                case "/api/geoforms/job-forms/delete/":
                    if (store.find("jobForms", q.get("id")) == null) return reply(400, null, "No such form.");
                    store.remove("jobForms", q.get("id"));
                    return reply(200, Map.of("id", String.valueOf(q.get("id"))), null);
                default:
                    return reply(404, null, "No such call.");
            }
        }
    }

    /** A form as the list sends it: with its template's elements. */
    private Map<String, Object> jobForm(Map<String, Object> f) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String k : new String[]{"id", "jobId", "name", "completed"}) v.put(k, k.equals("completed") ? f.get(k) : String.valueOf(f.get(k)));
        Map<String, Object> template = store.find("formTemplates", f.get("templateId"));
        if (template != null) v.put("template", Map.of("elements", template.getOrDefault("elements", List.of())));
        return v;
    }

    /** The form's page for a signed-in user's token: its fields, and on submit its answers kept and the form completed. */
    @SuppressWarnings("unchecked")
    private StubServer.Reply view(StubServer.Request r) {
        Map<String, Object> form = store.find("jobForms", r.query("id"));
        if (form == null || !store.tokens.containsKey(String.valueOf(r.query("token")))) {
            return new StubServer.Reply(404, "text/html; charset=utf-8", "<html><body><p>No such form.</p></body></html>");
        }
        Map<String, Object> template = store.find("formTemplates", form.get("templateId"));
        List<Map<String, Object>> elements = template == null ? List.of() : (List<Map<String, Object>>) template.getOrDefault("elements", List.of());
        if (r.method.equals("POST")) {
            Map<String, Object> answers = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> p : r.parts().entrySet()) {
                String name = "form-" + form.get("id") + "-" + p.getKey();
                if (elements.stream().anyMatch(e -> "signature".equals(e.get("type")) && p.getKey().equals("e" + elements.indexOf(e)))) {
                    store.files.put(name, p.getValue());
                    answers.put(p.getKey(), "/files/" + name);
                } else {
                    answers.put(p.getKey(), new String(p.getValue(), java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            form.put("answers", answers);
            form.put("completed", true);
        }
        StringBuilder page = new StringBuilder("<html><body><h1>").append(Xml.escape(String.valueOf(form.get("name"))))
                .append("</h1><form method=\"post\" enctype=\"multipart/form-data\">");
        for (int i = 0; i < elements.size(); i++) {
            String type = String.valueOf(elements.get(i).get("type"));
            String input = "Checkbox".equals(type) ? "checkbox\" value=\"yes" : "signature".equals(type) ? "file\" accept=\"image/*" : "text";
            page.append("<p><label>").append(Xml.escape(String.valueOf(elements.get(i).get("text")))).append(" <input name=\"e").append(i)
                    .append("\" type=\"").append(input).append("\"></label></p>");
        }
        return StubServer.Reply.html(page.append("<button type=\"submit\">Save</button></form></body></html>").toString());
    }

    private StubServer.Reply reply(int status, Object data, String error) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("result", error == null ? "success" : "error");
        body.put("status", status);
        body.put("message", error == null ? "" : error);
        if (error == null) body.put("data", data);
        else body.put("error", Map.of("message", error));
        return StubServer.Reply.json(status, json.writeValueAsString(body));
    }
}
