/*
 * Stand-in for the company server the app talks to: its REST API (accounts, tokens, basic config,
 * transaction check/commit, rejected transactions) and its file server (resumable block upload
 * "rbu", transcoding "pfop"). Plain JDK + Gson, listening on 127.0.0.1. State is kept for real:
 * in memory and in a data folder (state.json, blocks/, objects/). The basic config comes from
 * stubs/server/basic-config.json (or <dataDir>/basic-config.json), with ${base} replaced by this
 * server's base URL. Stub-only operator call: POST operator/reject/{transactionId} (reason).
 *
 * HTTP is served by a small socket loop rather than com.sun.net.httpserver, because that server
 * rewrites header names ("X-ycore-blocks-complete") and the app matches
 * "X-Ycore-Blocks-Complete" by exact case.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class StubServer {

    public static final int DEFAULT_PORT = 8360;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final String TOKEN_HEADER = "x-ycore-auth-user-token";
    private static final String[] POLICY_ENTRIES = {"original", "edited", "original_compress", "edited_compress", "photo"};
    private static final Map<String, String> TYPE_BUCKETS = new HashMap<>();

    static {
        TYPE_BUCKETS.put("ORIGINAL", "vcs_record_original");
        TYPE_BUCKETS.put("ORIGINAL_COMPRESS", "vcs_record_original_compress");
        TYPE_BUCKETS.put("EDITED", "vcs_record_edited");
        TYPE_BUCKETS.put("EDITED_COMPRESS", "vcs_record_edited_compress");
        TYPE_BUCKETS.put("PHOTO", "vcs_record_photo");
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final File dataDir;
    private final File configFile;
    private final ServerSocket serverSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private Thread acceptor;
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    /** users, tokens, transactions and objects; saved to state.json after every change */
    private JsonObject state;

    private StubServer(int port, File dataDir, File configFile) throws IOException {
        this.dataDir = dataDir;
        this.configFile = configFile;
        dataDir.mkdirs();
        File stateFile = new File(dataDir, "state.json");
        state = stateFile.exists() ? parse(new String(Files.readAllBytes(stateFile.toPath()), UTF8)).getAsJsonObject() : new JsonObject();
        for (String part : new String[]{"users", "tokens", "transactions", "objects"}) {
            if (!state.has(part)) {
                state.add(part, new JsonObject());
            }
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port), keeping its state in dataDir. */
    public static StubServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, defaultConfigFile(dataDir));
    }

    public static StubServer start(int port, File dataDir, File configFile) throws IOException {
        final StubServer server = new StubServer(port, dataDir, configFile);
        server.acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "stub-server-accept");
        server.acceptor.setDaemon(true);
        server.acceptor.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        File dir = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("stub-server").toFile();
        final StubServer server = start(DEFAULT_PORT, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        System.out.println("Stub server on " + server.baseUrl() + " data " + dir.getAbsolutePath() + " config " + server.configFile);
        Thread.sleep(Long.MAX_VALUE);
    }

    private static File defaultConfigFile(File dataDir) {
        File own = new File(dataDir, "basic-config.json");
        if (own.exists()) {
            return own;
        }
        String prop = System.getProperty("stubserver.config");
        if (prop != null) {
            return new File(prop);
        }
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/server/basic-config.json");
            if (f.exists()) {
                return f;
            }
        }
        return new File("stubs/server/basic-config.json");
    }

    /** Returns once the port is free: the socket is only released when the blocked accept has ended. */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
        try {
            acceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** For example http://127.0.0.1:8360/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/";
    }

    // ---------------------------------------------------------------- methods for tests

    /** Operator call: a committed transaction becomes rejected and shows up in its uploader's reject list. */
    public synchronized boolean reject(String transactionId, String reason) {
        JsonObject tx = obj(state, "transactions").getAsJsonObject(transactionId);
        if (tx == null || !"COMMITTED".equals(str(tx, "state"))) {
            return false;
        }
        tx.addProperty("state", "REJECTED");
        tx.addProperty("rejectReason", reason == null || reason.isEmpty() ? "驳回" : reason);
        save();
        return true;
    }

    /** Forgets every token, so each token-checked call answers 401 until the user signs in again. */
    public synchronized void expireTokens() {
        state.add("tokens", new JsonObject());
        save();
    }

    /** Adds or replaces an account directly (as if applied for through user/apply). */
    public synchronized void addUser(String name, String password, String cnName) {
        JsonObject user = new JsonObject();
        user.addProperty("employId", name);
        user.addProperty("name", name);
        user.addProperty("cnName", cnName);
        user.addProperty("password", password);
        fillOrg(user);
        obj(state, "users").add(name, user);
        save();
    }

    /** The stored account (password included), or null. */
    public synchronized JsonObject user(String name) {
        return copy(obj(state, "users").getAsJsonObject(name));
    }

    /** The file of a merged (and possibly transcoded) object, or null. */
    public synchronized File objectFile(String objectId) {
        JsonObject meta = obj(state, "objects").getAsJsonObject(objectId);
        return meta == null ? null : new File(dataDir, "objects/" + str(meta, "bucket") + "/" + objectId);
    }

    public byte[] objectBytes(String objectId) throws IOException {
        File f = objectFile(objectId);
        return f == null ? null : Files.readAllBytes(f.toPath());
    }

    /** Metadata of a stored object: bucket, size, md5, transactionId, key, fops (after transcoding). */
    public synchronized JsonObject objectInfo(String objectId) {
        return copy(obj(state, "objects").getAsJsonObject(objectId));
    }

    /** The block profile of an object being uploaded ("0110"), or null when no block is held. */
    public synchronized String blockProfile(String objectId) {
        return profileOf(objectId);
    }

    /** Ids of transactions currently committed (not rejected). */
    public synchronized List<String> committedTransactionIds() {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : obj(state, "transactions").entrySet()) {
            if ("COMMITTED".equals(str(e.getValue().getAsJsonObject(), "state"))) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /**
     * The server record of a transaction: state (CHECKED, COMMITTED, REJECTED), version, tenantId,
     * uploader, rejectReason, checked (last checked body), committed (last committed body).
     */
    public synchronized JsonObject transaction(String transactionId) {
        return copy(obj(state, "transactions").getAsJsonObject(transactionId));
    }

    /** Every request served so far, as "METHOD /path?query -> code" (plus " [cookie]" when one was sent). */
    public List<String> requests() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    // ---------------------------------------------------------------- HTTP

    static final class Req {
        String method, target, path, query = "";
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];
        final List<String> seg = new ArrayList<>();

        String header(String name) {
            return headers.get(name);
        }

        /** Form fields from the query and an urlencoded body. */
        Map<String, String> form() {
            Map<String, String> m = new HashMap<>();
            decodeForm(query, m);
            String type = header("Content-Type");
            if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                decodeForm(new String(body, UTF8), m);
            }
            return m;
        }
    }

    static final class Resp {
        int code = 200;
        String type = "application/json;charset=UTF-8";
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (Exception e) {
                if (serverSocket.isClosed()) {
                    return;
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String line = readLine(in);
            if (line == null || line.trim().isEmpty()) {
                return;
            }
            String[] parts = line.split(" ");
            Req req = new Req();
            req.method = parts[0].toUpperCase();
            req.target = parts.length > 1 ? parts[1] : "/";
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    req.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(req.header("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(LATIN1));
                out.flush();
            }
            req.body = readBody(in, req);
            int q = req.target.indexOf('?');
            req.path = q < 0 ? req.target : req.target.substring(0, q);
            req.query = q < 0 ? "" : req.target.substring(q + 1);
            for (String s : req.path.split("/")) {
                if (!s.isEmpty()) {
                    req.seg.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
                }
            }
            Resp resp;
            try {
                resp = route(req);
            } catch (Exception e) {
                e.printStackTrace();
                resp = envelope(500, false, "服务器错误：" + e, null);
            }
            requestLog.add(req.method + " " + req.target + " -> " + resp.code + (req.header("Cookie") != null ? " [cookie]" : ""));
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(resp.code).append(' ').append(reason(resp.code)).append("\r\n");
            head.append("Content-Type: ").append(resp.type).append("\r\n");
            head.append("Content-Length: ").append(resp.body.length).append("\r\n");
            head.append("Connection: close\r\n");
            for (Map.Entry<String, String> h : resp.headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            head.append("\r\n");
            out.write(head.toString().getBytes(UTF8));
            if (!"HEAD".equals(req.method)) {
                out.write(resp.body);
            }
            out.flush();
        } catch (IOException ignored) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                buf.write(c);
            }
        }
        return c == -1 && buf.size() == 0 ? null : new String(buf.toByteArray(), UTF8);
    }

    private static byte[] readBody(InputStream in, Req req) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(req.header("Transfer-Encoding"))) {
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    break;
                }
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                        // trailers are ignored
                    }
                    break;
                }
                copy(in, buf, n);
                readLine(in);
            }
        } else if (req.header("Content-Length") != null) {
            copy(in, buf, Long.parseLong(req.header("Content-Length").trim()));
        }
        return buf.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out, long n) throws IOException {
        byte[] b = new byte[8192];
        while (n > 0) {
            int r = in.read(b, 0, (int) Math.min(b.length, n));
            if (r < 0) {
                throw new IOException("body cut short");
            }
            out.write(b, 0, r);
            n -= r;
        }
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return code >= 500 ? "Internal Server Error" : "Status";
        }
    }

    private Resp envelope(int code, boolean success, String message, JsonElement content) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message == null ? "" : message);
        if (content != null) {
            o.add("content", content);
        }
        Resp r = new Resp();
        r.code = code;
        r.body = gson.toJson(o).getBytes(UTF8);
        return r;
    }

    private Resp ok(String message, JsonElement content) {
        return envelope(200, true, message, content);
    }

    private Resp fail(String message) {
        return envelope(200, false, message, null);
    }

    private Resp text(int code, String body) {
        Resp r = new Resp();
        r.code = code;
        r.type = "text/plain;charset=UTF-8";
        r.body = body.getBytes(UTF8);
        return r;
    }

    private Resp route(Req r) throws Exception {
        List<String> s = r.seg;
        int n = s.size();
        String m = r.method;
        String s0 = n > 0 ? s.get(0) : "", s1 = n > 1 ? s.get(1) : "", s2 = n > 2 ? s.get(2) : "";
        if ("user".equals(s0) && n == 2 && "apply".equals(s1) && "PUT".equals(m)) {
            return apply(r);
        }
        if ("user".equals(s0) && n == 2 && "_login".equals(s1) && "POST".equals(m)) {
            return login(r);
        }
        if ("user".equals(s0) && n == 3 && "_changepwd".equals(s2) && "POST".equals(m)) {
            return changePassword(r, s1);
        }
        if ("user".equals(s0) && n == 2 && "basicConfig".equals(s1) && "GET".equals(m)) {
            return basicConfig(r);
        }
        if ("tenant".equals(s0) && n == 3 && "transaction".equals(s2) && ("POST".equals(m) || "PUT".equals(m))) {
            return transaction(r, s1, "PUT".equals(m));
        }
        if (n == 2 && "RejectTransaction".equals(s1) && "GET".equals(m)) {
            return rejectList(r, s0);
        }
        if ("rbu".equals(s0) && n == 3 && "profile".equals(s2) && ("GET".equals(m) || "HEAD".equals(m))) {
            return profile(r, s1);
        }
        if ("rbu".equals(s0) && n == 4 && "block".equals(s2) && ("POST".equals(m) || "PUT".equals(m))) {
            return block(r, s1, s.get(3));
        }
        if ("rbu".equals(s0) && n == 3 && "blocks".equals(s2) && "PUT".equals(m)) {
            return merge(r, s1);
        }
        if ("pfop".equals(s0) && n == 3 && "POST".equals(m)) {
            return pfop(r, s1, s2);
        }
        if ("operator".equals(s0) && n == 3 && "reject".equals(s1) && "POST".equals(m)) {
            Map<String, String> form = r.form();
            String reason = form.get("reason");
            if (reason == null && r.body.length > 0 && r.body[0] == '{') {
                reason = str(parse(new String(r.body, UTF8)).getAsJsonObject(), "reason");
            }
            return reject(s2, reason) ? ok("已驳回", null) : fail("业务单不存在或未提交");
        }
        return envelope(404, false, "没有这个接口：" + m + " " + r.path, null);
    }

    // ---------------------------------------------------------------- accounts

    private synchronized Resp apply(Req r) {
        JsonObject body = parse(new String(r.body, UTF8)).getAsJsonObject();
        String id = str(body, "employId");
        if (isEmpty(id) || isEmpty(str(body, "name")) || isEmpty(str(body, "password"))) {
            return fail("注册信息不完整");
        }
        if (obj(state, "users").has(id)) {
            return fail("工号 " + id + " 已被注册");
        }
        JsonObject user = new JsonObject();
        user.addProperty("employId", id);
        user.addProperty("name", id);
        user.addProperty("cnName", str(body, "name"));
        user.addProperty("mailAddress", str(body, "mailAddress"));
        user.addProperty("desc", str(body, "desc"));
        user.addProperty("password", str(body, "password"));
        fillOrg(user);
        obj(state, "users").add(id, user);
        save();
        return ok("注册成功", null);
    }

    private void fillOrg(JsonObject user) {
        JsonObject config = config();
        JsonObject org = config.getAsJsonObject("org");
        user.addProperty("orgId", org == null ? null : str(org, "id"));
        user.addProperty("tenantId", str(config, "tenantId"));
    }

    private synchronized Resp login(Req r) {
        Map<String, String> form = r.form();
        JsonObject user = obj(state, "users").getAsJsonObject(nullToEmpty(form.get("userName")));
        if (user == null || !str(user, "password").equals(form.get("password"))) {
            return fail("用户名或密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        obj(state, "tokens").addProperty(token, str(user, "name"));
        save();
        JsonObject shown = copy(user);
        shown.remove("password");
        JsonObject content = new JsonObject();
        content.addProperty("token", token);
        content.add("user", shown);
        return ok("登录成功", content);
    }

    /** The signed-in user of the request's token, or null (the caller answers 401). */
    private synchronized JsonObject tokenUser(Req r) {
        String token = r.header(TOKEN_HEADER);
        JsonElement name = token == null ? null : obj(state, "tokens").get(token);
        return name == null ? null : obj(state, "users").getAsJsonObject(name.getAsString());
    }

    private Resp unauthorized() {
        return envelope(401, false, "登录已失效，请重新登录", null);
    }

    private synchronized Resp changePassword(Req r, String name) {
        JsonObject user = tokenUser(r);
        if (user == null) {
            return unauthorized();
        }
        if (!str(user, "name").equals(name)) {
            return fail("无权修改其他用户的密码");
        }
        Map<String, String> form = r.form();
        if (!str(user, "password").equals(form.get("oldPassword"))) {
            return fail("原密码错误");
        }
        if (isEmpty(form.get("newPassword"))) {
            return fail("新密码不能为空");
        }
        user.addProperty("password", form.get("newPassword"));
        save();
        return ok("密码修改成功", null);
    }

    private Resp basicConfig(Req r) {
        if (tokenUser(r) == null) {
            return unauthorized();
        }
        return ok("", config());
    }

    /** The basic config data file with ${base} replaced by this server's base URL. */
    private JsonObject config() {
        try {
            String text = new String(Files.readAllBytes(configFile.toPath()), UTF8);
            return parse(text.replace("${base}", baseUrl())).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("basic config not readable: " + configFile, e);
        }
    }

    // ---------------------------------------------------------------- transactions

    private synchronized Resp transaction(Req r, String tenant, boolean commit) {
        JsonObject user = tokenUser(r);
        if (user == null) {
            return unauthorized();
        }
        JsonObject config = config();
        if (!tenant.equals(str(config, "tenantId")) || !tenant.equals(str(user, "tenantId"))) {
            return fail("租户 " + tenant + " 不存在或不属于当前用户");
        }
        JsonObject body = parse(new String(r.body, UTF8)).getAsJsonObject();
        String id = str(body, "id");
        if (isEmpty(id)) {
            return fail("业务单缺少编号");
        }
        if (product(config, str(body, "productID")) == null) {
            return fail("产品 " + str(body, "productID") + " 不存在");
        }
        if (!str(user, "name").equals(str(body, "uploader"))) {
            return fail("上传人与登录用户不一致");
        }
        JsonObject tx = obj(state, "transactions").getAsJsonObject(id);
        if (tx != null && "COMMITTED".equals(str(tx, "state"))) {
            return fail("业务单已提交，请勿重复提交");
        }
        if (tx != null && "REJECTED".equals(str(tx, "state"))
                && (!body.has("version") || body.get("version").isJsonNull() || body.get("version").getAsInt() != tx.get("version").getAsInt())) {
            return fail("业务单版本不一致");
        }
        if (tx == null) {
            tx = new JsonObject();
            tx.addProperty("state", "CHECKED");
            tx.addProperty("version", 0);
            tx.addProperty("tenantId", tenant);
            tx.addProperty("uploader", str(user, "name"));
            obj(state, "transactions").add(id, tx);
        }
        if (!commit) {
            tx.add("checked", body);
            save();
            return ok("校验通过", null);
        }
        if (!tenant.equals(r.header("x-amz-meta-tenantId")) || !id.equals(r.header("x-amz-meta-transactionId"))) {
            return fail("请求头与业务单不一致");
        }
        JsonArray records = body.has("records") && body.get("records").isJsonArray() ? body.getAsJsonArray("records") : new JsonArray();
        if (records.size() == 0) {
            return fail("业务单没有文件");
        }
        for (JsonElement e : records) {
            JsonObject record = e.getAsJsonObject();
            JsonObject meta = obj(state, "objects").getAsJsonObject(nullToEmpty(str(record, "recordID")));
            String bucket = TYPE_BUCKETS.get(str(record, "type"));
            if (meta == null || (bucket != null && !bucket.equals(str(meta, "bucket")))) {
                return fail("文件未上传：" + str(record, "recordName"));
            }
        }
        tx.addProperty("state", "COMMITTED");
        tx.addProperty("version", tx.get("version").getAsInt() + 1);
        tx.remove("rejectReason");
        tx.add("committed", body);
        tx.addProperty("committedAt", System.currentTimeMillis());
        save();
        JsonObject content = new JsonObject();
        content.addProperty("id", id);
        content.addProperty("version", tx.get("version").getAsInt());
        return ok("提交成功", content);
    }

    private synchronized Resp rejectList(Req r, String uploader) {
        JsonObject user = tokenUser(r);
        if (user == null) {
            return unauthorized();
        }
        if (!str(user, "name").equals(uploader)) {
            return fail("无权查看其他用户的业务单");
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> e : obj(state, "transactions").entrySet()) {
            JsonObject tx = e.getValue().getAsJsonObject();
            if (!"REJECTED".equals(str(tx, "state")) || !uploader.equals(str(tx, "uploader"))) {
                continue;
            }
            JsonObject body = tx.getAsJsonObject("committed");
            JsonObject item = new JsonObject();
            item.addProperty("id", e.getKey());
            item.addProperty("version", tx.get("version").getAsInt());
            item.addProperty("uploader", uploader);
            item.addProperty("title", str(body, "title"));
            item.addProperty("productID", str(body, "productID"));
            item.addProperty("branchOrgID", str(body, "branchOrgID"));
            item.addProperty("rejectReason", str(tx, "rejectReason"));
            JsonObject meta = new JsonObject();
            if (body.has("businessMeta") && body.get("businessMeta").isJsonObject()) {
                for (Map.Entry<String, JsonElement> m : body.getAsJsonObject("businessMeta").entrySet()) {
                    if (!m.getValue().isJsonNull()) {
                        meta.addProperty(m.getKey(), m.getValue().isJsonPrimitive() ? m.getValue().getAsString() : m.getValue().toString());
                    }
                }
            }
            item.add("businessMeta", meta);
            list.add(item);
        }
        return ok("", list);
    }

    /**
     * The app's integrity key: md5 of the sorted "k=v" pairs of id, title, productID, branchOrgID
     * and the attribute values (OCR attributes by their sub-fields, empty or invalid DATE values
     * left out, a missing value written as "null"). The pairs are rebuilt from the checked body's
     * businessMeta, with the product's attribute list telling which keys were null and which are
     * DATE. Every product is tried, because a rejected transaction is rebuilt on the first
     * product's attributes whatever its productID.
     */
    private boolean keyMatches(String key, JsonObject body) {
        if (key == null || body == null) {
            return false;
        }
        JsonObject config = config();
        List<JsonObject> candidates = new ArrayList<>();
        candidates.add(product(config, str(body, "productID")));
        for (JsonElement p : config.getAsJsonArray("productList")) {
            candidates.add(p.getAsJsonObject());
        }
        for (JsonObject product : candidates) {
            String pairs = keyPairs(body, product);
            if (key.equalsIgnoreCase(md5(pairs.getBytes(UTF8))) || key.equalsIgnoreCase(md5(pairs.getBytes()))) {
                return true;
            }
        }
        return false;
    }

    private static String keyPairs(JsonObject body, JsonObject product) {
        TreeMap<String, String> pairs = new TreeMap<>();
        JsonObject meta = body.has("businessMeta") && body.get("businessMeta").isJsonObject() ? body.getAsJsonObject("businessMeta") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : meta.entrySet()) {
            if (!"isEncrypt".equals(e.getKey()) && !e.getValue().isJsonNull()) {
                pairs.put(e.getKey(), e.getValue().getAsString());
            }
        }
        List<String> dateKeys = new ArrayList<>();
        if (product != null && product.has("attributes")) {
            for (JsonElement a : product.getAsJsonArray("attributes")) {
                JsonObject attr = a.getAsJsonObject();
                if ("OCR".equals(str(attr, "type")) && attr.has("attrOcr")) {
                    for (JsonElement o : attr.getAsJsonArray("attrOcr")) {
                        String k = str(o.getAsJsonObject(), "key");
                        if (!pairs.containsKey(k)) {
                            pairs.put(k, "null");
                        }
                    }
                } else if (!"OCR".equals(str(attr, "type"))) {
                    String k = str(attr, "key");
                    if ("DATE".equalsIgnoreCase(str(attr, "type"))) {
                        dateKeys.add(k);
                    } else if (!pairs.containsKey(k)) {
                        pairs.put(k, "null");
                    }
                }
            }
        }
        for (String k : dateKeys) {
            String v = pairs.get(k);
            try {
                new SimpleDateFormat("yyyy-MM-dd").parse(v == null ? "" : v);
            } catch (ParseException e) {
                pairs.remove(k);
            }
        }
        pairs.put("id", String.valueOf(str(body, "id")));
        pairs.put("title", String.valueOf(str(body, "title")));
        pairs.put("productID", String.valueOf(str(body, "productID")));
        pairs.put("branchOrgID", String.valueOf(str(body, "branchOrgID")));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : pairs.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- file server

    /** The policy entry whose accKey/secret the request carries must own the bucket; null when it does. */
    private String s3Denied(Req r, String bucket) {
        JsonObject policy = config().getAsJsonObject("org").getAsJsonObject("orgUploadPolicy");
        for (String name : POLICY_ENTRIES) {
            JsonObject entry = policy.has(name) && policy.get(name).isJsonObject() ? policy.getAsJsonObject(name) : null;
            if (entry != null && str(entry, "accKey").equals(r.header("x-ycore-s3-acc"))
                    && str(entry, "secret").equals(r.header("x-ycore-s3-secret"))) {
                return str(entry, "bucket").equals(bucket) ? null : "无权访问存储桶 " + bucket;
            }
        }
        return "存储凭证无效";
    }

    private File blockDir(String objectId) {
        return new File(dataDir, "blocks/" + objectId);
    }

    /** One '0'/'1' per block of the announced count, or null when nothing is held. */
    private String profileOf(String objectId) {
        File dir = blockDir(objectId);
        File count = new File(dir, "count");
        if (!count.exists()) {
            return null;
        }
        try {
            int n = Integer.parseInt(new String(Files.readAllBytes(count.toPath()), UTF8).trim());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                sb.append(new File(dir, String.valueOf(i)).exists() ? '1' : '0');
            }
            return sb.indexOf("1") < 0 ? null : sb.toString();
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private static boolean badId(String id) {
        return id.isEmpty() || id.startsWith(".") || id.contains("/") || id.contains("\\");
    }

    private synchronized Resp profile(Req r, String objectId) {
        if (badId(objectId)) {
            return text(400, "bad object id");
        }
        String profile = profileOf(objectId);
        Resp resp = profile == null ? text(404, "no blocks") : text(200, profile);
        if (r.header("Cookie") == null || !r.header("Cookie").contains("rbu_session=")) {
            resp.headers.put("Set-Cookie", "rbu_session=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
        }
        if ("HEAD".equals(r.method)) {
            resp.headers.put("X-Ycore-Blocks-Complete", profile != null && !profile.contains("0") ? "yes" : "no");
            if (profile != null) {
                resp.headers.put("X-Ycore-Blocks", String.valueOf(profile.length()));
            }
        }
        return resp;
    }

    private synchronized Resp block(Req r, String objectId, String index) throws IOException {
        String denied = s3Denied(r, r.header("x-ycore-s3-bucket"));
        if (denied != null) {
            return envelope(403, false, denied, null);
        }
        int i, count;
        try {
            i = Integer.parseInt(index);
            count = Integer.parseInt(nullToEmpty(r.header("X-Ycore-Blocks")).trim());
        } catch (NumberFormatException e) {
            return text(400, "bad block index or X-Ycore-Blocks");
        }
        if (badId(objectId) || i < 0 || count < 1 || i >= count) {
            return text(400, "bad block " + index + " of " + count);
        }
        File dir = blockDir(objectId);
        File countFile = new File(dir, "count");
        if (countFile.exists() && !String.valueOf(count).equals(new String(Files.readAllBytes(countFile.toPath()), UTF8).trim())) {
            deleteTree(dir);
        }
        dir.mkdirs();
        Files.write(countFile.toPath(), String.valueOf(count).getBytes(UTF8));
        Files.write(new File(dir, String.valueOf(i)).toPath(), filePart(r));
        return text(200, profileOf(objectId));
    }

    /** The file part of a multipart body (the first part with a filename, else the first part); a plain body as it is. */
    private static byte[] filePart(Req r) {
        String type = nullToEmpty(r.header("Content-Type"));
        int b = type.indexOf("boundary=");
        if (!type.toLowerCase().startsWith("multipart/") || b < 0) {
            return r.body;
        }
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(LATIN1);
        byte[] next = ("\r\n--" + boundary).getBytes(LATIN1);
        byte[] first = null;
        int pos = indexOf(r.body, delim, 0);
        while (pos >= 0) {
            int headStart = pos + delim.length + 2;
            int headEnd = indexOf(r.body, "\r\n\r\n".getBytes(LATIN1), headStart);
            if (headEnd < 0) {
                break;
            }
            int end = indexOf(r.body, next, headEnd + 4);
            if (end < 0) {
                break;
            }
            byte[] content = new byte[end - headEnd - 4];
            System.arraycopy(r.body, headEnd + 4, content, 0, content.length);
            if (new String(r.body, headStart, headEnd - headStart, UTF8).contains("filename=")) {
                return content;
            }
            if (first == null) {
                first = content;
            }
            pos = end + 2;
        }
        return first != null ? first : r.body;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private synchronized Resp merge(Req r, String objectId) throws Exception {
        String bucket = r.header("x-ycore-s3-bucket");
        String denied = s3Denied(r, bucket);
        if (denied != null) {
            return envelope(403, false, denied, null);
        }
        if (badId(objectId)) {
            return fail("对象编号无效");
        }
        String profile = profileOf(objectId);
        if (profile == null || profile.contains("0")) {
            return fail("文件块不完整：" + (profile == null ? "没有文件块" : profile));
        }
        String transactionId = r.header("x-amz-meta-transactionId");
        String key = r.form().get("key");
        if (config().get("encrypt").getAsBoolean()) {
            JsonObject tx = transactionId == null ? null : obj(state, "transactions").getAsJsonObject(transactionId);
            if (!keyMatches(key, tx == null ? null : tx.getAsJsonObject("checked"))) {
                return fail("密钥校验失败");
            }
        }
        File dir = blockDir(objectId);
        File target = new File(dataDir, "objects/" + bucket + "/" + objectId);
        target.getParentFile().mkdirs();
        File tmp = new File(target.getPath() + ".part");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (OutputStream out = new FileOutputStream(tmp)) {
            for (int i = 0; i < profile.length(); i++) {
                byte[] data = Files.readAllBytes(new File(dir, String.valueOf(i)).toPath());
                md5.update(data);
                out.write(data);
            }
        }
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        deleteTree(dir);
        JsonObject meta = new JsonObject();
        meta.addProperty("bucket", bucket);
        meta.addProperty("size", target.length());
        meta.addProperty("md5", hex(md5.digest()));
        meta.addProperty("transactionId", transactionId);
        meta.addProperty("tenantId", r.header("x-amz-meta-tenantId"));
        meta.addProperty("key", key);
        obj(state, "objects").add(objectId, meta);
        save();
        JsonObject content = copy(meta);
        content.addProperty("objectId", objectId);
        return ok("合并成功", content);
    }

    /** Transcoding as the fops ask ("format/mp4/vcodec/copy/saveBucket/b/saveKey/k"), done by ffmpeg. */
    private Resp pfop(Req r, String bucket, String objectId) throws Exception {
        String denied = s3Denied(r, bucket);
        if (denied != null) {
            return envelope(403, false, denied, null);
        }
        Map<String, String> form = r.form();
        Map<String, String> fops = new HashMap<>();
        String[] parts = nullToEmpty(form.get("fops")).split("/");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            fops.put(parts[i], parts[i + 1]);
        }
        File source;
        synchronized (this) {
            JsonObject meta = obj(state, "objects").getAsJsonObject(objectId);
            if (meta == null || !bucket.equals(str(meta, "bucket"))) {
                return fail("对象 " + objectId + " 不存在");
            }
            if (fops.get("format") == null) {
                return fail("转码参数无效：" + form.get("fops"));
            }
            if (config().get("encrypt").getAsBoolean()) {
                JsonObject tx = obj(state, "transactions").getAsJsonObject(nullToEmpty(str(meta, "transactionId")));
                if (!keyMatches(form.get("key"), tx == null ? null : tx.getAsJsonObject("checked"))) {
                    return fail("密钥校验失败");
                }
            }
            source = objectFile(objectId);
        }
        String saveBucket = fops.containsKey("saveBucket") ? fops.get("saveBucket") : bucket;
        String saveKey = fops.containsKey("saveKey") ? fops.get("saveKey") : objectId;
        if (badId(saveKey) || badId(saveBucket)) {
            return fail("转码参数无效：" + form.get("fops"));
        }
        File out = File.createTempFile("pfop", "." + fops.get("format"), dataDir);
        List<String> cmd = new ArrayList<>();
        cmd.add(new File("/usr/bin/ffmpeg").exists() ? "/usr/bin/ffmpeg" : "ffmpeg");
        Collections.addAll(cmd, "-y", "-v", "error", "-i", source.getPath());
        String vcodec = fops.containsKey("vcodec") ? fops.get("vcodec") : "copy";
        if ("copy".equals(vcodec)) {
            Collections.addAll(cmd, "-c", "copy");
        } else {
            Collections.addAll(cmd, "-c:v", vcodec);
        }
        Collections.addAll(cmd, "-f", fops.get("format"), out.getPath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        copyAll(p.getInputStream(), log);
        if (!p.waitFor(5, TimeUnit.MINUTES) || p.exitValue() != 0 || out.length() == 0) {
            p.destroy();
            out.delete();
            return fail("转码失败：" + new String(log.toByteArray(), UTF8).trim());
        }
        synchronized (this) {
            File target = new File(dataDir, "objects/" + saveBucket + "/" + saveKey);
            target.getParentFile().mkdirs();
            Files.move(out.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            JsonObject old = obj(state, "objects").getAsJsonObject(saveKey);
            JsonObject meta = old != null ? old : copy(obj(state, "objects").getAsJsonObject(objectId));
            meta.addProperty("bucket", saveBucket);
            meta.addProperty("size", target.length());
            meta.addProperty("md5", hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(target.toPath()))));
            meta.addProperty("fops", form.get("fops"));
            obj(state, "objects").add(saveKey, meta);
            save();
        }
        return ok("转码成功", null);
    }

    // ---------------------------------------------------------------- helpers

    private synchronized void save() {
        try {
            File tmp = new File(dataDir, "state.json.tmp");
            Files.write(tmp.toPath(), gson.toJson(state).getBytes(UTF8));
            Files.move(tmp.toPath(), new File(dataDir, "state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("state not saved", e);
        }
    }

    private static JsonObject product(JsonObject config, String id) {
        if (id != null && config.has("productList")) {
            for (JsonElement p : config.getAsJsonArray("productList")) {
                if (id.equals(str(p.getAsJsonObject(), "id"))) {
                    return p.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonElement parse(String json) {
        return new JsonParser().parse(json);
    }

    private static JsonObject copy(JsonObject o) {
        return o == null ? null : parse(o.toString()).getAsJsonObject();
    }

    private static JsonObject obj(JsonObject o, String name) {
        return o.getAsJsonObject(name);
    }

    /** A member as text: null when absent or JSON null. */
    private static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static void decodeForm(String text, Map<String, String> into) {
        try {
            for (String pair : text.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static void copyAll(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
