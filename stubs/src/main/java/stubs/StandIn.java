package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A stand-in, not the real servers: one small HTTP server on one local port that plays, for tests and
 * local runs, every outside server the Big Yotta client talks to:
 * <ul>
 * <li>the cloud controller, POST JSON to /by/cc/... answered with {"errorCode":0|1,"data":...}: sign-in from the
 * accounts file, upload registration (handing out an upload token and the BDU/USF sizes given at start), BDU tokens,
 * upload hosts (always "localhost:PORT", this server), nodes status computed from the bytes really received per BDU,
 * checksum, heartbeat, cancel and failed-BDU notices, version info, remote uploads (the URL is fetched here in a
 * background thread), validation status and the date of the last loaded log;</li>
 * <li>the upload hosts: GET /by/uc/ping, POST /by/uc/usf (CRC32 checked, bytes kept per BDU and USF),
 * POST /by/uc/speedtest;</li>
 * <li>the connectivity page GET /connection.html;</li>
 * <li>the log server: multipart POST /by/cc/uploadLog (fields username and logFile);</li>
 * <li>the external sign-in pages: GET /by/cc/login/external/page/{provider} redirects to https://secure1.vendor.example/...;</li>
 * <li>the installer download named by the version info: GET /download/....</li>
 * </ul>
 * A client is pointed at it with -Dbigyotta.cc.url=http://localhost:PORT -Dbigyotta.log.url=http://localhost:PORT
 * -Dbigyotta.connection.url=http://localhost:PORT/connection.html -Dbigyotta.uc.scheme=http.
 * Everything is kept in memory only.
 */
public class StandIn {

    private static final int REFUSED = 11;
    private static final long NODE_ALIVE_TIMEOUT = 6;
    private static final LocalDateTime NO_LOG_LOADED = LocalDateTime.of(2000, 1, 1, 0, 0);
    private static final Pattern ROLLED_LOG = Pattern.compile("^client\\.(\\d{4}-\\d{2}-\\d{2})(?:-(\\d{2}))?\\.log(?:\\.gz)?$");
    private static final Gson GSON = new Gson();
    private static final String SIGN_IN_HOST = "https://secure1.vendor.example";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int bduSize;
    private final int usfSize;
    private final String version;

    private final Map<String, Account> accounts;              // by lower-case email
    private final Map<String, Account> sessions = new HashMap<>();        // auth token -> account
    private final Map<String, Account> externalTokens = new HashMap<>();  // one-time tokens of the sign-in redirects
    private final List<StoredFile> files = new ArrayList<>();
    private final Map<String, Bdu> bdus = new HashMap<>();
    private final Map<String, JsonObject> heartbeats = new HashMap<>();   // user session id -> last heartbeat
    private final List<String> cancelNotices = new ArrayList<>();
    private final List<String> failedBduNotices = new ArrayList<>();
    private final List<String> receivedLogs = new ArrayList<>();
    private final Map<String, byte[]> logs = new HashMap<>();
    private final Map<String, LocalDateTime> lastLogDates = new HashMap<>();  // user identifier -> date of last loaded log

    private record Account(String email, String password, int uid) {
    }

    /** A registered upload of one file: local (sent in BDUs and USFs) or remote (fetched here). */
    private static class StoredFile {
        final String uploadToken;
        final long id;
        final String name;          // name as registered; the URL of a remote file
        final long size;
        final boolean remote;
        List<String> bduTokens;
        String md5;
        volatile boolean cancelled;
        volatile String status = "Registering";
        volatile double percent;
        volatile String failureReason;
        final ByteArrayOutputStream fetched = new ByteArrayOutputStream();

        StoredFile(String uploadToken, long id, String name, long size, boolean remote) {
            this.uploadToken = uploadToken;
            this.id = id;
            this.name = name;
            this.size = size;
            this.remote = remote;
        }
    }

    /** A BDU of a local file and the bytes received for it: USF id -> bytes. */
    private record Bdu(StoredFile file, int index, long expectedSize, TreeMap<Integer, byte[]> usfs) {
        boolean isComplete() {
            return usfs.values().stream().mapToLong(usf -> usf.length).sum() == expectedSize;
        }
    }

    /** A controller request that is turned down: answered with errorCode 1. */
    private static class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    private StandIn(int port, int bduSize, int usfSize, String version, Map<String, Account> accounts) throws IOException {
        this.bduSize = bduSize;
        this.usfSize = usfSize;
        this.version = version;
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress(port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts a stand-in with the accounts of stubs/accounts.txt (packed with the classes).
     *
     * @param port local port, 0 for a free one
     * @param bduSize BDU size handed out at upload registration, in bytes
     * @param usfSize USF size handed out at upload registration, in bytes
     * @param version latest client version told by the version info
     */
    public static StandIn start(int port, int bduSize, int usfSize, String version) throws IOException {
        try (InputStream in = StandIn.class.getResourceAsStream("/accounts.txt")) {
            return new StandIn(port, bduSize, usfSize, version, readAccounts(in));
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Bytes received so far for a registered file (by name as registered, or its last path element; a remote file by URL). */
    public synchronized byte[] receivedFile(String fileName) {
        StoredFile file = findByName(fileName);
        return file == null ? null : assemble(file);
    }

    /** The MD5 the client sent for a file, or null. */
    public synchronized String checksum(String fileName) {
        StoredFile file = findByName(fileName);
        return file == null ? null : file.md5;
    }

    /** Names (as registered) of the files whose upload the client said it cancelled. */
    public synchronized List<String> cancelNotices() {
        return new ArrayList<>(cancelNotices);
    }

    /** "name#bduIndex" of each BDU the client said failed. */
    public synchronized List<String> failedBduNotices() {
        return new ArrayList<>(failedBduNotices);
    }

    /** File names of the logs uploaded, in the order they came. */
    public synchronized List<String> receivedLogs() {
        return new ArrayList<>(receivedLogs);
    }

    /** Drops the bytes received for a BDU, so that the next nodes status asks for it again. */
    public synchronized void discardBdu(String fileName, int bduIndex) {
        StoredFile file = findByName(fileName);
        if (file == null || file.bduTokens == null || bduIndex >= file.bduTokens.size()) {
            throw new IllegalArgumentException("No BDU #" + bduIndex + " of " + fileName);
        }
        bdus.get(file.bduTokens.get(bduIndex)).usfs().clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/connection.html")) {
                send(exchange, 200, "text/html", "<html><body>Connected</body></html>".getBytes(UTF_8));
            } else if (path.equals("/by/uc/ping")) {
                sendText(exchange, 200, "pong");
            } else if (path.equals("/by/uc/usf")) {
                receiveUsf(exchange, body);
            } else if (path.equals("/by/uc/speedtest")) {
                sendText(exchange, 200, body.length + " bytes received");
            } else if (path.equals("/by/cc/uploadLog")) {
                receiveLog(exchange, body);
            } else if (path.startsWith("/download/")) {
                byte[] installer = ("Big Yotta " + version + " installer (stand-in) " + path.substring(10) + "\n").getBytes(UTF_8);
                send(exchange, 200, "application/octet-stream", installer);
            } else if (path.startsWith("/by/cc/login/external/page/")) {
                redirectToSignInHost(exchange, path.substring(path.lastIndexOf('/') + 1));
            } else if (path.startsWith("/by/cc/login/external/") && !path.equals("/by/cc/login/external/callback")) {
                String provider = path.substring(path.lastIndexOf('/') + 1);
                sendText(exchange, 200, baseUrl() + "/by/cc/login/external/page/" + provider);
            } else if (path.startsWith("/by/cc/")) {
                JsonObject answer = new JsonObject();
                try {
                    JsonElement request = JsonParser.parseString(new String(body, UTF_8));
                    JsonElement data = controller(path, request.isJsonObject() ? request.getAsJsonObject() : new JsonObject());
                    if (data == null) {
                        sendText(exchange, 404, "No such call: " + path);
                        return;
                    }
                    answer.addProperty("errorCode", 0);
                    answer.add("data", data);
                } catch (Refusal refusal) {
                    answer.addProperty("errorCode", 1);
                    answer.add("data", JsonNull.INSTANCE);
                    answer.addProperty("message", refusal.getMessage());
                }
                send(exchange, 200, "application/json", answer.toString().getBytes(UTF_8));
            } else {
                sendText(exchange, 404, "Not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendText(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The cloud controller calls; returns the data of the answer, null for an unknown path. */
    private synchronized JsonElement controller(String path, JsonObject request) {
        switch (path) {
            case "/by/cc/login": {
                Account account = accounts.get(String.valueOf(text(request, "email")).toLowerCase());
                boolean known = account != null && account.password().equals(text(request, "password"));
                return loginResponse(known ? account : null, null);
            }
            case "/by/cc/login/token": {
                String token = text(request, "accessToken");
                return loginResponse(token == null ? null : sessions.get(token), token);
            }
            case "/by/cc/login/external/callback": {
                String token = text(request, "token");
                Account account = token == null ? null : externalTokens.remove(token);
                boolean accepted = account != null && account.email().equalsIgnoreCase(text(request, "user_email"));
                return loginResponse(accepted ? account : null, null);
            }
            case "/by/cc/register": {
                String email = text(request, "email");
                if (email == null || email.isBlank()) {
                    return registrationResponse("Email is required");
                }
                return registrationResponse(accounts.containsKey(String.valueOf(email).toLowerCase()) ? "The email address " + email + " is already registered." : null);
            }
            case "/by/cc/password/reset": {
                String email = text(request, "email");
                return registrationResponse(accounts.containsKey(String.valueOf(email).toLowerCase()) ? null : "No account is registered with the email address " + email + ".");
            }
            case "/by/cc/join/client":
                return json("nodeAliveTimeout", NODE_ALIVE_TIMEOUT);
            case "/by/cc/version":
                return json("versionNumber", version, "isForceUpdate", 0, "downloadUrl",
                        baseUrl() + "/download/bigyotta-" + version + "-" + text(request, "os") + "-" + text(request, "arch"));
            case "/by/cc/upload/local/register":
                return json("uploadToken", register(request, false), "bduSize", bduSize, "usfSize", usfSize);
            case "/by/cc/bdu/tokens": {
                StoredFile file = findInUpload(request);
                if (file.bduTokens != null) {
                    file.bduTokens.forEach(bdus::remove);  // provisioned again: fresh BDU tokens, the bytes sent before dropped
                }
                file.bduTokens = new ArrayList<>();
                for (int index = 0; (long) index * bduSize < file.size; index++) {
                    String bduToken = newToken();
                    file.bduTokens.add(bduToken);
                    bdus.put(bduToken, new Bdu(file, index, Math.min(bduSize, file.size - (long) index * bduSize), new TreeMap<>()));
                }
                if (text(request, "fileMD5") != null) {
                    file.md5 = text(request, "fileMD5");
                }
                return json("bduTokens", file.bduTokens);
            }
            case "/by/cc/bdu/hostname":
                if (text(request, "bduToken") != null) {
                    findBdu(request);
                }
                return json("nodeStatus", 1, "hostname", "localhost:" + getPort());
            case "/by/cc/bdu/nodes/status": {
                StoredFile file = findInUpload(request);
                if (file.bduTokens == null) {
                    throw new Refusal("No BDU tokens were handed out for " + file.name);
                }
                List<String> needReupload = new ArrayList<>();
                List<String> uploadCompleted = new ArrayList<>();
                for (String bduToken : file.bduTokens) {
                    (bdus.get(bduToken).isComplete() ? uploadCompleted : needReupload).add(bduToken);
                }
                return json("needReupload", needReupload, "uploadCompleted", uploadCompleted);
            }
            case "/by/cc/bdu/failed": {
                Bdu bdu = findBdu(request);
                failedBduNotices.add(bdu.file().name + "#" + bdu.index());
                return new JsonObject();
            }
            case "/by/cc/upload/cancel": {
                StoredFile file = findInUpload(request);
                file.cancelled = true;
                cancelNotices.add(file.name);
                return new JsonObject();
            }
            case "/by/cc/upload/checksum": {
                findInUpload(request).md5 = text(request, "fileMD5");
                return new JsonObject();
            }
            case "/by/cc/heartbeat": {
                heartbeats.put(text(request, "userSessionId"), request);
                return request;
            }
            case "/by/cc/upload/remote/register":
                return json("uploadToken", register(request, true));
            case "/by/cc/upload/remote/status": {
                StoredFile file = findInUpload(request);
                return json("PercentsCompleted", file.percent, "Status", file.status, "FailureReason", file.failureReason);
            }
            case "/by/cc/upload/validation/status": {
                String uploadToken = text(request, "token");
                List<StoredFile> uploadFiles = findAll(file -> file.uploadToken.equals(uploadToken));
                if (uploadFiles.isEmpty()) {
                    throw new Refusal("Unknown upload token " + uploadToken);
                }
                return json("finished", uploadFiles.stream().allMatch(this::isValidated));
            }
            case "/by/cc/log/last":
                return new JsonPrimitive(lastLogDates.getOrDefault(text(request, "token"), NO_LOG_LOADED).toString());
            default:
                return null;
        }
    }

    /** Signs in an account (a new auth token unless one is given), or refuses with null. */
    private JsonObject loginResponse(Account account, String token) {
        if (account == null) {
            return json("status", REFUSED);
        }
        if (token == null) {
            token = newToken();
            sessions.put(token, account);
        }
        return json("status", 0, "uid", account.uid(), "token", token, "sessionID", newToken(), "email", account.email());
    }

    private static JsonObject registrationResponse(String errorMessage) {
        return json("status", errorMessage == null ? 0 : 1, "errorMessage", errorMessage);
    }

    /** Registers the files of an upload of a signed-in user under a new upload token; a remote file is fetched at once. */
    private String register(JsonObject request, boolean remote) {
        if (!sessions.containsKey(text(request, "token"))) {
            throw new Refusal("Unknown user token " + text(request, "token"));
        }
        String uploadToken = newToken();
        for (JsonElement element : request.getAsJsonArray(remote ? "remoteFiles" : "localFiles")) {
            JsonObject registered = element.getAsJsonObject();
            StoredFile file = new StoredFile(uploadToken, registered.get("id").getAsLong(),
                    text(registered, remote ? "url" : "name"), registered.get("size").getAsLong(), remote);
            files.add(file);
            if (remote) {
                executor.execute(() -> fetch(file));
            }
        }
        return uploadToken;
    }

    /** A local file is validated once all its BDUs arrived and the MD5 the client sent is that of the bytes; a remote one once fetched. */
    private boolean isValidated(StoredFile file) {
        if (file.remote) {
            return file.status.equals("Finished");
        }
        return file.bduTokens != null && file.md5 != null
                && file.bduTokens.stream().allMatch(bduToken -> bdus.get(bduToken).isComplete())
                && file.md5.equalsIgnoreCase(md5(assemble(file)));
    }

    private void receiveUsf(HttpExchange exchange, byte[] body) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String bduToken = headers.getFirst("bdu_token");
        String hashType = headers.getFirst("hash_type");
        if (!"crc32".equalsIgnoreCase(hashType)) {
            sendText(exchange, 400, "Unsupported hash type " + hashType);
            return;
        }
        CRC32 crc32 = new CRC32();
        crc32.update(body);
        String hash = String.format("%08x", crc32.getValue());
        if (!hash.equalsIgnoreCase(headers.getFirst("hash"))) {
            sendText(exchange, 400, "Hash mismatch: got " + headers.getFirst("hash") + ", data has " + hash);
            return;
        }
        synchronized (this) {
            Bdu bdu = bdus.get(bduToken);
            if (bdu == null) {
                sendText(exchange, 404, "Unknown BDU token " + bduToken);
                return;
            }
            bdu.usfs().put(Integer.parseInt(headers.getFirst("usf_id")), body);
        }
        sendText(exchange, 200, "OK");
    }

    /** Multipart form: field "username" and file "logFile". */
    private void receiveLog(HttpExchange exchange, byte[] body) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String user = "";
        String fileName = null;
        byte[] content = null;
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            byte[] value = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(ISO_8859_1);
            Matcher file = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) {
                fileName = file.group(1);
                content = value;
            } else if (head.contains("name=\"username\"")) {
                user = new String(value, UTF_8);
            }
        }
        if (content == null) {
            sendText(exchange, 400, "No log file in the request");
            return;
        }
        synchronized (this) {
            receivedLogs.add(fileName);
            logs.put(fileName, content);
            lastLogDates.merge(user, logDate(fileName), (previous, date) -> date.isAfter(previous) ? date : previous);
        }
        sendText(exchange, 200, "OK");
    }

    /** The date of a rolled log from its name (client.yyyy-MM-dd[-HH].log[.gz]), now for any other name. */
    private static LocalDateTime logDate(String fileName) {
        Matcher matcher = ROLLED_LOG.matcher(fileName);
        if (!matcher.find()) {
            return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        }
        LocalDateTime day = LocalDateTime.of(LocalDate.parse(matcher.group(1)), LocalTime.MIN);
        return matcher.group(2) == null ? day : day.plusHours(Integer.parseInt(matcher.group(2)));
    }

    private synchronized void redirectToSignInHost(HttpExchange exchange, String provider) throws IOException {
        Account account = accounts.values().iterator().next();
        String token = newToken();
        externalTokens.put(token, account);
        String location = SIGN_IN_HOST + "/by/login/" + provider + "/done?new_user=false&user_email="
                + URLEncoder.encode(account.email(), UTF_8) + "&uid=" + account.uid() + "&token=" + token;
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/html", ("<html><body>Signed in as " + account.email() + "</body></html>").getBytes(UTF_8));
    }

    /** Imports a remote file: Registering, Transferring with progress, then Finished or Failed with a reason. */
    private void fetch(StoredFile file) {
        try {
            URLConnection connection = new URL(file.name).openConnection();
            String userInfo = connection.getURL().getUserInfo();
            if (userInfo != null) {
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userInfo.getBytes(UTF_8)));
            }
            if (connection instanceof HttpURLConnection http && http.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
            }
            long total = file.size > 0 ? file.size : connection.getContentLengthLong();
            file.status = "Transferring";
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                long read = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (file.cancelled) {
                        throw new IOException("the upload was cancelled");
                    }
                    file.fetched.write(buffer, 0, count);
                    read += count;
                    file.percent = total > 0 ? Math.min(100.0, read * 100.0 / total) : 0;
                }
            }
            file.percent = 100;
            file.status = "Finished";
        } catch (Exception e) {
            file.failureReason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            file.status = "Failed";
        }
    }

    private byte[] assemble(StoredFile file) {
        if (file.remote) {
            return file.fetched.toByteArray();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (file.bduTokens != null) {
            for (String bduToken : file.bduTokens) {
                bdus.get(bduToken).usfs().values().forEach(out::writeBytes);
            }
        }
        return out.toByteArray();
    }

    /** The latest file registered with that name, or whose name ends with that last path element. */
    private StoredFile findByName(String fileName) {
        List<StoredFile> found = findAll(file -> file.name.equals(fileName));
        if (found.isEmpty()) {
            found = findAll(file -> file.name.substring(Math.max(file.name.lastIndexOf('/'), file.name.lastIndexOf('\\')) + 1).equals(fileName));
        }
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private Bdu findBdu(JsonObject request) {
        Bdu bdu = bdus.get(text(request, "bduToken"));
        if (bdu == null) {
            throw new Refusal("Unknown BDU token " + text(request, "bduToken"));
        }
        return bdu;
    }

    /** The file of the request's upload token named by its "filename", or else with its "fileId". */
    private StoredFile findInUpload(JsonObject request) {
        String uploadToken = text(request, "uploadToken");
        String fileName = text(request, "filename");
        long fileId = request.has("fileId") ? request.get("fileId").getAsLong() : -1;
        return files.stream()
                .filter(file -> file.uploadToken.equals(uploadToken) && (fileName != null ? file.name.equals(fileName) : file.id == fileId))
                .findFirst().orElseThrow(() -> new Refusal("No file " + (fileName != null ? fileName : "#" + fileId) + " in upload " + uploadToken));
    }

    private List<StoredFile> findAll(Predicate<StoredFile> predicate) {
        return files.stream().filter(predicate).collect(Collectors.toList());
    }

    private String baseUrl() {
        return "http://localhost:" + getPort();
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject json(Object... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.add((String) namesAndValues[i], GSON.toJsonTree(namesAndValues[i + 1]));
        }
        return object;
    }

    /** 16 characters: the client keeps upload and BDU tokens in varchar(16) columns */
    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain", text.getBytes(UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Lines "email password uid"; blank lines and lines starting with # are skipped. */
    private static Map<String, Account> readAccounts(InputStream in) throws IOException {
        Map<String, Account> accounts = new LinkedHashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 3 && !fields[0].startsWith("#")) {
                accounts.put(fields[0].toLowerCase(), new Account(fields[0], fields[1], Integer.parseInt(fields[2])));
            }
        }
        return accounts;
    }

    /**
     * Options: --port (default 8089), --bdu-size (default 65536), --usf-size (default 16384), --version (default 1.0.0),
     * --accounts (default stubs/accounts.txt; if that file is missing, the copy packed with the classes).
     */
    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
            options.put(args[i].substring(2), args[i + 1]);
        }
        Path accountsFile = Paths.get(options.getOrDefault("accounts", "stubs/accounts.txt"));
        Map<String, Account> accounts;
        try (InputStream in = Files.exists(accountsFile) || options.containsKey("accounts")
                ? Files.newInputStream(accountsFile) : StandIn.class.getResourceAsStream("/accounts.txt")) {
            accounts = readAccounts(in);
        }
        StandIn standIn = new StandIn(Integer.parseInt(options.getOrDefault("port", "8089")),
                Integer.parseInt(options.getOrDefault("bdu-size", "65536")),
                Integer.parseInt(options.getOrDefault("usf-size", "16384")),
                options.getOrDefault("version", "1.0.0"), accounts);
        System.out.println("StandIn listening on http://localhost:" + standIn.getPort());
    }
}
