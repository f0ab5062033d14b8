// Stand-in for the app's backend: /json services, content, map files, images and the REST
// account and visit calls, all from in-memory state seeded from stubs/server/data.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    private static final Path DIR = Paths.get(System.getProperty("stubserver.dir", "stubs/server"));

    private final HttpServer http;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private JsonObject data, content, map;
    private JsonArray accounts;
    private final Map<String, Long> created = new HashMap<>();
    private final Map<String, JsonArray> identities = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, JsonObject> buyers = new HashMap<>(), agendas = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private int nextId = 1000;

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        seed();
        http.createContext("/", this::handle);
        http.start();
    }

    // (Re)builds the whole state from data.json: at the start, and on POST /admin/reset
    private void seed() throws IOException {
        for (Map<String, ?> m : List.of(created, identities, pushTokens, buyers, agendas, tokens, avatars))
            m.clear();
        log.clear();
        nextId = 1000;
        String text = new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text.replace("@URL@", url())).getAsJsonObject();
        content = data.getAsJsonObject("content");
        map = data.getAsJsonObject("map");
        accounts = data.getAsJsonArray("accounts");
        long now = System.currentTimeMillis();
        for (String key : content.keySet())
            created.put(key, now);
        for (String key : map.keySet())
            if (map.get(key).isJsonObject())
                map.add(key, gml(map.getAsJsonObject(key)));
        Map<String, JsonObject> leaves = new HashMap<>();
        for (JsonElement c : content.getAsJsonArray("categorie"))
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("categories")) {
                JsonObject leaf = s.getAsJsonObject().deepCopy();
                leaf.remove("categories");
                leaves.put(str(leaf, "id"), leaf);
            }
        for (JsonElement e : content.getAsJsonArray("espositori")) {
            JsonArray cats = new JsonArray();
            for (JsonElement id : e.getAsJsonObject().getAsJsonArray("categorie"))
                cats.add(leaves.get(id.getAsString()));
            e.getAsJsonObject().add("categorie", cats);
        }
        for (JsonElement e : data.getAsJsonArray("buyers")) {
            JsonObject b = e.getAsJsonObject(), user = b.getAsJsonObject("infouser"), agenda = agenda(str(user, "code"));
            buyers.put(str(user, "code"), user);
            for (String kind : new String[]{"meetings", "extra"})
                for (JsonElement m : b.getAsJsonArray(kind)) {
                    JsonArray a = m.getAsJsonArray();
                    agenda.getAsJsonArray(kind).add(meeting(a.get(0).getAsString(), a.get(1).getAsString(), a.get(2).getAsString(),
                            a.get(3).getAsString(), a.get(4).getAsString(), a.get(5).getAsString(), "", kind.equals("extra") ? 1 : 0, ""));
                }
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public List<String> requests() {
        return log;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Object out;
        try {
            if (path.equals("/json")) {
                JsonObject req = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("req");
                log.add(str(req, "srv") + "/" + str(req, "op"));
                out = service(str(req, "op"), req.getAsJsonObject("header"));
            } else {
                if (!path.startsWith("/admin/"))
                    log.add(method + " " + path);
                out = rest(method, path, body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject(),
                        auth == null ? "" : auth, ex.getRequestURI().getQuery());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = 500;
        }
        byte[] bytes = out instanceof byte[] ? (byte[]) out : out instanceof JsonElement ? out.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".pdf") ? "application/pdf" : "application/json; charset=utf-8";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(out instanceof Integer ? (Integer) out : 200, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JsonObject service(String op, JsonObject h) {
        JsonObject r = new JsonObject();
        switch (op) {
            case "getConfiguration":
                r.add("configurations", data.get("configurations"));
                break;
            case "getBOIdentity":
                String identity = UUID.randomUUID().toString();
                actions(identity);
                r.addProperty("identity", identity);
                break;
            case "getDeviceConfiguration":
                r.add("actions", actions(str(h, "identity")));
                break;
            case "enablePush":
                pushTokens.put(str(h, "identity"), str(h, "push_token"));
                r.addProperty("resCode", 1);
                break;
            case "getExhibitionsBeacon":
                JsonArray beacons = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("beacons")) {
                    JsonObject b = e.getAsJsonObject().deepCopy();
                    b.remove("actions");
                    beacons.add(b);
                }
                r.add("beacons", beacons);
                break;
            case "detectBeacon":
                JsonArray found = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("beacons")) {
                    JsonObject b = e.getAsJsonObject();
                    if (str(b, "uuid").equalsIgnoreCase(str(h, "uuid")) && str(b, "major").equals(str(h, "major")) && str(b, "minor").equals(str(h, "minor")))
                        found = b.getAsJsonArray("actions");
                }
                r.add("actions", found);
                break;
            case "getMenu":
                r.add("menus", data.get("menus"));
                break;
            case "getCacheContentTimestamp":
                String key = str(h, "cache_content_key");
                if (content.has(key)) {
                    JsonObject ts = new JsonObject(), date = new JsonObject();
                    ts.addProperty("contentUrl", url() + "/content/" + key + ".json");
                    date.addProperty("time", "" + created.get(key));
                    ts.add("createDate", date);
                    r.add("fCacheContentTimestamp", ts);
                }
                break;
            case "checkUser":
                JsonObject user = buyers.get(str(h, "CodBuyer"));
                r.addProperty("status", user == null ? 0 : 1);
                if (user != null)
                    r.add("infouser", user);
                return wrap("response", r);
            case "getAgenda":
                return wrap("response", agenda(str(h, "CodBuyer")));
            case "setAgenda":
                r.addProperty("status", setAgenda(h));
                return wrap("response", r);
            default:
                throw new IllegalArgumentException("unknown op " + op);
        }
        return wrap("body", r);
    }

    private int setAgenda(JsonObject h) {
        String scanned = str(h, "CodEspositore");
        if ("1".equals(str(h, "FlagAppuntamentoExtra"))) {
            String ts = str(h, "Timestamp");
            if (ts.length() < 16)
                ts = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
            agenda(str(h, "CodBuyer")).getAsJsonArray("extra").add(meeting("" + nextId++, str(h, "Status"), str(h, "CodiceEspositoreExpoPage"),
                    ts.substring(0, 10), ts.substring(11, 16), ts.substring(11, 16), str(h, "Note"), 1, scanned));
            return 1;
        }
        for (JsonObject agenda : agendas.values())
            for (JsonElement e : agenda.getAsJsonArray("meetings")) {
                JsonObject m = e.getAsJsonObject();
                if (str(m, "id").equals(str(h, "idMeeting"))) {
                    boolean verified = scanned.equals(str(m, "codiceEspositoreExpoPage"));
                    m.addProperty("status", verified ? str(h, "Status") : "2");
                    if (!str(h, "Note").isEmpty())
                        m.addProperty("note", str(h, "Note"));
                    return verified ? 1 : 2;
                }
            }
        return -1;
    }

    private Object rest(String method, String path, JsonObject body, String auth, String query) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (method.equals("GET")) {
            if (path.startsWith("/content/"))
                return content.has(name.replace(".json", "")) ? content.get(name.replace(".json", "")) : 404;
            if (path.startsWith("/map/"))
                return map.has(name.replace(".json", "")) ? map.get(name.replace(".json", "")) : 404;
            if (avatars.containsKey(name))
                return avatars.get(name);
            Path file = DIR.resolve(path.startsWith("/img/") ? "img" : "files").resolve(name);
            if ((path.startsWith("/img/") || path.startsWith("/files/")) && Files.isRegularFile(file))
                return Files.readAllBytes(file);
        }
        if (path.equals("/admin/requests")) {
            JsonArray r = new JsonArray();
            log.forEach(r::add);
            return r;
        }
        if (path.equals("/admin/reset")) {
            try {
                seed();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return new JsonObject();
        }
        if (path.equals("/admin/touch")) {
            String key = query.replace("key=", "");
            created.put(key, Math.max(System.currentTimeMillis(), created.get(key) + 1));
            if (key.equals("eventi")) {
                JsonObject event = content.getAsJsonArray("eventi").get(0).getAsJsonObject().getAsJsonArray("eventi").get(0).getAsJsonObject();
                event.addProperty("nome", str(event, "nome") + " (aggiornato)");
                JsonObject doc = event.getAsJsonArray("documenti").get(0).getAsJsonObject();
                doc.addProperty("titolo", str(doc, "titolo") + " (aggiornato)");
            }
            return new JsonObject();
        }
        if (path.equals("/private")) {
            String[] pair = auth.startsWith("Basic ") ? new String(Base64.getMimeDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
            JsonObject acc = pair.length == 2 ? account(pair[0]) : null;
            if (acc == null || !str(acc, "password").equals(pair[1]))
                return 401;
            String token = UUID.randomUUID().toString();
            tokens.put(token, acc);
            JsonObject r = new JsonObject();
            r.addProperty("authctoken", token);
            return r;
        }
        if (path.equals("/register/reset"))
            return account(str(body, "email")) != null ? reply("100", "Ti abbiamo inviato una email per reimpostare la password", "We sent you an email to reset your password")
                    : reply("101", "Email non registrata", "Email not registered");
        if (path.equals("/register")) {
            if (str(body, "firstName").isEmpty() || str(body, "lastName").isEmpty() || str(body, "email").isEmpty() || str(body, "password").isEmpty())
                return reply("102", "Compila tutti i campi obbligatori", "Fill in all mandatory fields");
            if (account(str(body, "email")) != null)
                return reply("103", "Email già registrata", "Email already registered");
            body.remove("confirmPassword");
            accounts.add(body);
            return reply("100", "Registrazione completata", "Registration completed");
        }
        JsonObject acc = tokens.get(auth.replace("Token ", "").trim());
        if (!path.startsWith("/private/"))
            return 404;
        if (acc == null)
            return 401;
        switch (path) {
            case "/private/person/":
                JsonObject person = acc.deepCopy(), r = new JsonObject();
                person.remove("password");
                person.remove("visits");
                r.add("person", person);
                return r;
            case "/private/updateuser":
                JsonObject other = account(str(body, "email"));
                if (other != null && other != acc)
                    return reply("103", "Email già registrata", "Email already registered");
                if (body.has("avatarImg")) {
                    String img = "avatar_" + (avatars.size() + 1) + ".png";
                    avatars.put(img, Base64.getMimeDecoder().decode(str(body, "avatarImg")));
                    body.addProperty("avatarImg", url() + "/img/" + img);
                }
                body.remove("deviceIdentity");
                for (String key : body.keySet())
                    acc.add(key, body.get(key));
                return reply("200", "Dati aggiornati", "Data updated");
            case "/private/updatepassword":
                if (!str(acc, "password").equals(str(body, "currentPassword")))
                    return reply("101", "Password attuale errata", "Wrong current password");
                if (str(body, "password").isEmpty() || !str(body, "password").equals(str(body, "confirmPassword")))
                    return reply("102", "Le password non coincidono", "Passwords do not match");
                acc.addProperty("password", str(body, "password"));
                return reply("100", "Password aggiornata", "Password updated");
            case "/private/visit/add":
                if (!acc.has("visits"))
                    acc.add("visits", new JsonArray());
                JsonArray visits = acc.getAsJsonArray("visits"), added = new JsonArray();
                for (JsonElement e : body.getAsJsonArray("myVisitList")) {
                    String appid = str(e.getAsJsonObject(), "appid");
                    JsonObject v = null;
                    for (JsonElement old : visits)
                        if (str(old.getAsJsonObject(), "appid").equals(appid))
                            v = old.getAsJsonObject();
                    if (v == null) {
                        v = new JsonObject();
                        v.addProperty("appid", appid);
                        v.addProperty("id", nextId++);
                        visits.add(v);
                    }
                    added.add(v);
                }
                return added;
            case "/private/visit/remove":
                Set<String> ids = new HashSet<>();
                for (JsonElement e : body.getAsJsonArray("idlisttoremove"))
                    ids.add(str(e.getAsJsonObject(), "id"));
                JsonArray left = new JsonArray();
                if (acc.has("visits"))
                    for (JsonElement e : acc.getAsJsonArray("visits"))
                        if (!ids.contains(str(e.getAsJsonObject(), "id")))
                            left.add(e);
                acc.add("visits", left);
                return left;
            default:
                return 404;
        }
    }

    private JsonArray actions(String identity) {
        return identities.computeIfAbsent(identity, k -> data.getAsJsonArray("actions").deepCopy());
    }

    private JsonObject agenda(String code) {
        return agendas.computeIfAbsent(code, k -> {
            JsonObject a = new JsonObject();
            a.add("meetings", new JsonArray());
            a.add("extra", new JsonArray());
            return a;
        });
    }

    private JsonObject account(String email) {
        for (JsonElement e : accounts)
            if (str(e.getAsJsonObject(), "email").equalsIgnoreCase(email))
                return e.getAsJsonObject();
        return null;
    }

    private JsonObject meeting(String id, String status, String code, String date, String from, String to, String note, int extra, String codeBuyer) {
        JsonObject m = new JsonObject(), start = new JsonObject(), dateTime = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("status", status);
        m.addProperty("note", note);
        m.addProperty("company", "");
        for (JsonElement e : content.getAsJsonArray("espositori"))
            if (str(e.getAsJsonObject(), "codice").equals(code))
                m.addProperty("company", str(e.getAsJsonObject(), "descrizione"));
        m.addProperty("codiceEspositoreExpoPage", code);
        m.addProperty("codeBuyer", codeBuyer);
        m.addProperty("extra", extra);
        m.addProperty("time", date + " " + from + " - " + to);
        dateTime.addProperty("date", date);
        dateTime.addProperty("time", from);
        start.add("dateTime", dateTime);
        m.add("meetingStart", start);
        return m;
    }

    // {"A01":[x,y,w,h],...} -> GML stands, each a closed rectangular ring
    private static JsonObject gml(JsonObject rects) {
        JsonArray stands = new JsonArray();
        for (String stand : rects.keySet()) {
            JsonArray r = rects.getAsJsonArray(stand), points = new JsonArray(), rings = new JsonArray();
            double x = r.get(0).getAsDouble(), y = r.get(1).getAsDouble(), w = r.get(2).getAsDouble(), h = r.get(3).getAsDouble();
            for (double[] p : new double[][]{{x, y}, {x + w, y}, {x + w, y + h}, {x, y + h}, {x, y}}) {
                JsonArray xy = new JsonArray();
                xy.add(p[0]);
                xy.add(p[1]);
                JsonObject point = dim();
                point.add("coordinates", xy);
                points.add(point);
            }
            JsonObject ring = dim(), polygon = dim(), s = new JsonObject();
            ring.add("points", points);
            rings.add(ring);
            polygon.add("linearRings", rings);
            s.addProperty("codiceStand", stand);
            s.add("polygon", polygon);
            stands.add(s);
        }
        JsonObject g = new JsonObject();
        g.add("stands", stands);
        return g;
    }

    private static JsonObject dim() {
        JsonObject o = new JsonObject();
        o.addProperty("srsDimension", 2);
        return o;
    }

    private static JsonObject reply(String status, String it, String en) {
        JsonObject r = new JsonObject(), message = new JsonObject();
        message.addProperty("it", it);
        message.addProperty("en", en);
        r.addProperty("status", status);
        r.add("message", message);
        return r;
    }

    private static JsonObject wrap(String kind, JsonObject inner) {
        JsonObject header = new JsonObject(), res = new JsonObject(), root = new JsonObject();
        header.add(kind, inner);
        res.add("header", header);
        root.add("res", res);
        return root;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
