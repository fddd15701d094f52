/*
 * Answers sign-in, token, userinfo and Drive requests in process, but differs from Google in ways
 * the tests rely on. The authorize endpoint redirects back with a code at once, with no login or
 * consent page. The token endpoint checks neither client id, secret nor redirect_uri.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * STAND-IN, not part of the product: replaces the outside services the backend talks to,
 * which cannot be reached from the build machines.
 * <ul>
 *   <li>the OAuth client config JSON (Google's format) that RemoteGoogleOAuthConfigLoader loads;</li>
 *   <li>Google sign-in, a plain stand-in: the authorization endpoint redirects straight back with a code
 *       for the seed's user; token endpoint with an RS256 id_token, JWK set, userinfo;</li>
 *   <li>the Drive v3 REST API, a small working replacement over an in-memory store loaded from a seed JSON
 *       file (see stubs/drive.json): listing with q, get, media, export, patch, delete, permissions,
 *       about, shared drives;</li>
 *   <li>the licence server, which always refuses.</li>
 * </ul>
 * Run: {@code GoogleStandIn <seed.json> <port>} (port 0 picks a free one); it prints its addresses.
 */
public class GoogleStandIn {

    public static final String CLIENT_ID = "stand-in-client.apps.googleusercontent.com";
    public static final String CLIENT_SECRET = "stand-in-secret";
    static final String FOLDER = "application/vnd.google-apps.folder";
    static final String ISSUER = "https://accounts.google.com";
    static final String SCOPE = "openid https://www.googleapis.com/auth/userinfo.email "
            + "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/drive";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final JsonNode seed;
    private final RSAKey signingKey;
    private final String redirectUri;

    // user of the seed
    private final String sub;
    private final String email;
    private final String name;
    private final String rootId;
    private final long storageLimit;

    private final Map<String, Map<String, Object>> items = new LinkedHashMap<>(); // the Drive store, by id
    private final Map<String, String> drives = new LinkedHashMap<>();             // shared drive id -> name
    private final Map<String, String> codes = new ConcurrentHashMap<>();           // auth code -> nonce
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        GoogleStandIn standIn = start(Path.of(args.length > 0 ? args[0] : "stubs/drive.json"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        String base = standIn.baseUrl();
        System.out.println("Stand-in listening on " + base + " (port " + standIn.port() + ")");
        System.out.println("  google.oauth.config-url=" + base + "/oauth/config.json");
        System.out.println("  google.oauth.user-info-uri=" + base + "/oauth2/v3/userinfo");
        System.out.println("  google.oauth.jwk-set-uri=" + base + "/oauth2/v3/certs");
        System.out.println("  google.drive.base-url=" + base + "/drive/v3");
        System.out.println("  license.server-url=" + base + "/license/activate");
    }

    public static GoogleStandIn start(Path seed, int port) throws Exception {
        return new GoogleStandIn(JSON.readTree(Files.readAllBytes(seed)), port);
    }

    private GoogleStandIn(JsonNode seed, int port) throws Exception {
        JsonNode user = seed.path("user");
        sub = user.path("sub").asText();
        email = user.path("email").asText();
        name = user.path("name").asText();
        rootId = user.path("rootId").asText("root-folder");
        storageLimit = user.path("storageLimit").asLong(15L * 1024 * 1024 * 1024);
        redirectUri = seed.path("redirectUri").asText("http://localhost:8081/login/oauth2/code/google");
        seed.path("drives").forEach(d -> drives.put(d.path("id").asText(), d.path("name").asText()));
        this.seed = seed;
        reset();
        signingKey = new RSAKeyGenerator(2048).keyID("stand-in").generate();

        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Loads the store anew from the seed. */
    public synchronized void reset() {
        items.clear();
        for (JsonNode f : seed.path("files")) {
            Map<String, Object> item = JSON.convertValue(f, Map.class);
            String content = f.path("content").asText("").repeat(f.path("contentRepeat").asInt(1));
            item.put("content", content);
            List<String> parents = new ArrayList<>();
            f.path("parents").forEach(p -> parents.add("root".equals(p.asText()) ? rootId : p.asText()));
            item.put("parents", parents);
            items.put((String) item.get("id"), item);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets the access tokens issued so far, as when Google revokes them. */
    public void revokeAccessTokens() {
        accessTokens.clear();
    }

    /** The stored item (for checks from the outside), or null. */
    public synchronized Map<String, Object> item(String id) {
        Map<String, Object> item = items.get(id);
        return item == null ? null : new HashMap<>(item);
    }

    // ===================== routing =====================

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (path.equals("/oauth/config.json")) {
                sendJson(ex, 200, Map.of("web", Map.of(
                        "client_id", CLIENT_ID,
                        "client_secret", CLIENT_SECRET,
                        "auth_uri", baseUrl() + "/o/oauth2/auth",
                        "token_uri", baseUrl() + "/token",
                        "redirect_uris", List.of(redirectUri))));
            } else if (path.equals("/o/oauth2/auth")) {
                authorize(ex, query);
            } else if (path.equals("/token") && method.equals("POST")) {
                token(ex, parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.equals("/oauth2/v3/certs")) {
                sendJson(ex, 200, new JWKSet(signingKey.toPublicJWK()).toJSONObject());
            } else if (path.equals("/license/activate")) {
                sendJson(ex, 403, Map.of("activated", false, "message", "Activation refused"));
            } else if (!authorized(ex)) {
                sendJson(ex, 401, error(401, "Request had invalid authentication credentials."));
            } else if (path.equals("/oauth2/v3/userinfo")) {
                sendJson(ex, 200, Map.of("sub", sub, "email", email, "email_verified", true, "name", name));
            } else if (path.startsWith("/drive/v3/")) {
                drive(ex, method, path.substring("/drive/v3/".length()).split("/"), query);
            } else {
                sendJson(ex, 404, error(404, "Not found: " + path));
            }
        } catch (Exception e) {
            sendJson(ex, 500, error(500, String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    // ===================== sign-in =====================

    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String code = UUID.randomUUID().toString();
        codes.put(code, q.getOrDefault("nonce", ""));
        String target = q.getOrDefault("redirect_uri", redirectUri) + "?code=" + code
                + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8) : "");
        ex.getResponseHeaders().add("Location", target);
        ex.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange ex, Map<String, String> form) throws Exception {
        String nonce = null;
        if ("authorization_code".equals(form.get("grant_type"))) {
            nonce = codes.remove(String.valueOf(form.get("code")));
            if (nonce == null) {
                sendJson(ex, 400, Map.of("error", "invalid_grant"));
                return;
            }
        } else if (!"refresh_token".equals(form.get("grant_type")) || !refreshTokens.contains(form.get("refresh_token"))) {
            sendJson(ex, 400, Map.of("error", "invalid_grant"));
            return;
        }
        // Access tokens stay valid until revokeAccessTokens clears them, although expires_in says
        // 3599 seconds; Google's expire.
        String accessToken = "sa-" + UUID.randomUUID();
        String refreshToken = form.getOrDefault("refresh_token", "sr-" + UUID.randomUUID());
        accessTokens.add(accessToken);
        refreshTokens.add(refreshToken);

        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder()
                .issuer(ISSUER).audience(CLIENT_ID).subject(sub)
                .claim("azp", CLIENT_ID).claim("email", email).claim("email_verified", true).claim("name", name)
                .issueTime(new Date()).expirationTime(Date.from(Instant.now().plusSeconds(3600)));
        if (nonce != null && !nonce.isEmpty()) claims.claim("nonce", nonce);
        SignedJWT idToken = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256)
                .keyID(signingKey.getKeyID()).type(JOSEObjectType.JWT).build(), claims.build());
        idToken.sign(new RSASSASigner(signingKey));

        sendJson(ex, 200, Map.of(
                "access_token", accessToken,
                "token_type", "Bearer",
                "expires_in", 3599,
                "refresh_token", refreshToken,
                "scope", SCOPE,
                "id_token", idToken.serialize()));
    }

    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && accessTokens.contains(header.substring(7));
    }

    // ===================== Drive v3 =====================

    private synchronized void drive(HttpExchange ex, String method, String[] p, Map<String, String> q) throws Exception {
        if (p[0].equals("about")) {
            long usage = 0, trash = 0;
            for (Map<String, Object> item : items.values()) {
                if (!email.equals(ownerEmail(item))) continue;
                usage += size(item);
                if (Boolean.TRUE.equals(item.get("trashed"))) trash += size(item);
            }
            sendJson(ex, 200, Map.of("storageQuota", Map.of("limit", String.valueOf(storageLimit),
                    "usage", String.valueOf(usage), "usageInDrive", String.valueOf(usage),
                    "usageInDriveTrash", String.valueOf(trash))));
        } else if (p[0].equals("drives")) {
            if (p.length == 1) {
                List<Map<String, Object>> list = new ArrayList<>();
                drives.forEach((id, n) -> list.add(Map.of("id", id, "name", n)));
                sendJson(ex, 200, Map.of("drives", list));
            } else if (drives.containsKey(p[1])) {
                sendJson(ex, 200, Map.of("id", p[1], "name", drives.get(p[1])));
            } else {
                sendJson(ex, 404, error(404, "Shared drive not found: " + p[1]));
            }
        } else if (p[0].equals("files") && p.length == 1) {
            listFiles(ex, q);
        } else if (p[0].equals("files") && p.length == 2
                && (p[1].equals("root") || p[1].equals(rootId) || drives.containsKey(p[1]))) {
            String id = p[1].equals("root") ? rootId : p[1];
            sendJson(ex, 200, Map.of("id", id, "name", drives.getOrDefault(id, "My Drive"), "mimeType", FOLDER));
        } else if (p[0].equals("files")) {
            Map<String, Object> item = items.get(p[1]);
            if (item == null) {
                sendJson(ex, 404, error(404, "File not found: " + p[1]));
            } else if (p.length == 3 && p[2].equals("permissions")) {
                sendJson(ex, 200, Map.of("permissions", permissions(item)));
            } else if (p.length == 3 && p[2].equals("export")) {
                if (!isGoogleApps(item)) {
                    sendJson(ex, 403, error(403, "Export only supports Docs Editors files."));
                } else {
                    // Google puts a byte order mark before exported plain text
                    String bom = "text/plain".equals(q.get("mimeType")) ? "\uFEFF" : "";
                    // Apart from the byte order mark, the requested format is ignored and the
                    // stored text is sent as is, where Drive converts the document to that format.
                    sendBytes(ex, (bom + item.get("content")).getBytes(StandardCharsets.UTF_8));
                }
            } else if (method.equals("DELETE")) {
                delete(p[1]);
                ex.sendResponseHeaders(204, -1);
            } else if (method.equals("PATCH")) {
                patch(ex, item, q);
            } else if ("media".equals(q.get("alt"))) {
                if (isGoogleApps(item)) sendJson(ex, 403, error(403, "Only files with binary content can be downloaded."));
                else sendBytes(ex, ((String) item.get("content")).getBytes(StandardCharsets.UTF_8));
            } else {
                // The fields parameter is ignored and the full view is always sent, where Drive
                // returns only the fields asked for.
                sendJson(ex, 200, view(item));
            }
        } else {
            sendJson(ex, 404, error(404, "Not found"));
        }
    }

    private void listFiles(HttpExchange ex, Map<String, String> q) throws IOException {
        List<String> clauses = new ArrayList<>();
        // Only clauses joined by and, from the small set in matches, are understood. Anything
        // else, such as or, not or a name contains query, answers 400, where Drive accepts it.
        for (String clause : q.getOrDefault("q", "").split("\\s+and\\s+")) {
            if (!clause.isBlank()) clauses.add(clause.trim().replaceAll("\\s*(!=|=)\\s*", "$1"));
        }
        List<Map<String, Object>> matched = new ArrayList<>();
        for (Map<String, Object> item : items.values()) {
            boolean all = true;
            for (String clause : clauses) {
                Boolean m = matches(item, clause);
                if (m == null) {
                    sendJson(ex, 400, error(400, "Invalid Value: " + clause));
                    return;
                }
                all &= m;
            }
            if (all) matched.add(view(item));
        }
        int pageSize = Math.min(Integer.parseInt(q.getOrDefault("pageSize", "100")), 1000);
        // The page token is a plain item offset, unlike Drive's opaque tokens.
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        int to = Math.min(from + pageSize, matched.size());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("files", from >= matched.size() ? List.of() : matched.subList(from, to));
        if (to < matched.size()) body.put("nextPageToken", String.valueOf(to));
        sendJson(ex, 200, body);
    }

    // one clause of q: true / false, null when not understood
    private Boolean matches(Map<String, Object> item, String clause) {
        if (clause.endsWith(" in parents")) {
            String id = unquote(clause.substring(0, clause.length() - " in parents".length()));
            return parents(item).contains("root".equals(id) ? rootId : id);
        }
        if (clause.equals("'me' in owners")) return email.equals(ownerEmail(item));
        if (clause.equals("sharedWithMe=true")) return Boolean.TRUE.equals(item.get("sharedWithMe"));
        if (clause.equals("trashed=false")) return !Boolean.TRUE.equals(item.get("trashed"));
        if (clause.equals("trashed=true")) return Boolean.TRUE.equals(item.get("trashed"));
        if (clause.startsWith("mimeType!=")) return !unquote(clause.substring(10)).equals(item.get("mimeType"));
        if (clause.startsWith("mimeType=")) return unquote(clause.substring(9)).equals(item.get("mimeType"));
        return null;
    }

    private void patch(HttpExchange ex, Map<String, Object> item, Map<String, String> q) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        List<String> parents = new ArrayList<>(parents(item));
        if (q.containsKey("addParents")) {
            for (String id : q.get("addParents").split(",")) {
                boolean folder = id.equals(rootId) || id.equals("root") || drives.containsKey(id)
                        || (items.containsKey(id) && FOLDER.equals(items.get(id).get("mimeType")));
                if (!folder) {
                    sendJson(ex, 404, error(404, "File not found: " + id));
                    return;
                }
                parents.add(id.equals("root") ? rootId : id);
            }
        }
        if (q.containsKey("removeParents")) parents.removeAll(List.of(q.get("removeParents").split(",")));
        item.put("parents", parents);
        // Only trashed is read from the body; other metadata such as a new name is ignored, unlike
        // Drive, which applies it.
        if (body.length > 0) {
            JsonNode changes = JSON.readTree(body);
            if (changes.has("trashed")) item.put("trashed", changes.get("trashed").asBoolean());
        }
        item.put("modifiedTime", Instant.now().toString());
        sendJson(ex, 200, view(item));
    }

    private void delete(String id) {
        items.remove(id);
        for (Map<String, Object> child : new ArrayList<>(items.values())) {
            if (parents(child).contains(id)) delete((String) child.get("id"));
        }
    }

    // The item as the Drive API shows it
    private Map<String, Object> view(Map<String, Object> item) {
        Map<String, Object> v = new LinkedHashMap<>();
        String id = (String) item.get("id");
        v.put("id", id);
        v.put("name", item.get("name"));
        v.put("mimeType", item.get("mimeType"));
        if (!parents(item).isEmpty()) v.put("parents", parents(item));
        v.put("trashed", Boolean.TRUE.equals(item.get("trashed")));
        v.put("createdTime", item.get("createdTime"));
        v.put("modifiedTime", item.get("modifiedTime"));
        String owner = ownerEmail(item);
        if (owner != null) {
            v.put("owners", List.of(Map.of("emailAddress", owner, "displayName", ownerName(item),
                    "permissionId", "perm-" + owner.hashCode())));
        }
        v.put("webViewLink", FOLDER.equals(item.get("mimeType"))
                ? "https://drive.google.com/drive/folders/" + id : "https://drive.google.com/file/d/" + id + "/view");
        if (!isGoogleApps(item)) {
            byte[] content = ((String) item.get("content")).getBytes(StandardCharsets.UTF_8);
            v.put("size", String.valueOf(content.length));
            try {
                v.put("md5Checksum", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return v;
    }

    private List<Map<String, Object>> permissions(Map<String, Object> item) {
        List<Map<String, Object>> list = new ArrayList<>();
        String owner = ownerEmail(item);
        if (owner != null) list.add(Map.of("emailAddress", owner, "role", "owner"));
        Object extra = item.get("permissions");
        if (extra instanceof List<?> l) l.forEach(p -> list.add((Map<String, Object>) p));
        return list;
    }

    @SuppressWarnings("unchecked")
    private List<String> parents(Map<String, Object> item) {
        return (List<String>) item.getOrDefault("parents", List.of());
    }

    // Owner: the seed's "owner" object, else the user; items of shared drives have none
    private String ownerEmail(Map<String, Object> item) {
        if (item.get("owner") instanceof Map<?, ?> o) return (String) o.get("emailAddress");
        return inSharedDrive(item, 0) ? null : email;
    }

    private String ownerName(Map<String, Object> item) {
        if (item.get("owner") instanceof Map<?, ?> o) return (String) o.get("displayName");
        return name;
    }

    private boolean inSharedDrive(Map<String, Object> item, int depth) {
        for (String parent : parents(item)) {
            if (drives.containsKey(parent)) return true;
            if (items.containsKey(parent) && depth < 50 && inSharedDrive(items.get(parent), depth + 1)) return true;
        }
        return false;
    }

    private boolean isGoogleApps(Map<String, Object> item) {
        return String.valueOf(item.get("mimeType")).startsWith("application/vnd.google-apps.");
    }

    private long size(Map<String, Object> item) {
        return isGoogleApps(item) ? 0 : ((String) item.get("content")).getBytes(StandardCharsets.UTF_8).length;
    }

    // ===================== helpers =====================

    private static Map<String, Object> error(int code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }

    private static String unquote(String s) {
        s = s.trim();
        return s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1) : s;
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            map.put(key, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void sendBytes(HttpExchange ex, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }
}
