/*
 * Runs WebApp on a random port through Spring Boot, with rest.api.port set to the headless server,
 * which the static block starts first. Every request goes through send(), which builds a GET, or a
 * form-encoded POST, with an optional Cookie header. session() logs in on first use and keeps the
 * cookies in a static field shared by the tests. Upload tests create files through the JSON
 * endpoints, then poll the rows of /grid/refresh with TestServers.poll until the wanted status
 * shows.
 */
package com.belsatix.bigyotta.client.rest.web;

import static com.belsatix.bigyotta.TestServers.poll;
import static org.assertj.core.api.Assertions.assertThat;

import com.belsatix.bigyotta.TestServers;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;

/** Each page and action of the web client, through the real WebApp over HTTP, in front of the shared headless server. */
@SpringBootTest(classes = WebApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "rest.api.port=${headless.port}")
class WebAppTest {

    static {
        // class initialization comes before the Spring extension builds WebApp's context for the first test instance
        TestServers.headless();
    }

    /**
     * Because no redirect is followed, tests see the 302 responses and can read their Location
     * header.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient(); // follows no redirect
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String EMAIL = "second@bigyotta.test";
    /**
     * Static, because JUnit makes a new instance for each test; null until the first login.
     */
    private static String cookies;

    @TempDir
    static Path dir;

    @LocalServerPort
    int port;

    @Test
    void health() throws Exception {
        assertThat(send("GET", "/health", null, null).body()).isEqualTo("ok");
    }

    @Test
    void loginPageShowsTheForm() throws Exception {
        assertThat(send("GET", "/login", null, null).body())
                .contains("action=\"/login\"", "name=\"email\"", "name=\"password\"").doesNotContain("class=\"error\"");
    }

    @Test
    void loginWithAKnownAccountSetsTheCookiesAndRedirectsToTheMainPage() throws Exception {
        HttpResponse<String> response = login();
        assertThat(response.statusCode()).isEqualTo(302);
        assertThat(response.headers().firstValue("Location")).hasValueSatisfying(location -> assertThat(location).endsWith(":" + port + "/"));
        // The x-userName cookie must equal the name=value pair exactly, with no attributes after
        // it.
        assertThat(response.headers().allValues("Set-Cookie")).anyMatch(cookie -> cookie.matches("x-session-id=\\w+.*"))
                .contains("x-userName=" + EMAIL);
    }

    @Test
    void loginRefusesAWrongPasswordAndEmptyFieldsOnTheLoginPage() throws Exception {
        HttpResponse<String> wrong = send("POST", "/login", Map.of("email", EMAIL, "password", "wrong"), null);
        assertThat(wrong.statusCode()).isEqualTo(200);
        assertThat(wrong.body()).contains("id=\"authError\"", "password is incorrect");
        // A refused login must set no cookie at all.
        assertThat(wrong.headers().allValues("Set-Cookie")).isEmpty();
        assertThat(send("POST", "/login", Map.of("email", "", "password", ""), null).body())
                .contains("Email is required", "Password is required", "name=\"email\"");
    }

    @Test
    void mainPageShowsTheUserAndTheUploadTable() throws Exception {
        HttpResponse<String> page = send("GET", "/", null, session());
        assertThat(page.statusCode()).isEqualTo(200);
        assertThat(page.body()).contains("id=\"userName\">" + EMAIL + "<", "id=\"uploadTable\"", "id=\"fileTreeList\"");
    }

    @Test
    void mainPageWithoutASessionRedirectsToLogin() throws Exception {
        HttpResponse<String> page = send("GET", "/", null, null);
        assertThat(page.statusCode()).isEqualTo(302);
        // Without a session the page redirects to the login page and passes the error in
        // authError.
        assertThat(page.headers().firstValue("Location").orElse("")).contains("/login?authError=");
    }

    @Test
    void createLocalUploadSendsTheFileUntilSuccessful() throws Exception {
        upload();
    }

    @Test
    void createRemoteUploadImportsTheUrl() throws Exception {
        String name = "web-" + UUID.randomUUID() + ".fastq";
        String url = "http://localhost:" + TestServers.standIn().getPort() + "/download/" + name;
        // The endpoint answers a JSON array whose first element echoes the added path.
        assertThat(json("/createRemoteUpload", Map.of("filePath", url)).get(0).asText()).isEqualTo(url);
        awaitRow(name, row -> row.get("status").asText().equals("Successful"));
    }

    @Test
    void pauseMarksAnUploadPausedAndResumeTakesItUp() throws Exception {
        long id = upload();
        action("pause", id);
        awaitRow(id, "Paused");
        action("resume", id);
        // Both statuses are accepted, since the upload may finish before a poll sees In progress.
        poll(() -> List.of("In progress", "Successful").contains(status(id)));
    }

    @Test
    void reloadSendsAnUploadAgain() throws Exception {
        long id = upload();
        action("reload", id);
        awaitRow(id, "Successful");
    }

    @Test
    void invalidateRemovesAnUploadFromTheTable() throws Exception {
        long id = upload();
        action("invalidate", id);
        poll(() -> rows().stream().noneMatch(row -> row.get("id").asLong() == id));
    }

    @Test
    void gridRefreshReturnsTheTableAsJson() throws Exception {
        long id = upload();
        // An empty form still makes a POST, with an empty body.
        HttpResponse<String> response = send("POST", "/grid/refresh", Map.of(), session());
        assertThat(response.headers().firstValue("Content-Type").orElse("")).startsWith("application/json");
        JsonNode row = StreamSupport.stream(JSON.readTree(response.body()).spliterator(), false)
                .filter(node -> node.get("id").asLong() == id).findFirst().orElseThrow();
        // The upload belongs to the signed-in account, whose user id the test expects to be 2.
        assertThat(row.get("userId").asInt()).isEqualTo(2);
        assertThat(row.has("progress") && row.has("speed") && row.has("timeLeft") && row.has("action")).isTrue();
    }

    @Test
    void fileTreeListsAFolderWithOnlyUploadableFilesAndFoldersHoldingThem() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("tree-" + UUID.randomUUID()));
        // Only reads (a folder holding a.fastq) and b.vcf may be listed. The empty folder and the
        // .png must be filtered out.
        Files.write(Files.createDirectories(folder.resolve("reads")).resolve("a.fastq"), new byte[1]);
        Files.createDirectories(folder.resolve("empty"));
        Files.write(folder.resolve("b.vcf"), new byte[1]);
        Files.write(folder.resolve("picture.png"), new byte[1]);
        Map<String, Boolean> entries = StreamSupport.stream(json("/fileTree", Map.of("id", folder.toString())).spliterator(), false)
                .collect(Collectors.toMap(entry -> entry.get("text").asText(), entry -> entry.get("children").asBoolean()));
        assertThat(entries).isEqualTo(Map.of("reads", true, "b.vcf", false));
        // the page opens on "/", whose walk must end although /proc and /sys hold link cycles
        JsonNode root = json("/fileTree", Map.of("id", "/"));
        // findValuesAsText collects "id" at any depth. Example: for /tmp/junit123, dir.getName(0)
        // is "tmp", so "/tmp" must appear.
        assertThat(root.findValuesAsText("id")).contains("/" + dir.getName(0));
    }

    /** A local upload created through the page's action, awaited until Successful: a state no engine step changes any more. */
    private long upload() throws Exception {
        Path file = Files.write(dir.resolve("web-" + UUID.randomUUID() + ".fastq"), new byte[40_000]);
        // 40 000 zero bytes are enough: these tests check statuses, not content.
        assertThat(json("/createLocalUpload", Map.of("filePath", file.toString())).get(0).asText()).isEqualTo(file.toString());
        return awaitRow(file.getFileName().toString(), row -> row.get("status").asText().equals("Successful")).get("id").asLong();
    }

    private JsonNode awaitRow(String title, Predicate<JsonNode> condition) throws Exception {
        // A one-element array lets the lambda store the row it found, since captured locals must
        // be effectively final.
        JsonNode[] found = new JsonNode[1];
        poll(() -> (found[0] = rows().stream().filter(row -> row.get("title").asText().equals(title) && condition.test(row))
                .findFirst().orElse(null)) != null);
        return found[0];
    }

    private void awaitRow(long id, String status) throws Exception {
        poll(() -> status(id).equals(status));
    }

    private String status(long id) throws Exception {
        // Returns "" when no row has the id, so status comparisons keep polling.
        return rows().stream().filter(row -> row.get("id").asLong() == id).findFirst().map(row -> row.get("status").asText()).orElse("");
    }

    private List<JsonNode> rows() throws Exception {
        return StreamSupport.stream(json("/grid/refresh", Map.of()).spliterator(), false).collect(Collectors.toList());
    }

    private void action(String name, long id) throws Exception {
        // Actions are posted without the session cookie and must still answer 200.
        assertThat(send("POST", "/upload/" + name, Map.of("fileId", String.valueOf(id)), null).statusCode()).isEqualTo(200);
    }

    private JsonNode json(String path, Map<String, String> form) throws Exception {
        HttpResponse<String> response = send("POST", path, form, session());
        assertThat(response.statusCode()).isEqualTo(200);
        return JSON.readTree(response.body());
    }

    /** Cookies of second@bigyotta.test. */
    private String session() throws Exception {
        // login() also refreshes the cookies whenever the login test runs.
        if (cookies == null) {
            login();
        }
        return cookies;
    }

    /** Signs in through the login form; the headless server keeps one session per user, so the cookies are replaced. */
    private HttpResponse<String> login() throws Exception {
        HttpResponse<String> response = send("POST", "/login", Map.of("email", EMAIL, "password", "password2"), null);
        // Keeps the name=value part of each Set-Cookie and drops its attributes. Example:
        // "x-session-id=abc; Path=/" becomes "x-session-id=abc", and the pairs are joined with ";
        // " as a Cookie header expects.
        cookies = response.headers().allValues("Set-Cookie").stream().map(cookie -> cookie.split(";")[0]).collect(Collectors.joining("; "));
        return response;
    }

    private HttpResponse<String> send(String method, String path, Map<String, String> form, String cookie) throws Exception {
        // Each request may take up to 30 s.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).timeout(Duration.ofSeconds(30));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        if (form == null) {
            request.GET();
        } else {
            // Only the values are URL-encoded. The unordered iteration of Map.of does not matter
            // for a form body.
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.entrySet().stream()
                    .map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"))));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
