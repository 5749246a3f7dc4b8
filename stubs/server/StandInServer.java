// Local stand-in for the app's backend (the clinic-service API behind ApiClient.BASE_URL): serves the
// endpoints of com.dalreren.privotia.net.IApiClient on 127.0.0.1 from in-memory state seeded by a JSON file.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String EMPTY_SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"300\" height=\"400\"></svg>";
    /** Patient keys a profile update may change (mobile only for profiles other than the owner's). */
    static final String[] EDITABLE = {"title", "first_name", "middle_name", "last_name", "sex", "dob", "age",
            "secondary_contact_number", "email", "photo_url", "extra_info"};

    /** An answer with a 4xx code and {"error": message}. */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final String seedFile;
    int port;
    String host;
    HttpServer http;
    final SecureRandom random = new SecureRandom();
    long lastRev = 0;
    int nextId = 1000;

    final Map<String, JsonObject> accounts = new LinkedHashMap<>();      // by mobile
    final Map<String, JsonObject> patients = new LinkedHashMap<>();      // by id, Patient keys
    final List<JsonObject> relations = new ArrayList<>();                // id, account, patient, relation, _rev
    final Map<String, JsonObject> doctors = new LinkedHashMap<>();       // by id, Doctor keys
    final Map<String, JsonObject> slots = new LinkedHashMap<>();         // by id, AppointmentSlot keys
    final Map<String, Long> links = new LinkedHashMap<>();               // "patient|doctor" -> revision
    final List<JsonObject> prescriptions = new ArrayList<>();            // Prescription keys (+ _qrcode, _claimed)
    final List<JsonObject> reports = new ArrayList<>();                  // LabReport keys + _rev
    final List<JsonObject> messages = new ArrayList<>();                 // Message keys + _rev
    final List<JsonObject> notifications = new ArrayList<>();            // NotificationEx keys + _account
    final List<JsonObject> shares = new ArrayList<>();                   // ShareHistory keys + _account, _rev
    final List<JsonObject> appointments = new ArrayList<>();             // Appointment keys (slot = slot id)
    final List<JsonObject> followups = new ArrayList<>();                // FollowUp keys
    final Map<String, JsonObject> devices = new LinkedHashMap<>();       // by dev_id
    final Map<String, byte[]> files = new HashMap<>();                   // served under /files/
    final List<JsonObject> appLogs = new ArrayList<>();
    final Map<String, String> otps = new HashMap<>();                    // mobile -> last OTP sent

    public StandInServer(int port, String seedFile) {
        this.port = port;
        this.seedFile = seedFile;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = http.getAddress().getPort();
        host = "http://127.0.0.1:" + port;
        reset();
        http.createContext("/", this::handle);
        http.start();
    }

    /** Drops all state and loads the seed again, as at start (a test begins each case from the seed). */
    public synchronized void reset() throws IOException {
        for (Map<?, ?> m : Arrays.asList(accounts, patients, doctors, slots, links, devices, files, otps)) m.clear();
        for (List<?> l : Arrays.asList(relations, prescriptions, reports, messages, notifications, shares, appointments, followups, appLogs)) l.clear();
        load(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    public String baseUrl() {
        return host + "/api/";
    }

    /** The last OTP "sent by SMS" to this mobile ("+91..."), or null. */
    public synchronized String lastOtp(String mobile) {
        return otps.get(mobile);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "stubs/server/seed.json");
        server.start();
        System.out.println(server.baseUrl());
    }

    // ---------------------------------------------------------------- seed

    void load(JsonObject seed) {
        long now = System.currentTimeMillis();
        for (JsonElement e : arr(seed, "accounts")) accounts.put(s(e.getAsJsonObject(), "mobile"), e.getAsJsonObject());
        for (JsonElement e : arr(seed, "patients")) patients.put(s(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : arr(seed, "relations")) {
            e.getAsJsonObject().addProperty("_rev", rev());
            relations.add(e.getAsJsonObject());
        }
        for (JsonElement e : arr(seed, "doctors")) doctors.put(s(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        int slotDays = seed.get("slot_days").getAsInt(), slotMinutes = seed.get("slot_minutes").getAsInt();
        DateTimeFormatter ampm = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);
        for (JsonObject d : doctors.values()) {
            if (!"real".equals(s(d, "doctor_type"))) continue;
            for (int day = 1; day <= slotDays; day++) {
                LocalDate date = LocalDate.now().plusDays(day);
                String dow = String.valueOf(date.getDayOfWeek().getValue() % 7); // 0 = Sunday
                for (JsonElement c : arr(d, "work_details"))
                    for (JsonElement wh : arr(c.getAsJsonObject(), "working_hours")) {
                        if (!arr(wh.getAsJsonObject(), "days_of_week").contains(new JsonPrimitive(dow))) continue;
                        for (JsonElement timing : arr(wh.getAsJsonObject(), "timing")) {
                            String[] range = timing.getAsString().split("-");
                            LocalTime end = LocalTime.parse(range[1].trim(), ampm);
                            for (LocalTime t = LocalTime.parse(range[0].trim(), ampm); !t.plusMinutes(slotMinutes).isAfter(end); t = t.plusMinutes(slotMinutes)) {
                                String id = newId();
                                slots.put(id, obj("id", id, "doctor", s(d, "id"), "hospital", s(c.getAsJsonObject(), "id"),
                                        "date", date.toString(), "start_time", t + ":00", "end_time", t.plusMinutes(slotMinutes) + ":00", "status", "1"));
                            }
                        }
                    }
            }
        }
        for (JsonElement e : arr(seed, "prescriptions")) {
            JsonObject set = e.getAsJsonObject();
            JsonObject doctor = doctors.get(s(set, "doctor"));
            boolean smart = set.get("is_smart").getAsBoolean();
            String created = ts(now - set.get("days_ago").getAsLong() * 86400000L);
            StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"300\" height=\"400\">"
                    + "<text x=\"20\" y=\"32\" font-size=\"16\" fill=\"#ffffff\">" + xml("Dr. " + name(doctor)) + "</text>"
                    + "<text x=\"20\" y=\"70\" font-size=\"18\">Rx</text>");
            int y = 100;
            for (JsonElement line : arr(set, "lines")) {
                svg.append("<text x=\"24\" y=\"").append(y).append("\" font-size=\"12\">").append(xml(line.getAsString())).append("</text>");
                y += 24;
            }
            svg.append("</svg>");
            int order = 1;
            for (JsonElement id : arr(set, "ids")) {
                JsonObject p = addPrescription(id.getAsString(), s(set, "set_id"), doctor, s(set, "patient"), created,
                        generatedPage("rx-" + id.getAsString() + ".png", smart ? 0x1E8C5A : 0x777777), order++, smart);
                if (smart) p.addProperty("svg", svg.toString());
                if (set.has("qrcode")) p.addProperty("_qrcode", s(set, "qrcode"));
            }
        }
        for (JsonElement e : arr(seed, "lab_reports")) {
            JsonObject r = e.getAsJsonObject();
            JsonArray pages = new JsonArray();
            for (JsonElement id : arr(r, "page_ids"))
                pages.add(obj("id", id.getAsString(), "page_num", String.valueOf(pages.size() + 1),
                        "url", generatedPage("report-" + id.getAsString() + ".png", 0x286EB4)));
            reports.add(obj("id", s(r, "id"), "patient", s(r, "patient"), "created", ts(now - r.get("days_ago").getAsLong() * 86400000L),
                    "description", s(r, "description"), "pages", pages, "count", pages.size(), "_rev", rev()));
        }
        for (JsonElement e : arr(seed, "messages")) {
            JsonObject m = e.getAsJsonObject();
            String created = ts(now - m.get("hours_ago").getAsLong() * 3600000L);
            messages.add(obj("id", s(m, "id"), "m_from", obj("type", "doctor", "id", s(m, "doctor")), "m_to", obj("type", "patient", "id", s(m, "patient")),
                    "detail", m.get("detail"), "content", s(m, "content"), "notify_type", s(m, "notify_type"), "is_temporary", false,
                    "created", created, "updated", created, "_rev", rev()));
        }
        for (JsonElement e : arr(seed, "notifications")) {
            JsonObject n = e.getAsJsonObject();
            notifications.add(0, obj("id", s(n, "id"), "type", s(n, "type"), "data", obj("title", s(n, "title"), "message", s(n, "message"),
                    "created", ts(now - n.get("hours_ago").getAsLong() * 3600000L), "detail", n.get("detail")), "_account", s(n, "account")));
        }
        for (JsonElement e : arr(seed, "followups")) {
            JsonObject f = e.getAsJsonObject();
            followups.add(obj("id", s(f, "id"), "date", LocalDate.now().plusDays(f.get("days").getAsLong()).toString(),
                    "doctor", s(f, "doctor"), "patient", s(f, "patient")));
        }
        for (JsonElement e : arr(seed, "shares")) {
            JsonObject sh = e.getAsJsonObject();
            JsonObject account = null;
            for (JsonObject a : accounts.values()) if (s(a, "id").equals(s(sh, "account"))) account = a;
            JsonArray ids = new JsonArray();
            ids.add(s(sh, "object_id"));
            JsonObject share = share(account, s(sh, "id"), obj("to_email", sh.get("to_email"), "to_phone", sh.get("to_phone"), "to_doctor", sh.get("to_doctor")),
                    obj("model", s(sh, "model"), "is_smart", sh.get("is_smart"), "modelids", ids));
            share.addProperty("shared_on", ts(now - sh.get("days_ago").getAsLong() * 86400000L));
        }
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) throws IOException {
        try {
            byte[] raw = readAll(ex.getRequestBody());
            synchronized (this) {
                route(ex, raw);
            }
        } catch (ApiError e) {
            send(ex, e.code, obj("error", e.getMessage()), null);
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | ClassCastException e) {
            send(ex, 400, obj("error", "Bad request: " + e.getMessage()), null);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, obj("error", "Server error: " + e), null);
        } finally {
            ex.close();
        }
    }

    void route(HttpExchange ex, byte[] raw) throws IOException {
        String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (method.equals("GET") && path.startsWith("/files/")) {
            byte[] data = files.get(path.substring(7));
            if (data == null) throw new ApiError(404, "File not found.");
            ex.getResponseHeaders().set("Content-Type", data.length > 1 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 ? "image/jpeg"
                    : data.length > 0 && data[0] == (byte) 0x89 ? "image/png" : "application/octet-stream");
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
            return;
        }
        if (method.equals("GET") && path.startsWith("/s/")) {
            sharePage(ex, path.substring(3));
            return;
        }
        String rp = path.startsWith("/api/") ? path.substring(5) : path.startsWith("/fcm/v1/") ? path.substring(1) : null;
        if (rp == null) throw new ApiError(404, "Not found.");
        if (rp.endsWith("/")) rp = rp.substring(0, rp.length() - 1);
        String[] seg = rp.split("/");
        String id = null;
        int idAt = seg[0].equals("v2") ? 2 : seg[0].equals("fcm") ? 3 : -1;
        if (idAt > 0 && seg.length == idAt + 1) {
            id = URLDecoder.decode(seg[idAt], "UTF-8");
            rp = rp.substring(0, rp.lastIndexOf('/')) + "/{id}";
        }
        String key = method + " " + rp;
        JsonObject b = raw.length == 0 || key.equals("POST upload") ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        switch (key) {
            case "POST auth_token": {
                JsonObject a = accounts.get(s(b, "username"));
                if (a == null || !s(a, "password").equals(s(b, "password")))
                    throw new ApiError(400, "Unable to log in with provided credentials.");
                send(ex, 200, obj("token", s(a, "token")), null);
                return;
            }
            case "POST otp/send": {
                String mobile = s(b, "phonenumber");
                int reason = b.has("reason") ? b.get("reason").getAsInt() : 0;
                if (!mobile.matches("\\+91\\d{10}")) throw new ApiError(400, "Enter a valid mobile number.");
                if (reason == 1 && accounts.containsKey(mobile)) throw new ApiError(400, "This mobile number is already registered. Please log in.");
                if (reason == 2 && !accounts.containsKey(mobile)) throw new ApiError(400, "No account is registered with this mobile number.");
                if (reason == 4 && patientByMobile(mobile) == null) throw new ApiError(400, "No profile is registered with this mobile number.");
                String otp = String.format("%04d", random.nextInt(10000));
                otps.put(mobile, otp);
                System.out.println("OTP for " + mobile + ": " + otp);
                send(ex, 200, obj("message", "OTP sent to " + mobile + "."), null);
                return;
            }
            case "POST otp/validate":
                checkOtp(s(b, "phonenumber"), s(b, "otp"));
                send(ex, 200, obj("message", "OTP verified."), null);
                return;
            case "POST update_password_otp": {
                String mobile = s(b, "phonenumber"), password = s(b, "newpassword");
                checkOtp(mobile, s(b, "otp"));
                if (password.isEmpty()) throw new ApiError(400, "Password is required.");
                JsonObject a = accounts.get(mobile);
                if (a == null) {
                    String pid = newId();
                    patients.put(pid, obj("id", pid, "title", "", "first_name", "", "middle_name", "", "last_name", "", "sex", "", "dob", "",
                            "age", "", "mobile", mobile, "secondary_contact_number", "", "email", "", "photo_url", "", "prn_no", "PRN" + pid,
                            "is_new", true, "extra_info", obj("city", "", "blood_group", "")));
                    a = obj("id", newId(), "mobile", mobile, "token", token(), "secret", "", "self", pid);
                    accounts.put(mobile, a);
                    relations.add(obj("id", newId(), "account", s(a, "id"), "patient", pid, "relation", "Self", "_rev", rev()));
                }
                a.addProperty("password", password);
                send(ex, 200, obj("token", s(a, "token")), null);
                return;
            }
            case "POST v2/applogs": {
                JsonArray logs = arr(b, "logs");
                if (logs.size() > 100) throw new ApiError(400, "At most 100 logs are accepted in a batch.");
                for (JsonElement log : logs)
                    appLogs.add(obj("batch_id", b.get("batch_id"), "username", b.get("username"), "device_unique_id", b.get("device_unique_id"), "log", log));
                send(ex, 201, obj("message", logs.size() + " logs saved."), null);
                return;
            }
        }
        JsonObject a = auth(ex);
        switch (key) {
            case "POST fcm/v1/devices": {
                if (s(b, "dev_id").isEmpty()) throw new ApiError(400, "dev_id is required.");
                b.addProperty("_account", s(a, "id"));
                devices.put(s(b, "dev_id"), b);
                send(ex, 201, out(b), null);
                return;
            }
            case "DELETE fcm/v1/devices/{id}":
                if (devices.remove(id) == null) throw new ApiError(404, "Device not found.");
                send(ex, 200, obj("message", "Device removed."), null);
                return;
            case "POST update_password": {
                boolean ok = s(a, "password").equals(s(b, "oldpassword")) && !s(b, "newpassword").isEmpty();
                if (ok) a.addProperty("password", s(b, "newpassword"));
                send(ex, 200, obj("status", ok ? "true" : "false", "details", ok ? "Password changed." : "The old password is incorrect."), null);
                return;
            }
            case "POST v2/secret":
                a.addProperty("secret", s(b, "secret"));
                send(ex, 201, obj("id", s(a, "id"), "secret", s(b, "secret"), "created", ts(System.currentTimeMillis()), "is_active", "true"), null);
                return;
            case "POST upload": {
                Object[] part = filePart(ex, raw);
                String name = newId() + "_" + ((String) part[0]).replaceAll("[^A-Za-z0-9._-]", "_");
                files.put(name, (byte[]) part[1]);
                JsonArray reply = new JsonArray();
                reply.add(obj("url", host + "/files/" + name));
                send(ex, 201, reply, null);
                return;
            }
            case "GET v2/masterpatientdetails": {
                if (q.containsKey("phonenumber")) {
                    checkOtp(q.get("phonenumber"), q.get("otp"));
                    JsonObject p = patientByMobile(q.get("phonenumber"));
                    if (p == null) throw new ApiError(404, "No profile is registered with this mobile number.");
                    send(ex, 200, out(p), null);
                } else {
                    JsonObject self = relation(a, s(a, "self"));
                    send(ex, 200, patientOut(self), null);
                }
                return;
            }
            case "PUT v2/masterpatientdetails": {
                JsonObject rel = relation(a, q.containsKey("patient_id") ? q.get("patient_id") : s(a, "self"));
                JsonObject p = patients.get(s(rel, "patient"));
                boolean self = s(a, "self").equals(s(p, "id"));
                String mobile = s(b, "mobile");
                if (!self && !mobile.isEmpty() && !mobile.equals(s(p, "mobile"))) {
                    checkOtp(mobile, q.get("otp"));
                    p.addProperty("mobile", mobile);
                }
                for (String k : EDITABLE) if (b.has(k) && !b.get(k).isJsonNull()) p.add(k, b.get(k).deepCopy());
                if (self) p.addProperty("is_new", false);
                send(ex, 200, patientOut(rel), null);
                return;
            }
            case "GET v2/profile_relation": {
                JsonArray reply = new JsonArray();
                for (JsonObject rel : relations(a))
                    reply.add(obj("id", s(rel, "id"), "relation", s(rel, "relation"), "patient", patientOut(rel)));
                send(ex, 200, reply, null);
                return;
            }
            case "POST v2/profile_relation": {
                String mobile = s(b, "mobile");
                if (s(b, "relation").isEmpty()) throw new ApiError(400, "Relation is required.");
                if ("1".equals(q.get("link"))) {
                    checkOtp(mobile, s(b, "otp"));
                    JsonObject p = patientByMobile(mobile);
                    if (p == null) throw new ApiError(404, "No profile is registered with this mobile number.");
                    for (JsonObject rel : relations(a))
                        if (s(rel, "patient").equals(s(p, "id"))) throw new ApiError(400, "This profile is already linked to your account.");
                    relations.add(obj("id", newId(), "account", s(a, "id"), "patient", s(p, "id"), "relation", s(b, "relation"), "_rev", rev()));
                    send(ex, 201, obj("message", "Profile linked."), null);
                } else {
                    if (s(b, "first_name").isEmpty()) throw new ApiError(400, "First name is required.");
                    if (!mobile.isEmpty()) checkOtp(mobile, s(b, "otp"));
                    String pid = newId();
                    JsonObject p = obj("id", pid, "mobile", mobile, "prn_no", "PRN" + pid, "is_new", false, "extra_info", obj("city", "", "blood_group", ""));
                    for (String k : EDITABLE) if (b.has(k) && !b.get(k).isJsonNull()) p.add(k, b.get(k).deepCopy());
                    patients.put(pid, p);
                    relations.add(obj("id", newId(), "account", s(a, "id"), "patient", pid, "relation", s(b, "relation"), "_rev", rev()));
                    send(ex, 201, obj("message", "Profile created."), null);
                }
                return;
            }
            case "DELETE v2/profile_relation/{id}": {
                for (JsonObject rel : relations(a))
                    if (s(rel, "id").equals(id) || s(rel, "patient").equals(id)) {
                        if (s(rel, "patient").equals(s(a, "self"))) throw new ApiError(400, "Your own profile cannot be removed.");
                        relations.remove(rel);
                        send(ex, 200, obj("message", "Profile removed."), null);
                        return;
                    }
                throw new ApiError(404, "Profile not found.");
            }
            case "GET v2/doctorlist":
            case "GET v2/qrcode_scan": {
                long since = since(q);
                boolean qr = rp.equals("v2/qrcode_scan");
                JsonArray reply = new JsonArray();
                for (JsonObject rel : relations(a)) {
                    JsonArray list = new JsonArray();
                    for (Map.Entry<String, Long> link : links.entrySet()) {
                        String[] pd = link.getKey().split("\\|");
                        if (!pd[0].equals(s(rel, "patient")) || (link.getValue() <= since && rel.get("_rev").getAsLong() <= since)) continue;
                        if (qr && prescriptionsOf(pd[0], pd[1], true).isEmpty()) continue;
                        list.add(doctorOut(doctors.get(pd[1]), pd[0]));
                    }
                    reply.add(obj("patient_id", s(rel, "patient"), "doctors", list));
                }
                send(ex, 200, reply, syncTime());
                return;
            }
            case "GET v2/patient_prescriptions": {
                relation(a, q.get("patient_id"));
                JsonArray list = new JsonArray();
                for (JsonObject pr : prescriptionsOf(q.get("patient_id"), q.get("doctor"), false))
                    if (s(pr, "doctor_type").equals(q.get("doctor_type"))) list.add(out(pr));
                send(ex, 200, obj("prescriptions", list), null);
                return;
            }
            case "GET v2/smart_prescriptions": {
                String code = q.get("qrcode");
                JsonObject doctor = null;
                JsonObject self = patients.get(s(a, "self"));
                for (JsonObject pr : prescriptions) {
                    if (code != null && code.equals(s(pr, "_claimed"))) throw new ApiError(400, "This prescription has already been added.");
                    if (code == null || !code.equals(s(pr, "_qrcode"))) continue;
                    pr.remove("_qrcode");
                    pr.addProperty("_claimed", code);
                    pr.addProperty("masterpatient", s(self, "id"));
                    pr.addProperty("patient_prn_no", s(self, "prn_no"));
                    doctor = doctors.get(s(pr, "doctor_id"));
                }
                if (doctor == null) throw new ApiError(404, "Invalid QR code.");
                links.put(s(self, "id") + "|" + s(doctor, "id"), rev());
                JsonArray reply = new JsonArray();
                reply.add(doctorOut(doctor, s(self, "id")));
                send(ex, 200, reply, null);
                return;
            }
            case "POST v2/scanned_prescription":
            case "PUT v2/scanned_prescription/{id}": {
                String pid = q.get("patient_id");
                relation(a, pid);
                if (arr(b, "pages").size() == 0) throw new ApiError(400, "Add at least one page.");
                if (s(b, "created").isEmpty()) throw new ApiError(400, "The prescription date is required.");
                List<JsonObject> old = id == null ? new ArrayList<JsonObject>() : prescriptionSet(a, id);
                JsonObject doctor = documentDoctor(b);
                String setId = id == null ? newId() : id, now = ts(System.currentTimeMillis());
                for (JsonObject pr : old) {
                    links.put(s(pr, "masterpatient") + "|" + s(pr, "doctor_id"), rev());
                    prescriptions.remove(pr);
                }
                for (JsonElement e : arr(b, "pages")) {
                    JsonObject page = e.getAsJsonObject(), pr = null;
                    for (JsonObject o : old) if (s(o, "bkg").equals(s(page, "url"))) pr = o;
                    pr = addPrescription(pr == null ? newId() : s(pr, "id"), setId, doctor, pid, s(b, "created"), s(page, "url"),
                            Integer.parseInt(s(page, "page_num")), false);
                    pr.addProperty("updated", now);
                }
                send(ex, id == null ? 201 : 200, obj("created", s(b, "created"), "description", b.get("description"), "doctor_id", s(doctor, "id"),
                        "doctor_name", name(doctor), "doctor_type", s(doctor, "doctor_type"), "pages", arr(b, "pages")), null);
                return;
            }
            case "DELETE v2/scanned_prescription/{id}":
                for (JsonObject pr : prescriptionSet(a, id)) {
                    links.put(s(pr, "masterpatient") + "|" + s(pr, "doctor_id"), rev());
                    prescriptions.remove(pr);
                }
                send(ex, 200, obj("message", "Prescription deleted."), null);
                return;
            case "GET v2/labreports": {
                long since = since(q);
                JsonArray reply = new JsonArray();
                for (JsonObject rel : relations(a)) {
                    JsonArray list = new JsonArray();
                    for (JsonObject r : reports)
                        if (s(r, "patient").equals(s(rel, "patient")) && (r.get("_rev").getAsLong() > since || rel.get("_rev").getAsLong() > since))
                            list.add(out(r));
                    reply.add(obj("patient_id", s(rel, "patient"), "reports", list));
                }
                send(ex, 200, reply, syncTime());
                return;
            }
            case "POST v2/labreports":
            case "PUT v2/labreports/{id}":
            case "PATCH v2/labreports/{id}": {
                JsonObject r = id == null ? obj("id", newId(), "pages", new JsonArray()) : report(a, id);
                if (q.containsKey("patient_id")) r.addProperty("patient", s(relation(a, q.get("patient_id")), "patient"));
                if (s(r, "patient").isEmpty()) throw new ApiError(400, "patient_id is required.");
                if (!method.equals("PATCH") || b.has("created")) {
                    if (s(b, "created").isEmpty()) throw new ApiError(400, "The report date is required.");
                    r.addProperty("created", s(b, "created"));
                }
                if (!method.equals("PATCH") || b.has("description")) r.addProperty("description", s(b, "description"));
                if (!method.equals("PATCH")) {
                    if (arr(b, "pages").size() == 0) throw new ApiError(400, "Add at least one page.");
                    JsonArray pages = new JsonArray();
                    for (JsonElement e : arr(b, "pages")) {
                        JsonObject page = e.getAsJsonObject();
                        String pageId = null;
                        for (JsonElement o : arr(r, "pages")) if (s(o.getAsJsonObject(), "url").equals(s(page, "url"))) pageId = s(o.getAsJsonObject(), "id");
                        pages.add(obj("id", pageId == null ? newId() : pageId, "page_num", s(page, "page_num"), "url", s(page, "url")));
                    }
                    r.add("pages", pages);
                    r.addProperty("count", pages.size());
                }
                r.addProperty("_rev", rev());
                if (id == null) reports.add(r);
                send(ex, id == null ? 201 : 200, out(r), null);
                return;
            }
            case "DELETE v2/labreports/{id}":
                reports.remove(report(a, id));
                send(ex, 200, obj("message", "Report deleted."), null);
                return;
            case "GET v2/message": {
                long since = since(q);
                JsonArray reply = new JsonArray();
                for (JsonObject rel : relations(a))
                    for (JsonObject m : messages)
                        if (s(m.getAsJsonObject("m_to"), "id").equals(s(rel, "patient"))
                                && (m.get("_rev").getAsLong() > since || rel.get("_rev").getAsLong() > since)) reply.add(out(m));
                send(ex, 200, reply, syncTime());
                return;
            }
            case "GET v2/share": {
                long since = since(q);
                JsonArray reply = new JsonArray();
                for (JsonObject sh : shares)
                    if (s(sh, "_account").equals(s(a, "id")) && sh.get("_rev").getAsLong() > since) reply.add(out(sh));
                send(ex, 200, reply, syncTime());
                return;
            }
            case "POST v2/share": {
                JsonArray entities = arr(b, "sharingentity");
                if (entities.size() != 1) throw new ApiError(400, "Share one document at a time.");
                if (s(b, "to_email").isEmpty() && s(b, "to_phone").isEmpty() && s(b, "to_doctor").isEmpty())
                    throw new ApiError(400, "Choose at least one recipient.");
                if (!s(b, "to_doctor").isEmpty() && !doctors.containsKey(s(b, "to_doctor"))) throw new ApiError(400, "Unknown doctor.");
                JsonObject sh = share(a, newId(), b, entities.get(0).getAsJsonObject());
                JsonArray entityIds = new JsonArray();
                for (JsonElement e : arr(sh, "sharingentity")) entityIds.add(Integer.parseInt(s(e.getAsJsonObject(), "id")));
                send(ex, 201, obj("id", Integer.parseInt(s(sh, "id")), "shared_by_user", Integer.parseInt(s(a, "id")), "to_email", sh.get("to_email"),
                        "to_phone", sh.get("to_phone"), "to_doctor", sh.get("to_doctor"), "share_url", host + "/s/" + s(sh, "id"),
                        "short_share_url", host + "/s/" + s(sh, "id"), "shared_on", s(sh, "shared_on"), "sharingentity", entityIds), null);
                return;
            }
            case "GET v2/slot": {
                JsonObject doctor = doctors.get(q.get("doctor_id"));
                if (doctor == null || !"real".equals(s(doctor, "doctor_type"))) throw new ApiError(404, "Doctor not found.");
                JsonArray reply = new JsonArray();
                String today = LocalDate.now().toString();
                for (JsonObject slot : slots.values())
                    if (s(slot, "doctor").equals(s(doctor, "id")) && s(slot, "date").compareTo(today) >= 0) reply.add(slot.deepCopy());
                send(ex, 200, reply, null);
                return;
            }
            case "POST v2/appointment": {
                relation(a, s(b, "patient"));
                JsonObject slot = slots.get(s(b, "slot"));
                if (slot == null || !s(slot, "doctor").equals(s(b, "doctor"))) throw new ApiError(404, "Slot not found.");
                if (!s(slot, "status").equals("1") && !s(slot, "status").equals("2")) throw new ApiError(400, "This slot is no longer available.");
                slot.addProperty("status", "3");
                String now = ts(System.currentTimeMillis());
                JsonObject ap = obj("id", newId(), "status", "B", "patient", s(b, "patient"), "slot", s(slot, "id"), "created", now,
                        "doctor", s(b, "doctor"), "updated", now);
                appointments.add(ap);
                notifyAppointment(a, ap, "BA", "Appointment booked", "is booked");
                send(ex, 201, appointmentOut(ap), null);
                return;
            }
            case "PATCH v2/appointment/{id}": {
                for (JsonObject ap : appointments) {
                    if (!s(ap, "id").equals(id)) continue;
                    relation(a, s(ap, "patient"));
                    if (b.has("status")) {
                        ap.addProperty("status", s(b, "status"));
                        ap.addProperty("updated", ts(System.currentTimeMillis()));
                        if (s(b, "status").equals("C")) {
                            slots.get(s(ap, "slot")).addProperty("status", "1");
                            notifyAppointment(a, ap, "CA", "Appointment cancelled", "is cancelled");
                        }
                    }
                    send(ex, 200, appointmentOut(ap), null);
                    return;
                }
                throw new ApiError(404, "Appointment not found.");
            }
            case "GET v2/appointment": {
                String today = LocalDate.now().toString();
                JsonArray list = new JsonArray(), follow = new JsonArray();
                for (JsonObject rel : relations(a)) {
                    for (JsonObject ap : appointments)
                        if (s(ap, "patient").equals(s(rel, "patient")) && !s(ap, "status").equals("C")
                                && s(slots.get(s(ap, "slot")), "date").compareTo(today) >= 0) list.add(appointmentOut(ap));
                    for (JsonObject f : followups)
                        if (s(f, "patient").equals(s(rel, "patient")) && s(f, "date").compareTo(today) >= 0) follow.add(f.deepCopy());
                }
                send(ex, 200, obj("appointments", list, "followups", follow), null);
                return;
            }
            case "GET v2/notification": {
                int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
                List<JsonObject> mine = new ArrayList<>();
                for (JsonObject n : notifications) if (s(n, "_account").equals(s(a, "id"))) mine.add(n);
                JsonArray reply = new JsonArray();
                for (int i = (page - 1) * 10; i >= 0 && i < Math.min(mine.size(), page * 10); i++) reply.add(out(mine.get(i)));
                send(ex, 200, reply, null);
                return;
            }
        }
        throw new ApiError(404, "Not found: " + method + " " + path);
    }

    void send(HttpExchange ex, int code, JsonElement body, String syncTime) throws IOException {
        byte[] data = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        if (syncTime != null) ex.getResponseHeaders().set("sync_time", syncTime);
        ex.sendResponseHeaders(code, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
    }

    /** A plain page for a share_url: the shared pages as images. */
    void sharePage(HttpExchange ex, String id) throws IOException {
        JsonObject share = null;
        for (JsonObject sh : shares) if (s(sh, "id").equals(id)) share = sh;
        if (share == null) throw new ApiError(404, "Share not found.");
        StringBuilder html = new StringBuilder("<html><body><h3>Shared documents</h3>");
        for (JsonElement e : arr(share, "sharingentity")) {
            String objectId = s(e.getAsJsonObject(), "object_id");
            for (JsonObject pr : prescriptions) if (s(pr, "id").equals(objectId)) html.append("<img src=\"").append(s(pr, "bkg")).append("\"/>");
            for (JsonObject r : reports)
                for (JsonElement pg : arr(r, "pages"))
                    if (s(pg.getAsJsonObject(), "id").equals(objectId)) html.append("<img src=\"").append(s(pg.getAsJsonObject(), "url")).append("\"/>");
        }
        byte[] data = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
    }

    // ---------------------------------------------------------------- state helpers

    JsonObject auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Token ")) throw new ApiError(401, "Authentication credentials were not provided.");
        for (JsonObject a : accounts.values()) if (s(a, "token").equals(header.substring(6).trim())) return a;
        throw new ApiError(401, "Invalid token.");
    }

    void checkOtp(String mobile, String otp) {
        if (mobile == null || otp == null || otp.isEmpty() || !otp.equals(otps.get(mobile))) throw new ApiError(400, "Invalid OTP.");
    }

    List<JsonObject> relations(JsonObject account) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject rel : relations) if (s(rel, "account").equals(s(account, "id"))) list.add(rel);
        return list;
    }

    /** The account's relation to this patient, or 404. */
    JsonObject relation(JsonObject account, String patientId) {
        for (JsonObject rel : relations(account)) if (s(rel, "patient").equals(patientId)) return rel;
        throw new ApiError(404, "Profile not found.");
    }

    JsonObject patientByMobile(String mobile) {
        for (JsonObject a : accounts.values()) if (s(a, "mobile").equals(mobile)) return patients.get(s(a, "self"));
        for (JsonObject p : patients.values()) if (s(p, "mobile").equals(mobile)) return p;
        return null;
    }

    JsonObject patientOut(JsonObject rel) {
        JsonObject p = out(patients.get(s(rel, "patient")));
        p.addProperty("relation", s(rel, "relation"));
        p.addProperty("relation_id", s(rel, "id"));
        return p;
    }

    /** The doctor as listed for one patient: count of prescription sets and the last visit. */
    JsonObject doctorOut(JsonObject doctor, String patientId) {
        JsonObject d = out(doctor);
        List<String> sets = new ArrayList<>();
        String last = "";
        for (JsonObject pr : prescriptionsOf(patientId, s(doctor, "id"), false)) {
            if (!sets.contains(s(pr, "set_id"))) sets.add(s(pr, "set_id"));
            if (s(pr, "created").compareTo(last) > 0) last = s(pr, "created");
        }
        d.addProperty("count", String.valueOf(sets.size()));
        d.addProperty("last_visit", last);
        return d;
    }

    List<JsonObject> prescriptionsOf(String patientId, String doctorId, boolean smartOnly) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject pr : prescriptions)
            if (s(pr, "masterpatient").equals(patientId) && s(pr, "doctor_id").equals(doctorId) && (!smartOnly || pr.get("is_smart").getAsBoolean()))
                list.add(pr);
        return list;
    }

    /** The pages of a prescription set belonging to one of the account's profiles, or 404. */
    List<JsonObject> prescriptionSet(JsonObject account, String setId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject rel : relations(account))
            for (JsonObject pr : prescriptions)
                if (s(pr, "set_id").equals(setId) && s(pr, "masterpatient").equals(s(rel, "patient"))) list.add(pr);
        if (list.isEmpty()) throw new ApiError(404, "Prescription not found.");
        return list;
    }

    JsonObject addPrescription(String id, String setId, JsonObject doctor, String patientId, String created, String bkg, int order, boolean smart) {
        JsonObject pr = obj("id", id, "set_id", setId, "patient_prn_no", patientId.isEmpty() ? "" : s(patients.get(patientId), "prn_no"),
                "original_file", bkg, "order_in_set", String.valueOf(order), "created", created, "updated", created, "svg", EMPTY_SVG,
                "bkg", bkg, "is_smart", smart, "doctor_id", s(doctor, "id"), "doctor_type", s(doctor, "doctor_type"),
                "masterpatient", patientId.isEmpty() ? null : patientId);
        prescriptions.add(pr);
        if (!patientId.isEmpty()) links.put(patientId + "|" + s(doctor, "id"), rev());
        return pr;
    }

    /** The doctor a Document names: a known id and type, or a typed name kept as a virtual doctor. */
    JsonObject documentDoctor(JsonObject doc) {
        if (!s(doc, "doctor_id").isEmpty()) {
            JsonObject d = doctors.get(s(doc, "doctor_id"));
            if (d == null || !s(d, "doctor_type").equals(s(doc, "doctor_type"))) throw new ApiError(400, "Unknown doctor.");
            return d;
        }
        String name = s(doc, "doctor_name").trim();
        if (name.isEmpty()) throw new ApiError(400, "The doctor's name is required.");
        for (JsonObject d : doctors.values()) if ("virtual".equals(s(d, "doctor_type")) && name(d).equalsIgnoreCase(name)) return d;
        String id = newId();
        int sp = name.indexOf(' ');
        JsonObject d = obj("id", id, "reg_no", "", "title", "Dr", "first_name", sp < 0 ? name : name.substring(0, sp),
                "last_name", sp < 0 ? "" : name.substring(sp + 1), "contact_number", "", "email", "", "dob", "", "profile_picture", "",
                "specialities", "", "qualification", "", "work_details", new JsonArray(), "appointment", false, "doctor_type", "virtual");
        doctors.put(id, d);
        return d;
    }

    JsonObject report(JsonObject account, String id) {
        for (JsonObject r : reports)
            if (s(r, "id").equals(id)) {
                relation(account, s(r, "patient"));
                return r;
            }
        throw new ApiError(404, "Report not found.");
    }

    /** Records a share of one prescription or report page (entity: model, is_smart, modelids). */
    JsonObject share(JsonObject account, String id, JsonObject to, JsonObject entity) {
        String model = s(entity, "model");
        if (!model.equals("prescription") && !model.equals("labreports")) throw new ApiError(400, "Unknown model.");
        JsonObject sh = obj("id", id, "shared_by_user", s(account, "id"), "to_email", to.get("to_email"), "to_phone", to.get("to_phone"),
                "to_doctor", to.get("to_doctor"), "model", model, "shared_on", ts(System.currentTimeMillis()), "_account", s(account, "id"));
        JsonArray entities = new JsonArray();
        for (JsonElement objectId : arr(entity, "modelids")) {
            String oid = objectId.getAsString(), patient = null;
            for (JsonObject pr : prescriptions)
                if (model.equals("prescription") && s(pr, "id").equals(oid)) {
                    patient = s(pr, "masterpatient");
                    sh.addProperty("doctor_name", name(doctors.get(s(pr, "doctor_id"))));
                    sh.addProperty("description", "Prescription of " + s(pr, "created").substring(0, 10));
                }
            for (JsonObject r : reports)
                for (JsonElement pg : arr(r, "pages"))
                    if (model.equals("labreports") && s(pg.getAsJsonObject(), "id").equals(oid)) {
                        patient = s(r, "patient");
                        sh.addProperty("description", s(r, "description"));
                    }
            if (patient == null) throw new ApiError(404, "Document not found.");
            relation(account, patient);
            sh.addProperty("patient_id", patient);
            sh.addProperty("patient_name", s(patients.get(patient), "first_name") + " " + s(patients.get(patient), "last_name"));
            entities.add(obj("id", newId(), "content_type", model, "object_id", oid, "is_smart", entity.has("is_smart") && entity.get("is_smart").getAsBoolean()));
        }
        if (entities.size() == 0) throw new ApiError(400, "Nothing to share.");
        sh.add("sharingentity", entities);
        sh.addProperty("_rev", rev());
        shares.add(sh);
        return sh;
    }

    JsonObject appointmentOut(JsonObject ap) {
        JsonObject o = ap.deepCopy();
        o.add("slot", slots.get(s(ap, "slot")).deepCopy());
        return o;
    }

    void notifyAppointment(JsonObject account, JsonObject ap, String type, String title, String what) {
        JsonObject slot = slots.get(s(ap, "slot")), doctor = doctors.get(s(ap, "doctor"));
        notifications.add(0, obj("id", newId(), "type", type, "data", obj("title", title,
                "message", "Your appointment with Dr. " + name(doctor) + " on " + s(slot, "date") + " at " + s(slot, "start_time").substring(0, 5) + " " + what + ".",
                "created", ts(System.currentTimeMillis()), "detail", obj("id", s(ap, "id"), "content_type", "appointment", "doctor_id", s(doctor, "id"),
                        "doctor_type", s(doctor, "doctor_type"), "patient_id", s(ap, "patient"))), "_account", s(account, "id")));
    }

    /** The stored file part named "file" of a multipart body: {filename, bytes}. */
    Object[] filePart(HttpExchange ex, byte[] raw) {
        String boundary = null, type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null)
            for (String param : type.split(";")) if (param.trim().startsWith("boundary=")) boundary = param.trim().substring(9).replace("\"", "");
        int eol = indexOf(raw, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (boundary == null && raw.length > 2 && raw[0] == '-' && raw[1] == '-' && eol > 2) boundary = new String(raw, 2, eol - 2, StandardCharsets.ISO_8859_1);
        if (boundary == null) throw new ApiError(400, "Expected a multipart body.");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int headStart = pos + delimiter.length; // past "--boundary\r\n"
            int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) break;
            int next = indexOf(raw, delimiter, headEnd + 4);
            if (next < 0) break;
            String headers = new String(raw, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file\"")) {
                Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                return new Object[]{m.find() ? m.group(1) : "upload.bin", Arrays.copyOfRange(raw, headEnd + 4, next)};
            }
            pos = next + 2;
        }
        throw new ApiError(400, "No file part named \"file\".");
    }

    /** A small generated page image (header band and ruled lines), stored and served under /files/. */
    String generatedPage(String name, int color) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(300, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 300, 400);
        g.setColor(new java.awt.Color(color));
        g.fillRect(0, 0, 300, 48);
        g.setColor(new java.awt.Color(0xD0D0D0));
        for (int y = 90; y < 380; y += 24) g.drawLine(20, y, 280, y);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        files.put(name, bytes.toByteArray());
        return host + "/files/" + name;
    }

    // ---------------------------------------------------------------- small helpers

    String newId() {
        return String.valueOf(nextId++);
    }

    /** A strictly increasing revision (epoch ms); sync_time is one too, so later changes are always newer. */
    synchronized long rev() {
        lastRev = Math.max(System.currentTimeMillis(), lastRev + 1);
        return lastRev;
    }

    String syncTime() {
        return String.valueOf(rev());
    }

    String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 40; i++) sb.append("0123456789abcdef".charAt(random.nextInt(16)));
        return sb.toString();
    }

    static long since(Map<String, String> q) {
        String v = q.get("since");
        return v == null || v.isEmpty() ? 0 : Long.parseLong(v);
    }

    static String ts(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String name(JsonObject doctor) {
        return (s(doctor, "first_name") + " " + s(doctor, "last_name")).trim();
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A string value ("" when absent or null). */
    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** An array value (empty when absent or null). */
    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? new JsonArray() : e.getAsJsonArray();
    }

    /** A copy without the internal "_" keys. */
    static JsonObject out(JsonObject o) {
        JsonObject copy = o.deepCopy();
        for (Iterator<Map.Entry<String, JsonElement>> it = copy.entrySet().iterator(); it.hasNext(); )
            if (it.next().getKey().startsWith("_")) it.remove();
        return copy;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], ((JsonElement) v).deepCopy());
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
