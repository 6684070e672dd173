package com.belsatix.bigyotta.rest;

import static com.belsatix.bigyotta.TestServers.poll;
import static org.assertj.core.api.Assertions.assertThat;

import com.belsatix.bigyotta.TestServers;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIn;

/** Each call of AppController through the running headless server over HTTP, as user second@bigyotta.test. */
class AppControllerTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();
    private static StandIn standIn;
    /**
     * Shared by all tests and overwritten by login and by the tokenAuth test; post always sends
     * the current value.
     */
    private static String session;

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        TestServers.headless();
        standIn = TestServers.standIn();
        // The servers must be up before this login, because it is the first request sent.
        login("second@bigyotta.test", "password2");
    }

    @Test
    void health() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestServers.HEADLESS_URL + "/health")).build();
        assertThat(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body()).isEqualTo("ok");
    }

    @Test
    void loginGivesASessionToAKnownAccountAndRefusesAWrongPassword() throws Exception {
        JsonNode known = login("second@bigyotta.test", "password2");
        assertThat(known.get("status").asInt()).isZero();
        assertThat(known.get("uid").asInt()).isEqualTo(2);
        assertThat(known.get("sessionID").asText()).isNotBlank();
        JsonNode refused = post("/login", Map.of("email", "second@bigyotta.test", "password", "wrong"));
        // A wrong password yields status 11 and a JSON null sessionID rather than an HTTP error,
        // since post has already asserted 200.
        assertThat(refused.get("status").asInt()).isEqualTo(11);
        assertThat(refused.get("sessionID").isNull()).isTrue();
    }

    @Test
    void tokenAuthSignsInWithTheTokenOfALoginAndRefusesAnUnknownOne() throws Exception {
        String token = login("second@bigyotta.test", "password2").get("token").asText();
        JsonNode known = post("/tokenAuth", Map.of("accessToken", token));
        assertThat(known.get("status").asInt()).isZero();
        assertThat(known.get("uid").asInt()).isEqualTo(2);
        // The session from tokenAuth replaces the login one; listing uploads with it shows it is
        // accepted.
        session = known.get("sessionID").asText();
        assertThat(post("/upload/list", null).isArray()).isTrue();
        assertThat(post("/tokenAuth", Map.of("accessToken", "no-such-token")).get("status").asInt()).isEqualTo(11);
    }

    @Test
    void checkUpdatesTellsTheLatestVersion() throws Exception {
        JsonNode info = post("/checkUpdates", null);
        assertThat(info.get("versionNumber").asText()).isEqualTo("1.0.0");
        assertThat(info.get("downloadUrl").asText()).contains("1.0.0");
    }

    @Test
    void uploadListNeedsAKnownSession() throws Exception {
        // Uses call rather than post because post asserts 200; both a missing header (null) and an
        // unknown session get 401.
        assertThat(call("/upload/list", null, null).statusCode()).isEqualTo(401);
        assertThat(call("/upload/list", null, "no-such-session").statusCode()).isEqualTo(401);
    }

    @Test
    void localUploadArrivesAndIsListedSuccessfulWithItsProgress() throws Exception {
        Path file = file(".fastq", 150_000);
        long id = createLocal(file);
        awaitStatus(id, "Successful");
        assertThat(entry(id).get("progress").asText()).isEqualTo("100 %");
        assertThat(entry(id).get("userId").asInt()).isEqualTo(2);
        assertThat(standIn.receivedFile(file.toString())).isEqualTo(Files.readAllBytes(file));
        // An unknown id answers 200 with a null id rather than an error.
        assertThat(post("/status", Map.of("fileId", -1)).get("id").isNull()).isTrue();
    }

    @Test
    void remoteUploadOfALocalUrlIsImported() throws Exception {
        byte[] bytes = Files.readAllBytes(file(".vcf", 40_000));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : bytes.length);
            exchange.getResponseBody().write(exchange.getRequestMethod().equals("HEAD") ? new byte[0] : bytes);
            exchange.close();
        });
        server.start();
        try {
            // a name without a dot, as in http://host/data/reads
            String name = "ac-" + UUID.randomUUID();
            String url = "http://localhost:" + server.getAddress().getPort() + "/" + name;
            // The response echoes each URL it accepted.
            assertThat(post("/create/remote", Map.of("files", List.of(url))).get(0).asText()).isEqualTo(url);
            // The upload is listed only after the server handles the request, titled by the URL's
            // last path segment, so poll until it appears.
            poll(() -> idOf(name) != null);
            long id = idOf(name);
            awaitStatus(id, "Successful");
            assertThat(standIn.receivedFile(url)).isEqualTo(bytes);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void pauseHoldsAnUploadAndResumeFinishesIt() throws Exception {
        long id = createLocal(file(".bam", 2_000_000));
        // Either state is accepted because the poll may catch the upload before or after its
        // transfer starts.
        awaitStatus(id, "Provisioned", "In progress");
        post("/pause", Map.of("fileId", id));
        awaitStatus(id, "Paused");
        assertThat(entry(id).get("action").asText()).isEqualTo("PAUSE");
        post("/resume", Map.of("fileId", id));
        // Accepting Successful here too covers an upload that finishes before the poll sees it
        // running again.
        awaitStatus(id, "Provisioned", "In progress", "Successful");
        awaitStatus(id, "Successful");
    }

    @Test
    void invalidateCancelsAnUploadAndDropsItFromTheList() throws Exception {
        Path file = file(".bam", 2_000_000);
        long id = createLocal(file);
        awaitStatus(id, "Provisioned", "In progress");
        post("/invalidate", Map.of("fileId", id));
        // The invalidated upload leaves the list, yet /status still reports it as Canceled.
        poll(() -> entry(id) == null);
        assertThat(post("/status", Map.of("fileId", id)).get("status").asText()).isEqualTo("Canceled");
        assertThat(standIn.cancelNotices()).contains(file.toString());
    }

    @Test
    void createLocalLeavesOutAPathThatDoesNotExist() throws Exception {
        Path file = file(".fastq", 20_000);
        Path missing = dir.resolve("ac-" + UUID.randomUUID() + ".fastq");
        JsonNode added = post("/create/local", Map.of("files", List.of(file.toString(), missing.toString())));
        // Only the existing path is echoed back; the missing one is dropped without an error.
        assertThat(added.size()).isEqualTo(1);
        assertThat(added.get(0).asText()).isEqualTo(file.toString());
        awaitStatus(idOf(file.getFileName().toString()), "Successful");
        assertThat(idOf(missing.getFileName().toString())).isNull();
    }

    @Test
    void reuploadSendsAFinishedUploadAgain() throws Exception {
        Path file = file(".fq", 20_000);
        long id = createLocal(file);
        awaitStatus(id, "Successful");
        post("/reupload", Map.of("fileId", id));
        awaitStatus(id, "Successful");
        assertThat(standIn.receivedFile(file.toString())).isEqualTo(Files.readAllBytes(file));
    }

    @Test
    void dirListsTheEntriesTheAllowedExtensionsAccept() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("tree-" + UUID.randomUUID()));
        Files.createFile(folder.resolve("reads.fastq"));
        Files.createFile(folder.resolve("letter.doc"));
        Files.createDirectories(folder.resolve("empty"));
        Files.createFile(Files.createDirectories(folder.resolve("withBam")).resolve("x.bam"));
        JsonNode entries = post("/dir", Map.of("baseDir", folder.toString()));
        // Only reads.fastq and withBam come back: letter.doc and the empty folder are left out,
        // while a folder holding an accepted file is listed.
        assertThat(entries.findValuesAsText("baseName")).containsExactlyInAnyOrder("reads.fastq", "withBam");
        assertThat(entries.findValuesAsText("filePath")).contains(folder.resolve("withBam").toString());
        // A base directory that doesn't exist gives an empty array, not an error.
        assertThat(post("/dir", Map.of("baseDir", folder.resolve("missing").toString())).size()).isZero();
    }

    private static JsonNode login(String email, String password) throws Exception {
        JsonNode response = post("/login", Map.of("email", email, "password", password));
        session = response.get("sessionID").asText();
        return response;
    }

    private static HttpResponse<String> call(String path, Object body, String sessionId) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestServers.HEADLESS_URL + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : JSON.writeValueAsString(body)));
        // The header is added only when given, so tests can send a request with no session at all.
        if (sessionId != null) {
            request.header("x-session", sessionId);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode post(String path, Object body) throws Exception {
        HttpResponse<String> response = call(path, body, session);
        // On a non-200 answer the assertion message carries the path and body.
        assertThat(response.statusCode()).as(path + " " + response.body()).isEqualTo(200);
        // An empty body becomes a JSON null node, so callers get a JsonNode instead of a parse
        // failure.
        return response.body().isEmpty() ? JSON.nullNode() : JSON.readTree(response.body());
    }

    private static Path file(String extension, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Random content keeps a wrong or stale file from matching by chance when received bytes
        // are compared.
        new Random().nextBytes(bytes);
        return Files.write(dir.resolve("ac-" + UUID.randomUUID() + extension), bytes);
    }

    private static long createLocal(Path file) throws Exception {
        assertThat(post("/create/local", Map.of("files", List.of(file.toString()))).get(0).asText()).isEqualTo(file.toString());
        return idOf(file.getFileName().toString());
    }

    private static Long idOf(String title) throws Exception {
        // Scans the whole list and returns the first upload with this title, or null if none has
        // it.
        for (JsonNode upload : post("/upload/list", null)) {
            if (upload.get("title").asText().equals(title)) {
                return upload.get("id").asLong();
            }
        }
        return null;
    }

    private static JsonNode entry(long id) throws Exception {
        for (JsonNode upload : post("/upload/list", null)) {
            if (upload.get("id").asLong() == id) {
                return upload;
            }
        }
        return null;
    }

    /** Waits until both /status and /upload/list show the upload in one of the statuses. */
    private static void awaitStatus(long id, String... statuses) throws Exception {
        List<String> wanted = Arrays.asList(statuses);
        // Both views must show a wanted status in the same poll pass, so a lag between /status and
        // the list keeps the poll going.
        poll(() -> wanted.contains(post("/status", Map.of("fileId", id)).get("status").asText())
                && wanted.contains(entry(id).get("status").asText()));
    }
}
