package replacement.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small working replacement of the organiser's server, run on this machine. It serves the app
 * configuration, the identification and login calls and every gathering resource from the JSON
 * files in stubs/server/data, keeps what the app uploads in memory (served back on the next GET,
 * with changing ETags), and pushes comment, post and photo events through {@link PusherServer}.
 * URLs in the data files are written as "{base}/..." and get this server's base URL when served.
 */
public class ReplacementServer {
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /** Resources kept per user (or per device token before login). */
    static final Set<String> PERSONAL = new HashSet<>(Arrays.asList("attendee_profile", "member_profile",
            "assigned_events", "check_ins", "completed_tasks", "contacts", "credit_awards", "favorited_events",
            "favorited_exhibitors", "leads", "messages", "notes", "personal_events", "survey_responses"));

    /** Fields naming the entity that a POST of a personal resource creates or replaces. */
    static final Map<String, String[]> UPLOAD_KEYS = new HashMap<>();
    static {
        UPLOAD_KEYS.put("check_ins", new String[]{"kind", "resource_id"});
        UPLOAD_KEYS.put("completed_tasks", new String[]{"task_id"});
        UPLOAD_KEYS.put("contacts", new String[]{"uuid"});
        UPLOAD_KEYS.put("favorited_events", new String[]{"event_id"});
        UPLOAD_KEYS.put("favorited_exhibitors", new String[]{"exhibitor_id"});
        UPLOAD_KEYS.put("leads", new String[]{"lead_code"});
        UPLOAD_KEYS.put("notes", new String[]{"path"});
        UPLOAD_KEYS.put("personal_events", new String[]{"uuid"});
        UPLOAD_KEYS.put("survey_responses", new String[]{"survey_id", "event_id"});
    }

    final File dataDir;
    final String variant;
    String base;
    HttpServer http;
    ExecutorService executor;
    PusherServer pusher;

    JsonObject settings;
    JsonObject configuration;
    final Map<Long, JsonObject> gatherings = new LinkedHashMap<>();
    final Map<String, Request.Session> sessions = new HashMap<>();
    final Map<String, Set<Long>> unlocked = new HashMap<>();
    final Map<String, String> issuedOAuthCodes = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, List<JsonObject>> received = new HashMap<>();
    final List<String[]> pendingEvents = new ArrayList<>();
    long nextId = 90000;

    ReplacementServer(File dataDir, String variant) throws IOException {
        this.dataDir = dataDir;
        this.variant = variant;
        load();
    }

    /**
     * Starts the HTTP part on httpPort and the websocket part on pusherPort, with the configuration
     * variant named (e.g. "multi", "single", or a comma list such as "single,terms").
     */
    public static ReplacementServer start(int httpPort, int pusherPort, String configurationVariant) throws IOException {
        ReplacementServer server = new ReplacementServer(findDataDir(), configurationVariant);
        server.http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 50);
        server.base = "http://localhost:" + server.http.getAddress().getPort();
        server.executor = Executors.newCachedThreadPool();
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.http.start();
        server.pusher = new PusherServer(pusherPort);
        server.pusher.start();
        server.awaitPort(pusherPort);
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            pusher.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String getBaseUrl() {
        return base;
    }

    /** What the server received and keeps no collection for: "app_leads", "devices", "password_requests", "email_reports", "held_posts". */
    public synchronized List<JsonObject> getReceived(String kind) {
        return new ArrayList<>(list(kind));
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("zenmebex.server.port", 8765);
        int pusherPort = Integer.getInteger("zenmebex.pusher.port", 8766);
        ReplacementServer server = start(port, pusherPort, System.getProperty("zenmebex.server.variant", "multi"));
        System.out.println("Replacement server at " + server.getBaseUrl() + ", pusher at ws://localhost:" + pusherPort);
    }

    static File findDataDir() {
        String configured = System.getProperty("zenmebex.server.data");
        if (configured != null) {
            return new File(configured);
        }
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File data = new File(dir, "stubs/server/data");
            if (data.isDirectory()) {
                return data;
            }
        }
        throw new IllegalStateException("stubs/server/data not found; set zenmebex.server.data");
    }

    void awaitPort(int port) {
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("localhost", port).close();
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Data files

    JsonObject readJson(String name) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    void load() throws IOException {
        settings = readJson("server.json");
        configuration = readJson("configuration.json");
        for (String name : variant.split(",")) {
            File override = new File(dataDir, "configuration-" + name.trim() + ".json");
            if (override.isFile()) {
                merge(configuration, readJson(override.getName()));
            } else if (!"multi".equals(name.trim())) {
                throw new IllegalArgumentException("Unknown configuration variant '" + name + "'");
            }
        }
        // The configuration lists gathering ids; each gathering file holds its configuration and records.
        JsonArray listed = new JsonArray();
        for (JsonElement id : configuration.getAsJsonArray("gatherings")) {
            JsonObject file = readJson("gathering-" + id.getAsLong() + ".json");
            gatherings.put(id.getAsLong(), file);
            listed.add(file.get("gathering"));
        }
        configuration.add("gatherings", listed);
    }

    /** Deep merge: objects merge, a JSON null removes the key, anything else replaces. */
    static void merge(JsonObject target, JsonObject override) {
        for (Map.Entry<String, JsonElement> entry : override.entrySet()) {
            JsonElement current = target.get(entry.getKey());
            if (entry.getValue().isJsonNull()) {
                target.remove(entry.getKey());
            } else if (current != null && current.isJsonObject() && entry.getValue().isJsonObject()) {
                merge(current.getAsJsonObject(), entry.getValue().getAsJsonObject());
            } else {
                target.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP plumbing

    static class Reply {
        int status;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new HashMap<>();

        Reply(int status) {
            this.status = status;
        }
    }

    Reply json(int status, JsonElement document) {
        Reply reply = new Reply(status);
        reply.body = document.toString().replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    Reply error(int status, String message) {
        JsonObject document = new JsonObject();
        document.addProperty("error", message);
        return json(status, document);
    }

    void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        List<String[]> events;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                request.session = session(request);
                reply = route(request);
                events = new ArrayList<>(pendingEvents);
                pendingEvents.clear();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(500, String.valueOf(e));
            events = Collections.emptyList();
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean empty = reply.status == 304 || reply.body.length == 0;
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
        for (String[] event : events) {
            pusher.broadcast("gathering-" + event[0], event[1], event[2]);
            pusher.broadcast("dev-gathering-" + event[0], event[1], event[2]);
        }
    }

    Request.Session session(Request request) {
        String authorization = request.header("Authorization");
        if (authorization == null || !authorization.toLowerCase().startsWith("bearer ")) {
            return null;
        }
        String token = authorization.substring(7).trim();
        Request.Session session = sessions.get(token);
        if (session == null) {
            // A token from before a restart counts as an anonymous device identity.
            session = new Request.Session(token, null);
            sessions.put(token, session);
        }
        return session;
    }

    Reply route(Request request) throws IOException {
        String[] path = request.path;
        String method = request.method;
        if (path.length == 3 && path[0].equals("apps")) {
            switch (path[2] + " " + method) {
                case "identities POST": return identify(request);
                case "configuration GET": return request.session == null ? error(401, "not identified") : json(200, configurationFor(request.session));
                case "sessions POST": return passwordLogin(request);
                case "passwords POST": return passwordRequest(request);
                case "terms_of_service GET": return json(200, object("terms_of_service", settings.get("terms_of_service")));
                case "devices POST": return device(request, true);
                case "devices DELETE": return device(request, false);
                case "leads POST": return appLead(request);
            }
        } else if (path.length == 4 && path[0].equals("apps") && path[2].equals("oauth") && path[3].equals("sessions") && method.equals("POST")) {
            return oauthLogin(request);
        } else if (path.length == 2 && path[0].equals("oauth") && path[1].equals("authorize")) {
            return oauthAuthorize(request);
        } else if (path.length == 2 && path[0].equals("files") && method.equals("GET")) {
            return file(path[1]);
        } else if (path.length == 2 && path[0].equals("uploads") && method.equals("GET") && uploads.containsKey(path[1])) {
            Reply reply = new Reply(200);
            reply.contentType = "image/jpeg";
            reply.body = uploads.get(path[1]);
            return reply;
        } else if (path.length >= 2 && path[path.length - 2].equals("private_links") && method.equals("GET")) {
            return privateLink(request, Long.parseLong(path[path.length - 1]));
        } else if (path.length >= 3 && path[0].equals("gatherings") && gatherings.containsKey(Long.parseLong(path[1]))) {
            return gathering(request, gatherings.get(Long.parseLong(path[1])), Arrays.copyOfRange(path, 2, path.length));
        }
        return error(404, "no such resource: " + method + " " + request.exchange.getRequestURI());
    }

    // ---------------------------------------------------------------------------------------------
    // App-level calls

    Reply identify(Request request) {
        String credential = request.header("Authorization");
        if (credential == null || !credential.startsWith(settings.get("client_authentication_prefix").getAsString())) {
            return error(401, "unknown client");
        }
        return json(201, newSession(null, request.session));
    }

    /** Hands out a token; on login the unlocked gatherings of the device identity go to the user. */
    JsonObject newSession(String login, Request.Session previous) {
        Request.Session session = new Request.Session(UUID.randomUUID().toString().replace("-", ""), login);
        sessions.put(session.token, session);
        if (previous != null && login != null) {
            unlockedBy(login).addAll(unlockedBy(previous.owner()));
        }
        JsonObject identification = new JsonObject();
        identification.addProperty("access_token", session.token);
        identification.addProperty("token_type", "bearer");
        identification.add("login", login == null ? JsonNull.INSTANCE : new JsonPrimitive(login));
        return identification;
    }

    Set<Long> unlockedBy(String owner) {
        Set<Long> ids = unlocked.get(owner);
        if (ids == null) {
            ids = new HashSet<>();
            unlocked.put(owner, ids);
        }
        return ids;
    }

    JsonObject configurationFor(Request.Session session) {
        JsonObject document = configuration.deepCopy();
        for (JsonElement element : document.getAsJsonArray("gatherings")) {
            JsonObject gathering = element.getAsJsonObject();
            if (unlockedBy(session.owner()).contains(gathering.get("id").getAsLong())) {
                gathering.addProperty("accessible", true);
            }
        }
        return document;
    }

    Reply passwordLogin(Request request) {
        JsonObject params = request.json();
        JsonObject user = params == null ? null : user(string(params, "username"));
        if (user == null || !user.has("password") || !user.get("password").getAsString().equals(string(params, "password"))) {
            return error(401, "invalid email or password");
        }
        return json(201, newSession(user.get("email").getAsString(), request.session));
    }

    Reply oauthLogin(Request request) {
        String code = string(request.json(), "code");
        String login = issuedOAuthCodes.remove(code);
        for (JsonElement user : settings.getAsJsonArray("users")) {
            if (login == null && code != null && code.equals(string(user.getAsJsonObject(), "oauth_code"))) {
                login = string(user.getAsJsonObject(), "email");
            }
        }
        return login == null ? error(401, "invalid code") : json(201, newSession(login, request.session));
    }

    /** The provider's sign-in page: a form, then a redirect to the app's scheme with a fresh code. */
    Reply oauthAuthorize(Request request) throws IOException {
        Map<String, String> form = request.form();
        Reply reply;
        if (request.method.equals("POST")) {
            JsonObject user = user(form.get("email"));
            if (user != null && user.has("password") && user.get("password").getAsString().equals(form.get("password"))) {
                String code = UUID.randomUUID().toString().replace("-", "");
                issuedOAuthCodes.put(code, user.get("email").getAsString());
                reply = new Reply(302);
                reply.headers.put("Location", form.get("redirect_uri") + "?code=" + code);
                return reply;
            }
            reply = new Reply(401);
        } else {
            reply = new Reply(200);
        }
        reply.contentType = "text/html; charset=utf-8";
        reply.body = ("<html><body><form method='post' action='/oauth/authorize'>"
                + "<input type='hidden' name='redirect_uri' value='" + form.get("redirect_uri") + "'/>"
                + "<input name='email'/><input name='password' type='password'/><input type='submit'/>"
                + "</form></body></html>").getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    Reply passwordRequest(Request request) {
        String email = string(request.json(), "email");
        if (user(email) == null) {
            return error(404, "unknown email");
        }
        JsonObject answer = object("email", new JsonPrimitive(email));
        list("password_requests").add(answer);
        return json(201, answer);
    }

    Reply device(Request request, boolean register) {
        JsonObject params = request.json();
        if (request.session == null || params == null || string(params, "device_token") == null) {
            return error(422, "device_token required");
        }
        List<JsonObject> devices = list("devices");
        for (JsonObject device : new ArrayList<>(devices)) {
            if (string(device, "device_token").equals(string(params, "device_token"))) {
                devices.remove(device);
            }
        }
        if (register) {
            params.addProperty("owner", request.session.owner());
            devices.add(params);
            return json(201, params);
        }
        return json(200, params);
    }

    Reply appLead(Request request) {
        JsonObject lead = request.json();
        if (lead == null || lead.entrySet().isEmpty()) {
            return error(422, "lead form is empty");
        }
        lead.addProperty("id", ++nextId);
        list("app_leads").add(lead);
        return json(201, lead);
    }

    Reply privateLink(Request request, long id) {
        if (request.session == null || request.session.login == null) {
            return error(401, "login required");
        }
        for (JsonElement link : settings.getAsJsonArray("private_links")) {
            if (link.getAsJsonObject().get("id").getAsLong() == id) {
                return json(200, object("redirect_url", new JsonPrimitive(string(link.getAsJsonObject(), "url") + "?login=" + request.session.login)));
            }
        }
        return error(404, "no such link");
    }

    Reply file(String name) throws IOException {
        File file = new File(new File(dataDir, "files"), name);
        if (!file.isFile() || name.contains("..")) {
            return error(404, "no such file");
        }
        Reply reply = new Reply(200);
        reply.contentType = name.endsWith(".png") ? "image/png" : name.endsWith(".xml") ? "application/rss+xml; charset=utf-8" : "text/html; charset=utf-8";
        reply.body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).replace("{base}", base).getBytes(StandardCharsets.ISO_8859_1);
        return reply;
    }

    // ---------------------------------------------------------------------------------------------
    // Gathering calls

    Reply gathering(Request request, JsonObject g, String[] path) throws IOException {
        long gid = g.getAsJsonObject("gathering").get("id").getAsLong();
        String method = request.method;
        String resource = path[0];
        if (request.session == null) {
            return error(401, "not identified");
        }
        String owner = request.session.owner();
        if (resource.equals("unlock") && method.equals("POST")) {
            String code = string(g, "unlock_code");
            if (code == null || !code.equals(string(request.json(), "unlock_code"))) {
                return error(403, "wrong unlock code");
            }
            unlockedBy(owner).add(gid);
            return json(200, object("unlocked", new JsonPrimitive(true)));
        }
        if (!g.getAsJsonObject("gathering").get("accessible").getAsBoolean() && !unlockedBy(owner).contains(gid)) {
            return error(403, "gathering is locked");
        }
        if (resource.equals("registrations") && method.equals("POST")) {
            return register(request, g, gid);
        }
        if (path.length == 1 && method.equals("GET")) {
            return collection(request, resourceDocument(g, gid, owner, resource));
        }
        if (path.length == 3 && path[2].equals("social_feed") && method.equals("GET")) {
            return collection(request, socialFeed(g, gid, resource, Long.parseLong(path[1])));
        }
        if (resource.equals("posts") || resource.equals("photos")) {
            return social(request, g, gid, path);
        }
        if (resource.equals("favorited_events") && path.length == 3 && path[2].equals("favoritable")) {
            return favoritable(g, owner, Long.parseLong(path[1]));
        }
        if (resource.equals("credit_awards") && path.length == 2 && path[1].equals("email_report") && method.equals("POST")) {
            if (request.session.login == null) {
                return error(401, "login required");
            }
            JsonObject report = object("email", new JsonPrimitive(request.session.login));
            report.addProperty("credit_awards", personal(g, owner, "credit_awards").size());
            list("email_reports").add(report);
            return json(201, report);
        }
        if (resource.equals("messages") && path.length == 1 && method.equals("POST")) {
            return sendMessage(request, g, gid);
        }
        if ((resource.equals("attendee_profile") || resource.equals("member_profile")) && method.equals("POST")) {
            return updateProfile(request, g, gid, resource);
        }
        if (PERSONAL.contains(resource)) {
            return upload(request, g, owner, resource, path.length > 1 ? Long.parseLong(path[1]) : null);
        }
        return error(404, "no such resource");
    }

    /** 200 with an ETag of the served bytes, or 304 when the client already holds them. */
    Reply collection(Request request, JsonElement document) {
        if (document == null) {
            return error(404, "no such resource");
        }
        Reply reply = json(200, document);
        String etag = "\"" + sha1(reply.body) + "\"";
        reply.headers.put("ETag", etag);
        if (etag.equals(request.header("If-None-Match"))) {
            reply.status = 304;
        }
        return reply;
    }

    JsonElement resourceDocument(JsonObject g, long gid, String owner, String resource) {
        if (resource.equals("posts") || resource.equals("photos")) {
            JsonArray served = new JsonArray();
            for (JsonElement item : records(g, resource)) {
                served.add(servedSocial(g, gid, item.getAsJsonObject(), resource.substring(0, resource.length() - 1)));
            }
            return served;
        }
        if (resource.equals("attendee_profile") || resource.equals("member_profile")) {
            JsonArray profile = personal(g, owner, resource);
            return profile.size() > 0 ? profile.get(0) : new JsonArray();
        }
        if (PERSONAL.contains(resource)) {
            return personal(g, owner, resource);
        }
        if (resource.equals("attendees") || resource.equals("members")) {
            Set<Long> hidden = hiddenProfiles(g, resource.substring(0, resource.length() - 1) + "_profile");
            JsonArray listed = new JsonArray();
            for (JsonElement item : records(g, resource)) {
                if (!hidden.contains(item.getAsJsonObject().get("id").getAsLong())) {
                    listed.add(item);
                }
            }
            return listed;
        }
        return g.getAsJsonObject("records").get(resource);
    }

    /** Ids of the directory entries whose owners set their profile of that kind hidden. */
    Set<Long> hiddenProfiles(JsonObject g, String profileResource) {
        Set<Long> hidden = new HashSet<>();
        if (g.has("personal")) {
            for (Map.Entry<String, JsonElement> mine : g.getAsJsonObject("personal").entrySet()) {
                JsonArray profiles = mine.getValue().getAsJsonObject().getAsJsonArray(profileResource);
                JsonObject profile = profiles == null || profiles.size() == 0 ? null : profiles.get(0).getAsJsonObject();
                if (profile != null && profile.has("display_profile") && !profile.get("display_profile").getAsBoolean()) {
                    hidden.add(profile.get("id").getAsLong());
                }
            }
        }
        return hidden;
    }

    /** Whether the gathering's profile feature lets a visitor without a profile create one. */
    static boolean profilesCreatable(JsonObject g) {
        for (JsonElement feature : g.getAsJsonObject("gathering").getAsJsonObject("configuration").getAsJsonArray("features")) {
            if ("profile".equals(string(feature.getAsJsonObject(), "id"))) {
                JsonElement creatable = feature.getAsJsonObject().get("profiles_creatable");
                return creatable != null && creatable.getAsBoolean();
            }
        }
        return false;
    }

    JsonArray records(JsonObject g, String name) {
        JsonObject records = g.getAsJsonObject("records");
        if (!records.has(name)) {
            records.add(name, new JsonArray());
        }
        return records.getAsJsonArray(name);
    }

    JsonArray personal(JsonObject g, String owner, String name) {
        if (!g.has("personal")) {
            g.add("personal", new JsonObject());
        }
        JsonObject all = g.getAsJsonObject("personal");
        if (!all.has(owner)) {
            all.add(owner, new JsonObject());
        }
        JsonObject mine = all.getAsJsonObject(owner);
        if (!mine.has(name)) {
            mine.add(name, new JsonArray());
        }
        return mine.getAsJsonArray(name);
    }

    /** The user's attendee or member record in this gathering: {"attendee_id": n} or {"member_id": n}. */
    JsonObject membership(String login, long gid) {
        JsonObject user = user(login);
        if (user == null || !user.getAsJsonObject("gatherings").has(String.valueOf(gid))) {
            return null;
        }
        return user.getAsJsonObject("gatherings").getAsJsonObject(String.valueOf(gid));
    }

    /** Upload of a personal entity: POST creates or replaces by key, PUT and DELETE address an id. */
    Reply upload(Request request, JsonObject g, String owner, String resource, Long id) {
        JsonArray items = personal(g, owner, resource);
        JsonObject params;
        Map<String, Request.Part> parts = null;
        if (resource.equals("contacts")) {
            parts = request.parts();
            params = parts.containsKey("object") ? new JsonParser().parse(parts.get("object").text()).getAsJsonObject() : null;
        } else {
            params = request.json();
        }
        if (params == null) {
            return error(400, "a JSON object is expected");
        }
        normalise(params);
        JsonObject existing = null;
        if (id != null) {
            existing = find(items, id);
            if (existing == null) {
                return error(404, "no such " + resource + " " + id);
            }
        } else if (UPLOAD_KEYS.containsKey(resource)) {
            existing = findByKey(items, params, UPLOAD_KEYS.get(resource));
        } else {
            return error(405, resource + " takes no POST");
        }
        boolean removed = request.method.equals("DELETE") || (params.has("removed_at") && !params.get("removed_at").isJsonNull());
        if (resource.equals("favorited_events")) {
            JsonObject event = params.has("event_id") ? find(records(g, "events"), params.get("event_id").getAsLong()) : null;
            if (!removed && existing == null && event != null && full(g, event)) {
                return json(409, items);
            }
        }
        if (removed) {
            if (existing != null) {
                items.remove(existing);
            }
            return json(200, resource.equals("favorited_events") ? items : params);
        }
        if (resource.equals("messages")) {
            // A message state upload: not removed means read.
            existing.add("read_at", params.get("updated_at"));
            return json(200, existing);
        }
        params.remove("removed_at");
        if (existing == null) {
            existing = new JsonObject();
            existing.addProperty("id", ++nextId);
            items.add(existing);
        }
        merge(existing, params);
        if (resource.equals("leads")) {
            describeLead(g, existing);
        }
        if (parts != null) {
            for (String image : new String[]{"avatar", "logo"}) {
                if (parts.containsKey(image)) {
                    existing.addProperty(image + "_image_url", storeUpload(parts.get(image).data));
                }
            }
        }
        if (resource.equals("contacts") && params.has("user_contact") && params.get("user_contact").getAsBoolean()) {
            describeUserContact(g, request.session.login, existing);
        }
        return json(id == null ? 201 : 200, resource.equals("favorited_events") ? items : existing);
    }

    /** Values arrive as strings from some uploads ("event_id":"12"); ids and numbers become numbers. */
    static void normalise(JsonObject params) {
        for (Map.Entry<String, JsonElement> entry : new ArrayList<>(params.entrySet())) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if ((key.equals("id") || key.endsWith("_id") || key.equals("quality")) && value.isJsonPrimitive()
                    && value.getAsJsonPrimitive().isString() && value.getAsString().matches("-?\\d+")) {
                params.addProperty(key, Long.parseLong(value.getAsString()));
            }
        }
    }

    /** Fills a scanned lead from the attendee that the badge code belongs to. */
    void describeLead(JsonObject g, JsonObject lead) {
        JsonObject codes = g.getAsJsonObject("badge_codes");
        String code = string(lead, "lead_code");
        if (codes == null || code == null || !codes.has(code)) {
            return;
        }
        JsonObject attendee = find(records(g, "attendees"), codes.get(code).getAsLong());
        lead.addProperty("name", string(attendee, "first_name") + " " + string(attendee, "last_name"));
        lead.add("organization", attendee.get("organization"));
        lead.add("job_title", attendee.get("job_title"));
        lead.add("phone", attendee.get("display_telephone"));
        lead.add("email", attendee.get("display_email"));
    }

    /** Joins the uploader's own card to the uploader's profile here, and to its photo when the card has none. */
    void describeUserContact(JsonObject g, String login, JsonObject contact) {
        JsonObject member = login == null ? null : membership(login, g.getAsJsonObject("gathering").get("id").getAsLong());
        if (member == null) {
            return;
        }
        String kind = member.has("attendee_id") ? "attendee" : "member";
        contact.add("person_id", member.get(kind + "_id"));
        contact.addProperty("person_kind", kind);
        JsonObject person = find(records(g, kind + "s"), member.get(kind + "_id").getAsLong());
        JsonElement photo = person == null ? null : person.get(photoField(kind));
        if (!contact.has("avatar_image_url") && photo != null) {
            contact.add("avatar_image_url", photo.getAsJsonObject().get("url"));
        }
    }

    /** The field of an attendee's or member's profile and directory entry that holds the photo. */
    static String photoField(String kind) {
        return kind.equals("attendee") ? "avatar_image" : "photo_image";
    }

    /** A capacity-constrained event is full when its capacity of reservations (all users) is taken. */
    boolean full(JsonObject g, JsonObject event) {
        if (!event.has("capacity") || !event.has("capacity_constrained") || !event.get("capacity_constrained").getAsBoolean()) {
            return false;
        }
        int taken = 0;
        JsonObject all = g.has("personal") ? g.getAsJsonObject("personal") : new JsonObject();
        for (Map.Entry<String, JsonElement> owner : all.entrySet()) {
            JsonArray favorites = owner.getValue().getAsJsonObject().getAsJsonArray("favorited_events");
            if (favorites != null && findByKey(favorites, object("event_id", event.get("id")), new String[]{"event_id"}) != null) {
                taken++;
            }
        }
        return taken >= event.get("capacity").getAsInt();
    }

    Reply favoritable(JsonObject g, String owner, long eventId) {
        JsonObject event = find(records(g, "events"), eventId);
        if (event == null) {
            return error(404, "no such event");
        }
        boolean reserved = findByKey(personal(g, owner, "favorited_events"), object("event_id", new JsonPrimitive(eventId)), new String[]{"event_id"}) != null;
        boolean favoritable = reserved || !full(g, event);
        JsonObject status = new JsonObject();
        status.addProperty("favoritable", favoritable);
        status.addProperty("button_label", favoritable ? "Reserve a seat" : "Full");
        status.addProperty("alert_text", favoritable ? "" : "This session has reached its capacity.");
        return json(200, status);
    }

    Reply sendMessage(Request request, JsonObject g, long gid) {
        JsonObject sender = request.session.login == null ? null : membership(request.session.login, gid);
        if (sender == null) {
            return error(401, "login required");
        }
        JsonObject params = request.json();
        if (params == null || string(params, "body") == null || string(params, "body").trim().isEmpty()) {
            return error(400, "message body required");
        }
        normalise(params);
        String kind = string(params, "recipient_kind");
        JsonObject recipient = kind == null ? null : find(records(g, kind + "s"), params.get("recipient_id").getAsLong());
        if (recipient == null) {
            return error(404, "no such recipient");
        }
        if (recipient.has("receives_messages") && !recipient.get("receives_messages").getAsBoolean()) {
            return error(403, "recipient does not receive messages");
        }
        String senderKind = sender.has("attendee_id") ? "attendee" : "member";
        long senderId = sender.get(senderKind + "_id").getAsLong();
        JsonObject senderRecord = find(records(g, senderKind + "s"), senderId);
        JsonObject message = new JsonObject();
        message.addProperty("id", ++nextId);
        message.addProperty("author_id", senderId);
        message.addProperty("author_kind", senderKind);
        message.addProperty("sender_name", string(senderRecord, "first_name") + " " + string(senderRecord, "last_name"));
        message.add("subject", params.get("subject"));
        message.add("body", params.get("body"));
        message.addProperty("sent_at", now());
        message.add("read_at", JsonNull.INSTANCE);
        String recipientOwner = kind + ":" + recipient.get("id").getAsLong();
        for (JsonElement user : settings.getAsJsonArray("users")) {
            JsonObject member = membership(string(user.getAsJsonObject(), "email"), gid);
            if (member != null && member.has(kind + "_id") && member.get(kind + "_id").getAsLong() == recipient.get("id").getAsLong()) {
                recipientOwner = string(user.getAsJsonObject(), "email");
            }
        }
        personal(g, recipientOwner, "messages").add(message);
        return json(201, message);
    }

    Reply updateProfile(Request request, JsonObject g, long gid, String resource) {
        if (request.session.login == null) {
            return error(401, "login required");
        }
        JsonObject member = membership(request.session.login, gid);
        String kind = resource.equals("attendee_profile") ? "attendee" : "member";
        if (member == null || !member.has(kind + "_id")) {
            if (!profilesCreatable(g)) {
                return error(403, "no " + kind + " profile in this gathering");
            }
            // A visitor without a profile here creates one, which gets its own directory entry.
            if (member == null) {
                member = new JsonObject();
                user(request.session.login).getAsJsonObject("gatherings").add(String.valueOf(gid), member);
            }
            member.addProperty(kind + "_id", ++nextId);
        }
        Map<String, Request.Part> parts = request.parts();
        if (!parts.containsKey("profile")) {
            return error(400, "profile part required");
        }
        JsonObject params = new JsonParser().parse(parts.get("profile").text()).getAsJsonObject();
        params.remove("id");
        JsonArray profiles = personal(g, request.session.owner(), resource);
        if (profiles.size() == 0) {
            profiles.add(object("id", member.get(kind + "_id")));
        }
        JsonObject profile = profiles.get(0).getAsJsonObject();
        merge(profile, params);
        String imageField = photoField(kind);
        if (parts.containsKey("photo")) {
            profile.add(imageField, object("url", new JsonPrimitive(storeUpload(parts.get("photo").data))));
        }
        // The directory entry shows the edited profile too; resourceDocument leaves it out while the
        // profile is hidden.
        JsonArray directory = records(g, kind + "s");
        JsonObject record = find(directory, member.get(kind + "_id").getAsLong());
        if (record == null) {
            record = object("id", member.get(kind + "_id"));
            record.add("category_terms", new JsonArray());
            record.add("links", new JsonArray());
            directory.add(record);
        }
        for (Map.Entry<String, JsonElement> entry : profile.entrySet()) {
            if (!entry.getKey().equals("display_profile") && !entry.getKey().equals("private_messages") && !entry.getKey().equals("bio")) {
                record.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        if (profile.has("private_messages")) {
            record.addProperty("receives_messages", !profile.get("private_messages").getAsBoolean());
        }
        return json(200, profile);
    }

    Reply register(Request request, JsonObject g, long gid) {
        JsonObject params = request.json();
        String email = string(params, "email");
        if (email == null || email.trim().isEmpty() || user(email) != null) {
            return error(422, "email missing or already registered");
        }
        JsonObject attendee = new JsonObject();
        attendee.addProperty("id", ++nextId);
        for (String field : new String[]{"first_name", "last_name", "organization", "job_title"}) {
            attendee.add(field, params.get(field));
        }
        attendee.addProperty("display_email", email);
        attendee.addProperty("receives_messages", true);
        attendee.add("category_terms", new JsonArray());
        attendee.add("links", new JsonArray());
        records(g, "attendees").add(attendee);
        JsonObject user = object("email", new JsonPrimitive(email));
        user.add("gatherings", object(String.valueOf(gid), object("attendee_id", attendee.get("id"))));
        settings.getAsJsonArray("users").add(user);
        JsonObject profile = attendee.deepCopy();
        profile.remove("category_terms");
        profile.remove("links");
        profile.remove("receives_messages");
        profile.addProperty("display_profile", true);
        profile.addProperty("private_messages", false);
        personal(g, email, "attendee_profile").add(profile);
        return json(201, newSession(email, request.session));
    }

    // ---------------------------------------------------------------------------------------------
    // Posts, photos, comments and the social feed

    /** A post naming one of the settings' "held_words" waits for a moderator. */
    boolean heldForModeration(String text) {
        for (JsonElement word : settings.getAsJsonArray("held_words")) {
            if (text.toLowerCase(Locale.ROOT).contains(word.getAsString())) {
                return true;
            }
        }
        return false;
    }

    Reply social(Request request, JsonObject g, long gid, String[] path) {
        String resource = path[0];
        String kind = resource.substring(0, resource.length() - 1);
        String method = request.method;
        Request.Session session = request.session;
        JsonObject author = session.login == null ? null : membership(session.login, gid);
        if (path.length >= 3 && path[2].equals("comments") && method.equals("GET")) {
            JsonArray served = new JsonArray();
            for (JsonObject comment : comments(g, kind, Long.parseLong(path[1]))) {
                served.add(servedComment(g, gid, comment));
            }
            return collection(request, served);
        }
        if (author == null) {
            return error(401, "login required");
        }
        String authorKind = author.has("attendee_id") ? "attendee" : "member";
        if (path.length == 1 && method.equals("POST")) {
            JsonObject item = new JsonObject();
            item.addProperty("id", ++nextId);
            String text;
            if (kind.equals("photo")) {
                Map<String, Request.Part> parts = request.parts();
                if (!parts.containsKey("image")) {
                    return error(400, "image part required");
                }
                text = parts.containsKey("text") ? parts.get("text").text() : null;
                item.addProperty("title", text);
                item.addProperty("original_image_url", storeUpload(parts.get("image").data));
            } else {
                text = string(request.json(), "text");
                if (text == null || text.trim().isEmpty()) {
                    return error(422, "text required");
                }
            }
            item.addProperty("text", text);
            item.addProperty("created_at", now());
            item.addProperty("author_kind", authorKind);
            item.add("author_id", author.get(authorKind + "_id"));
            if (kind.equals("post") && heldForModeration(text)) {
                // 200: accepted, but kept aside for a moderator; neither served nor pushed
                list("held_posts").add(item);
                return json(200, servedSocial(g, gid, item, kind));
            }
            records(g, resource).add(item);
            JsonObject served = servedSocial(g, gid, item, kind);
            pendingEvents.add(new String[]{String.valueOf(gid), "new-" + kind, served.toString().replace("{base}", base)});
            return json(201, served);
        }
        JsonObject item = find(records(g, resource), Long.parseLong(path[1]));
        if (item == null) {
            return error(404, "no such " + kind);
        }
        if (path.length == 2 && method.equals("DELETE")) {
            if (!ownedBy(item, author, authorKind)) {
                return error(403, "not the author");
            }
            JsonObject served = servedSocial(g, gid, item, kind);
            records(g, resource).remove(item);
            for (JsonObject comment : comments(g, kind, item.get("id").getAsLong())) {
                records(g, "comments").remove(comment);
            }
            pendingEvents.add(new String[]{String.valueOf(gid), "remove-" + kind, served.toString().replace("{base}", base)});
            return json(200, served);
        }
        if (path.length == 3 && path[2].equals("comments") && method.equals("POST")) {
            String text = string(request.json(), "text");
            if (text == null || text.trim().isEmpty()) {
                return error(422, "text required");
            }
            JsonObject comment = new JsonObject();
            comment.addProperty("id", ++nextId);
            comment.addProperty("text", text);
            comment.addProperty("resource_type", kind);
            comment.add("resource_id", item.get("id"));
            comment.addProperty("created_at", now());
            comment.addProperty("author_kind", authorKind);
            comment.add("author_id", author.get(authorKind + "_id"));
            records(g, "comments").add(comment);
            JsonObject served = servedComment(g, gid, comment);
            pendingEvents.add(new String[]{String.valueOf(gid), "approved-comment", served.toString().replace("{base}", base)});
            return json(201, served);
        }
        if (path.length == 4 && path[2].equals("comments") && method.equals("DELETE")) {
            JsonObject comment = find(records(g, "comments"), Long.parseLong(path[3]));
            if (comment == null || !comments(g, kind, item.get("id").getAsLong()).contains(comment)) {
                return error(404, "no such comment");
            }
            if (!ownedBy(comment, author, authorKind)) {
                return error(403, "not the author");
            }
            JsonObject served = servedComment(g, gid, comment);
            records(g, "comments").remove(comment);
            pendingEvents.add(new String[]{String.valueOf(gid), "remove-comment", served.toString().replace("{base}", base)});
            return json(200, served);
        }
        return error(405, "method not allowed");
    }

    static boolean ownedBy(JsonObject item, JsonObject author, String authorKind) {
        return authorKind.equals(string(item, "author_kind")) && item.get("author_id").getAsLong() == author.get(authorKind + "_id").getAsLong();
    }

    /** Comments of one post or photo, newest (highest id) first. */
    List<JsonObject> comments(JsonObject g, String kind, long id) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : records(g, "comments")) {
            JsonObject comment = element.getAsJsonObject();
            if (kind.equals(string(comment, "resource_type")) && comment.get("resource_id").getAsLong() == id) {
                found.add(comment);
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        return found;
    }

    /** Author object: name, link to the profile (ends in attendees/ID or members/ID) and photo. */
    JsonObject author(JsonObject g, long gid, JsonObject item) {
        String kind = string(item, "author_kind");
        JsonObject person = find(records(g, kind + "s"), item.get("author_id").getAsLong());
        JsonObject author = new JsonObject();
        if (person == null) {
            return author;
        }
        author.addProperty("name", string(person, "first_name") + " " + string(person, "last_name"));
        author.addProperty("link", "{base}/gatherings/" + gid + "/" + kind + "s/" + person.get("id").getAsLong());
        JsonElement photo = person.get(photoField(kind));
        if (photo != null) {
            author.add("photo", photo.deepCopy());
        }
        return author;
    }

    JsonObject servedComment(JsonObject g, long gid, JsonObject comment) {
        JsonObject served = comment.deepCopy();
        served.add("author", author(g, gid, comment));
        served.addProperty("short_text", shortText(string(comment, "text")));
        served.addProperty("approved", true);
        JsonObject parent = find(records(g, string(comment, "resource_type") + "s"), comment.get("resource_id").getAsLong());
        if (parent != null) {
            served.addProperty("resource_title", shortText(string(parent, parent.has("title") ? "title" : "text")));
        }
        return served;
    }

    /** A post or photo with its author, comment count and up to three newest comments. */
    JsonObject servedSocial(JsonObject g, long gid, JsonObject item, String kind) {
        JsonObject served = item.deepCopy();
        served.add("author", author(g, gid, item));
        served.addProperty("short_text", shortText(string(item, "text")));
        List<JsonObject> comments = comments(g, kind, item.get("id").getAsLong());
        served.addProperty("comment_count", comments.size());
        JsonArray recent = new JsonArray();
        for (JsonObject comment : comments.subList(0, Math.min(3, comments.size()))) {
            recent.add(servedComment(g, gid, comment));
        }
        served.add("recent_comments", recent);
        return served;
    }

    /** Posts and photos by one person (attendee, member, or the author of a post), newest first. */
    JsonArray socialFeed(JsonObject g, long gid, String resource, long id) {
        String ownerKind = resource.substring(0, resource.length() - 1);
        String kind = ownerKind;
        long personId = id;
        if (resource.equals("posts")) {
            JsonObject post = find(records(g, "posts"), id);
            if (post == null) {
                return null;
            }
            kind = string(post, "author_kind");
            personId = post.get("author_id").getAsLong();
        }
        List<JsonObject> items = new ArrayList<>();
        for (String feed : new String[]{"post", "photo"}) {
            for (JsonElement element : records(g, feed + "s")) {
                JsonObject item = element.getAsJsonObject();
                if (kind.equals(string(item, "author_kind")) && item.get("author_id").getAsLong() == personId) {
                    JsonObject served = servedSocial(g, gid, item, feed);
                    served.addProperty("kind", feed);
                    served.add("comments", served.get("recent_comments"));
                    served.addProperty("owner_type", ownerKind);
                    served.addProperty("owner_id", id);
                    items.add(served);
                }
            }
        }
        Collections.sort(items, (a, b) -> string(b, "created_at").compareTo(string(a, "created_at")));
        JsonArray feedItems = new JsonArray();
        for (JsonObject item : items) {
            feedItems.add(item);
        }
        return feedItems;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    String storeUpload(byte[] data) {
        String name = (++nextId) + ".jpg";
        uploads.put(name, data);
        return "{base}/uploads/" + name;
    }

    List<JsonObject> list(String kind) {
        List<JsonObject> items = received.get(kind);
        if (items == null) {
            items = new ArrayList<>();
            received.put(kind, items);
        }
        return items;
    }

    JsonObject user(String email) {
        for (JsonElement user : settings.getAsJsonArray("users")) {
            if (email != null && email.trim().equalsIgnoreCase(string(user.getAsJsonObject(), "email"))) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject find(JsonArray items, long id) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().has("id") && item.getAsJsonObject().get("id").getAsLong() == id) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject findByKey(JsonArray items, JsonObject params, String[] keys) {
        outer:
        for (JsonElement item : items) {
            for (String key : keys) {
                JsonElement mine = item.getAsJsonObject().get(key);
                JsonElement theirs = params.get(key);
                if (!String.valueOf(mine == null || mine.isJsonNull() ? null : mine.getAsString())
                        .equals(String.valueOf(theirs == null || theirs.isJsonNull() ? null : theirs.getAsString()))) {
                    continue outer;
                }
            }
            return item.getAsJsonObject();
        }
        return null;
    }

    static JsonObject object(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static String shortText(String text) {
        return text == null || text.length() <= 80 ? text : text.substring(0, 77) + "...";
    }

    static String now() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
