package com.belsatix.bigyotta.client.rest.console;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;

import com.belsatix.bigyotta.TestServers;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandIn;

/**
 * Each command of the console client, run as a program of its own in a terminal (util-linux script) against the
 * running headless server, signing in at its prompt as second@bigyotta.test.
 */
class ConsoleAppTest {

    private static StandIn standIn;

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        TestServers.headless();
        standIn = TestServers.standIn();
    }

    @Test
    void createLocalUploadsTheFile() throws Exception {
        Path file = file(".fastq", 100_000);
        assertThat(console("-createLocal", "-f", file.toString())).contains("Files added to upload", file.toString());
        poll(() -> standIn.receivedFile(file.toString()), bytes -> bytes != null && bytes.length == 100_000);
        assertThat(standIn.receivedFile(file.toString())).isEqualTo(Files.readAllBytes(file));
    }

    @Test
    void createRemoteHasTheUrlImported() throws Exception {
        byte[] bytes = Files.readAllBytes(file(".vcf", 40_000));
        // Port 0 picks a free port. Every path gets the same file: HEAD gets only headers (-1
        // means no body) and GET gets the bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
            exchange.getResponseBody().write(head ? new byte[0] : bytes);
            exchange.close();
        });
        server.start();
        try {
            String name = name(".vcf");
            String url = "http://localhost:" + server.getAddress().getPort() + "/" + name;
            assertThat(console("-createRemote", "-f", url)).contains("Files added to upload", url);
            // The row title is the last segment of the URL, the name built above.
            awaitRow(name, "Successful");
            assertThat(standIn.receivedFile(url)).isEqualTo(bytes);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void listShowsTheTableOfUploads() throws Exception {
        Path file = file(".fq", 20_000);
        console("-createLocal", "-f", file.toString());
        Matcher row = awaitRow(file.getFileName().toString(), "Successful");
        // Group 3 is the progress cell of the row.
        assertThat(row.group(3)).isEqualTo("100 %");
        assertThat(console("-list")).contains("│File #│Title");
    }

    @Test
    void statusTellsTitleStatusAndProgress() throws Exception {
        Path file = file(".fq", 20_000);
        long id = createLocal(file, "Successful");
        assertThat(console("-status", "-fileId", "" + id))
                .contains("File #" + id + "; title: " + file.getFileName() + "; status: Successful; progress: 100 %;");
    }

    @Test
    void pauseHoldsAnUploadAndResumeFinishesIt() throws Exception {
        Path file = file(".bam", 2_000_000);
        // "[^│]+" matches any status, so this returns as soon as the row appears, while the 2 MB
        // transfer may still be running.
        long id = createLocal(file, "[^│]+");
        assertThat(console("-pause", "-fileId", "" + id)).contains("Pausing file # " + id + " succeeded");
        awaitStatus(id, "Paused");
        assertThat(console("-resume", "-fileId", "" + id)).contains("Resuming file # " + id + " succeeded");
        awaitStatus(id, "Successful");
        assertThat(standIn.receivedFile(file.toString())).isEqualTo(Files.readAllBytes(file));
    }

    @Test
    void invalidateCancelsAnUploadAndDropsItFromTheList() throws Exception {
        Path file = file(".bam", 2_000_000);
        long id = createLocal(file, "[^│]+");
        assertThat(console("-invalidate", "-fileId", "" + id)).contains("Invalidation file # " + id + " succeeded");
        awaitStatus(id, "Canceled");
        poll(standIn::cancelNotices, notices -> notices.contains(file.toString()));
        assertThat(console("-list")).doesNotContain(file.getFileName().toString());
    }

    @Test
    void reuploadSendsAFinishedUploadAgain() throws Exception {
        Path file = file(".fq", 20_000);
        long id = createLocal(file, "Successful");
        assertThat(console("-reupload", "-fileId", "" + id)).contains("Reload file # " + id + " started");
        awaitStatus(id, "Successful");
        assertThat(standIn.receivedFile(file.toString())).isEqualTo(Files.readAllBytes(file));
    }

    @Test
    void dirShowsTheFilesTheAllowedExtensionsAccept() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("tree-" + UUID.randomUUID()));
        Files.createFile(folder.resolve("reads.fastq"));
        Files.createFile(folder.resolve("letter.doc"));
        // The .fastq file passes the extension filter and the .doc file must not be listed.
        assertThat(console("-dir", "-f", folder.toString())).contains("File path", folder.resolve("reads.fastq").toString())
                .doesNotContain("letter.doc");
    }

    @Test
    void checkUpdatesSaysNoNewVersionWhenTheLatestIsTheClients() throws Exception {
        assertThat(console("-checkUpdates")).contains("No new version is available!");
    }

    @Test
    void noCommandPrintsTheUsage() throws Exception {
        assertThat(console()).contains("usage: BigYottaConsole");
    }

    /** Runs the console program with the arguments in a terminal, answers its sign-in prompt and returns what it printed. */
    private static String console(String... args) throws Exception {
        // Uses the same java binary and classpath as the test JVM. user.home points into the temp
        // dir, and rest.api.port points the console at the headless server.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + dir.resolve("console-home"),
                "-Drest.api.port=" + TestServers.HEADLESS_PORT, "-Dfile.encoding=UTF-8", ConsoleApp.class.getName()));
        command.addAll(List.of(args));
        Path output = Files.createTempFile(dir, "console", ".txt");
        // script -qec runs the command in a pseudo-terminal, quietly, returning the child's exit
        // status, and writes its transcript to /dev/null. Each part is single-quoted so the shell
        // keeps paths and URLs whole. The terminal output goes to the file, with stderr merged
        // into it.
        Process process = new ProcessBuilder("script", "-qec", command.stream().map(part -> "'" + part + "'")
                .collect(Collectors.joining(" ")), "/dev/null").redirectErrorStream(true).redirectOutput(output.toFile()).start();
        try (OutputStream input = process.getOutputStream()) {
            // Email and password are written at once, each ending in a newline, and the terminal
            // buffers them until the prompt reads its two lines.
            input.write("second@bigyotta.test\npassword2\n".getBytes(UTF_8));
            input.flush();
            // Waiting happens inside the try, so input stays open until the process ends.
            // destroyForcibly in finally kills it if the 60 s ran out.
            assertThat(process.waitFor(60, SECONDS)).as("console " + String.join(" ", args) + " ends within 60 s").isTrue();
        } finally {
            process.destroyForcibly();
        }
        return Files.readString(output, UTF_8);
    }

    /** Creates a local upload of the file and returns its number once -list shows it in a status matching the pattern. */
    private static long createLocal(Path file, String status) throws Exception {
        assertThat(console("-createLocal", "-f", file.toString())).contains(file.toString());
        // Group 1 is the file number cell.
        return Long.parseLong(awaitRow(file.getFileName().toString(), status).group(1));
    }

    /** Runs -list until it has a row of that title in a status matching the pattern; groups: number, status, progress. */
    private static Matcher awaitRow(String title, String status) throws Exception {
        // Cells are separated by "│" and padded with spaces. The title is quoted, but the status
        // goes in as a regex. Example: "│12 │c5-1a2b3c4d.fq │Successful │100 %│" gives groups 12,
        // Successful and 100 %.
        Pattern row = Pattern.compile("│(\\d+) *│" + Pattern.quote(title) + " *│(" + status + ") *│([^│]*?) *│");
        // poll returns the last -list output, the one that passed. A fresh matcher has to find()
        // again on it so that its groups are set.
        Matcher matcher = row.matcher(poll(() -> console("-list"), list -> row.matcher(list).find()));
        assertThat(matcher.find()).isTrue();
        return matcher;
    }

    private static void awaitStatus(long id, String status) throws Exception {
        // The status is inserted unquoted, so callers may pass a pattern.
        Pattern line = Pattern.compile("File #" + id + "; title: [^;]*; status: " + status + ";");
        poll(() -> console("-status", "-fileId", "" + id), out -> line.matcher(out).find());
    }

    /** Calls until the result passes, at most 90 s. */
    private static <T> T poll(Callable<T> call, Predicate<T> done) throws Exception {
        long end = System.currentTimeMillis() + 90_000;
        T result;
        // The result is assigned inside the condition, so the last value is there for the failure
        // message and for the return.
        while (!done.test(result = call.call())) {
            // Each call starts a whole console JVM, so the pause is 300 ms and the deadline 90 s.
            assertThat(System.currentTimeMillis()).as("within 90 s, last: " + result).isLessThan(end);
            Thread.sleep(300);
        }
        return result;
    }

    private static Path file(String extension, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Random content makes the byte comparisons fail on any wrong or partial transfer.
        new Random().nextBytes(bytes);
        return Files.write(dir.resolve(name(extension)), bytes);
    }

    /** A unique name short enough for the title column of -list (at most 20 characters). */
    private static String name(String extension) {
        // Example: "c5-" plus 8 UUID characters plus ".fastq" is 17 characters.
        return "c5-" + UUID.randomUUID().toString().substring(0, 8) + extension;
    }
}
