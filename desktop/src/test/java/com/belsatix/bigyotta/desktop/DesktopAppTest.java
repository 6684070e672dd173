/*
 * Runs every case against one shared program session, so each case starts from the screen and
 * login state the case before it left. The class's static state lives for the whole run: the
 * StandIn server, its port, the app and files folders, the exit record and the closed flag. The
 * static initializer starts the server and points the program's URLs at it before any case runs.
 * It also lets every permission through while turning exit calls from other threads into recorded
 * codes. The helpers at the end make seeded test files, find a downloaded installer and read an
 * upload's status from the database.
 */
package com.belsatix.bigyotta.desktop;

import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;
import com.belsatix.bigyotta.desktop.main.SpringFXMLLoader;
import com.belsatix.bigyotta.desktop.model.FileTableViewEntity;
import com.belsatix.bigyotta.desktop.utils.DialogUtils;
import com.belsatix.bigyotta.desktop.utils.FileLockUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.util.FileSystemUtils;

import stubs.StandIn;

import static org.junit.jupiter.api.Assertions.*;

/**
 * One session of the desktop program, driven as a user would: desktop.Main starts in this JVM (its screens loaded
 * through SpringFXMLLoader) against the stubs/ stand-in on a free port, in the folder surefire names as user.home.
 * The program's System.exit calls are recorded, not done. The cases run in order: start, login screen, main screen,
 * about, login again, main screen, close.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopAppTest extends FxDriver {

    /**
     * Exit codes the program asked for, in order. It is a copy-on-write list because the program's
     * threads add to it while the test thread reads it.
     */
    static final List<Integer> EXITS = new CopyOnWriteArrayList<>();
    /**
     * The program's data folder under user.home; the first case deletes it, and later cases check
     * its db, version and detailed_logs entries.
     */
    static final Path APP_FOLDER = Paths.get(System.getProperty("user.home"), ".bigyotta");
    /**
     * Sibling of the app folder, user.home/files; file() writes test files here, and the second
     * JVM gets a subfolder of it as yotta.home.
     */
    static final Path FILES = APP_FOLDER.resolveSibling("files");
    /**
     * Replaced by a restart in the update case, so always read it through this field and never
     * keep a copy.
     */
    static StandIn standIn;
    /**
     * Kept so the restart can bind the same port that the program's URLs already name.
     */
    static int port;
    /**
     * Set by the close case just before the final exit; from then on the after-each hook touches
     * no window.
     */
    static boolean closed;

    static {
        try {
            // Port 0 lets the server pick a free port, which is read back below. The last argument
            // is the version the server offers; restarting it with "9.9.9" later is what makes the
            // update check find a newer client.
            standIn = StandIn.start(0, 32768, 8192, "1.0.0");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        port = standIn.getPort();
        String url = "http://localhost:" + port;
        System.setProperty("bigyotta.cc.url", url);
        System.setProperty("bigyotta.log.url", url);
        System.setProperty("bigyotta.connection.url", url + "/connection.html");
        System.setProperty("bigyotta.uc.scheme", "http");
        // Captured so checkExit below can tell the test's own exit calls from the program's.
        Thread testThread = Thread.currentThread();
        // A policy granting every permission, together with the empty checkPermission below, keeps
        // the new security manager from blocking anything except exit.
        Policy.setPolicy(new Policy() {
            @Override
            public boolean implies(ProtectionDomain domain, Permission permission) {
                return true;
            }
        });
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // An exit from any thread other than the test thread is recorded and refused: the
                // thrown SecurityException stops System.exit, so the JVM and the remaining cases
                // keep running. Exits from the test thread itself go through.
                if (Thread.currentThread() != testThread) {
                    EXITS.add(status);
                    throw new SecurityException("System.exit(" + status + ") of the program recorded");
                }
            }
        });
    }

    /** Another running instance: holds the lock of the app folder until it is ended. */
    public static class OtherInstance {
        /**
         * Started in a second JVM by the first case. It prints "locked" when it took the lock or
         * "refused" when an instance already holds it, then sleeps indefinitely so the lock stays
         * held until the process is destroyed.
         */
        public static void main(String[] args) throws InterruptedException {
            System.out.println(FileLockUtil.isAppActive() ? "refused" : "locked");
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    @AfterEach
    void closeLeftDialogs() {
        if (closed) {
            return;
        }
        // Hides every window whose root is a DialogPane, so a dialog left open by a failed case
        // doesn't sit over the next case. The list is copied first because hiding a window removes
        // it from Window.getWindows.
        fx(() -> List.copyOf(Window.getWindows()).stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).forEach(Window::hide));
    }

    @Test
    @Order(1)
    void secondInstanceIsRefusedAndOlderVersionClearsDatabase() throws Exception {
        // Starts from an empty app folder that holds only a db marker and a version file of 0.9.0,
        // older than the server's 1.0.0. The assertions at the end check that the start cleared
        // the database and rewrote the version.
        FileSystemUtils.deleteRecursively(APP_FOLDER);
        Path marker = Files.createDirectories(APP_FOLDER.resolve("db")).resolve("marker");
        Files.createFile(marker);
        Files.writeString(APP_FOLDER.resolve("version"), "0.9.0");
        // The second JVM reuses this JVM's java command, class path and user.home, so it locks the
        // same lock file; only its yotta.home differs.
        Process other = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + System.getProperty("user.home"), "-Dyotta.home=" + FILES + "/other/", OtherInstance.class.getName()).start();
        try {
            // Waits for the other process to report the lock before the program starts here. A
            // "refused" line, or the stream ending with no such line, fails the case.
            assertEquals("locked", other.inputReader().lines().filter(line -> line.matches("locked|refused")).findFirst().orElse(null));
            // Keeps the JavaFX toolkit alive when the program's windows close, since the next case
            // starts the program again on the same toolkit.
            Platform.setImplicitExit(false);
            // Main.main runs on its own thread rather than the test thread, so its System.exit is
            // recorded instead of ending the JVM. Being a daemon, this thread never keeps the JVM
            // from ending.
            Thread launcher = new Thread(() -> Main.main(new String[0]));
            launcher.setDaemon(true);
            launcher.start();
            press(dialog("Another instance of Big Yotta is running"), ButtonType.OK);
            // Only exit code 0, the answer to the refused start, satisfies this wait.
            waitFor("System.exit(0)", () -> EXITS.contains(0));
        } finally {
            // Ends the other JVM even when an assertion failed, which releases the lock before the
            // next case starts the program.
            other.destroy();
            other.waitFor();
        }
        assertFalse(Files.exists(marker));
        assertEquals("1.0.0", Files.readString(APP_FOLDER.resolve("version")));
    }

    @Test
    @Order(2)
    void startOpensLoginScreenAndKeepsDatabaseOfSameVersion() throws Exception {
        // A fresh marker must survive this start, because the version file already reads 1.0.0.
        Path marker = Files.createFile(APP_FOLDER.resolve("db").resolve("marker"));
        // The program is built and started directly rather than through Main.main. init runs on
        // the test thread, and start runs on the JavaFX thread, where the Stage must be created.
        app = new Main();
        app.init();
        fx(() -> app.start(new Stage()));
        assertTrue(Files.exists(marker));
        assertEquals("loginPane", screen());
        assertTrue(fx(() -> app.getPrimaryStage().isShowing() && !node("logout").isVisible()));
    }

    @Test
    @Order(3)
    void loginMarksEmptyFieldsAndShowsRefusalOfWrongPassword() {
        TextField email = node("loginPane", "emailField");
        PasswordField password = node("loginPane", "passwordField");
        click(node("loginPane", "loginButton"));
        // An empty field is marked by #CC6677 in its inline style, and one click must mark both
        // fields.
        waitFor("empty fields marked", () -> email.getStyle().contains("#CC6677") && password.getStyle().contains("#CC6677"));
        fx(() -> {
            email.setText("demo@bigyotta.test");
            password.setText("wrong");
        });
        click(node("loginPane", "loginButton"));
        // The server refuses the password "wrong", and the program stays on the login screen.
        press(dialog("The email address or password is incorrect."), ButtonType.OK);
        assertEquals("loginPane", screen());
        // no built-in account passes without the server
        fx(() -> {
            email.setText("superroot");
            password.setText("superroot");
        });
        click(node("loginPane", "loginButton"));
        press(dialog("The email address or password is incorrect."), ButtonType.OK);
        assertEquals("loginPane", screen());
    }

    @Test
    @Order(4)
    void registrationScreenShowsAnswersOfSignUpAndResetAndMarksEmptyEmail() {
        Pane registration = node("registrationPane");
        TextField email = node("registrationPane", "emailField");
        click(labeled("loginPane", "Sign up or reset password"));
        // The registration pane shows by sliding to translateX 0 and hides by moving to -10000 or
        // further, as the last wait checks.
        waitFor("registration screen shown", () -> registration.getTranslateX() == 0);
        click(labeled("registrationPane", "Register"));
        waitFor("empty email marked", () -> email.getStyle().contains("#CC6677"));
        fx(() -> email.setText("new.user@bigyotta.test"));
        click(labeled("registrationPane", "Register"));
        // The server answers sign-up of a new address with a confirmation notice, and it answers a
        // reset for an unknown address with a refusal that names the address.
        press(dialog("We just emailed you to confirm your email address"), ButtonType.OK);
        fx(() -> email.setText("nobody@bigyotta.test"));
        click(labeled("registrationPane", "Reset password"));
        press(dialog("No account is registered with the email address nobody@bigyotta.test."), ButtonType.OK);
        click(labeled("registrationPane", "Back"));
        waitFor("registration screen hidden", () -> registration.getTranslateX() <= -10000);
    }

    @Test
    @Order(5)
    void externalLoginThroughWebViewSignsIn() {
        Pane external = node("loginPane", "externalLoginGroup");
        click(node("loginPane", "changeLink"));
        // changeLink swaps the email-and-password group for the external login group; the wait
        // covers both the slide to 0 and the fade to full opacity.
        waitFor("external login shown", () -> external.getTranslateX() == 0 && external.getOpacity() == 1);
        click(node("loginPane", "loginGitHub"));
        // Signing in through GitHub on the server opens the main screen for the same demo user as
        // the email login.
        waitForMainScreenOf("demo@bigyotta.test");
    }

    @Test
    @Order(6)
    void windowControlsMinimizeMaximizeRestoreAndLogOut() {
        Stage stage = app.getPrimaryStage();
        Button maximize = node("maximize");
        click(node("minimize"));
        waitFor("minimized", stage::isIconified);
        // Restored by code, since the buttons of a minimized window can't be clicked. The bounds
        // are recorded afterwards, so the maximize and restore round trip is measured from the
        // normal window.
        fx(() -> stage.setIconified(false));
        double[] before = fx(() -> new double[] {stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()});
        Rectangle2D screen = fx(() -> Screen.getPrimary().getVisualBounds());
        click(maximize);
        // Maximized means the window's corner sits at the corner of the screen's visual bounds and
        // the button's tooltip has turned to "Restore Down".
        waitFor("maximized", () -> stage.getX() == screen.getMinX() && stage.getY() == screen.getMinY()
                && maximize.getTooltip().getText().equals("Restore Down"));
        click(maximize);
        // Restoring must bring back all four values exactly: x, y, width and height.
        waitFor("restored", () -> Arrays.equals(before, new double[] {stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()})
                && maximize.getTooltip().getText().equals("Maximize"));
        click(node("logout"));
        press(dialog("Are you sure you want to exit Big Yotta?"), ButtonType.YES);
        // Confirming logout leaves the main screen for the login screen, with the logout control
        // hidden again.
        waitFor("login screen", () -> "loginPane".equals(screen()) && !root().lookup("#logout").isVisible());
    }

    @Test
    @Order(7)
    void loginWithEmailAndPasswordOpensMainScreenWithUserName() {
        Pane emailGroup = node("loginPane", "emailPasswordLoginGroup");
        // The external login group is still showing from the GitHub case, so changeLink switches
        // back to email and password.
        click(node("loginPane", "changeLink"));
        waitFor("email and password shown", () -> emailGroup.getTranslateX() == 0 && emailGroup.getOpacity() == 1);
        fx(() -> {
            ((TextField) root().lookup("#loginPane").lookup("#emailField")).setText("demo@bigyotta.test");
            ((TextField) root().lookup("#loginPane").lookup("#passwordField")).setText("secret");
        });
        click(node("loginPane", "loginButton"));
        waitForMainScreenOf("demo@bigyotta.test");
    }

    @Test
    @Order(8)
    void droppedFileReachesSuccessfulWithProgressSpeedAndTimeLeft() throws Exception {
        // The first wait catches the upload part way, when progress has passed "0 %" and speed and
        // time left are no longer "---" at the same moment.
        File file = file("reads.fastq", 2_400_000);
        drop(file);
        FileTableViewEntity row = row("reads.fastq");
        waitFor("progress, speed and time left", () -> !row.getProgress().equals("0 %") && !row.speed().get().equals("---")
                && !row.timeLeft().get().equals("---"));
        waitFor("Successful", () -> row.getStatus().equals("Successful") && row.getProgress().equals("100 %"));
        // The bytes the server received for this path must equal the file's bytes.
        assertArrayEquals(Files.readAllBytes(file.toPath()), standIn.receivedFile(file.getPath()));
    }

    @Test
    @Order(9)
    void droppedFileOfTypeNotAllowedIsRefused() throws Exception {
        drop(file("notes.docx", 100));
        press(dialog("File notes.docx is of a type that can't be uploaded."), ButtonType.OK);
        // The refused file must not appear as a row at all.
        assertTrue(fx(() -> table().getItems().stream().noneMatch(row -> row.getTitle().equals("notes.docx"))));
    }

    @Test
    @Order(10)
    void pauseResumeAndDeleteChangeRowAndUpload() throws Exception {
        File file = file("sample.bam", 3_000_000);
        drop(file);
        FileTableViewEntity row = row("sample.bam");
        waitFor("Pause", () -> row.getStatus().equals("In progress") && rowButton(row, "Pause") != null);
        click(fx(() -> rowButton(row, "Pause")));
        // Each state change is checked twice: in the row's text and buttons, and in the upload's
        // database status compared with FileUploadStatus ordinals.
        waitFor("Paused", () -> row.getStatus().equals("Paused") && rowButton(row, "Resume") != null
                && status(row) == FileUploadStatus.PAUSED.ordinal());
        click(fx(() -> rowButton(row, "Resume")));
        waitFor("resumed", () -> !row.getStatus().equals("Paused") && rowButton(row, "Pause") != null
                && status(row) != FileUploadStatus.PAUSED.ordinal());
        // Deleting asks for confirmation. After YES the row leaves the table, the stored status
        // becomes CANCELED and the server records a cancel notice for the file's path.
        click(fx(() -> rowButton(row, "Delete")));
        press(dialog("Are you sure you want to stop uploading sample.bam?"), ButtonType.YES);
        waitFor("row removed, upload canceled", () -> !table().getItems().contains(row)
                && status(row) == FileUploadStatus.CANCELED.ordinal() && standIn.cancelNotices().contains(file.getPath()));
    }

    @Test
    @Order(11)
    void fileByUrlIsImported() {
        // a name without a dot, as in http://host/data/reads
        String url = "http://localhost:" + port + "/download/genome";
        TextField field = node("mainPane", "fileUploadUrlField");
        fx(() -> {
            field.setText(url);
            // setText fires no key event, so a KEY_RELEASED is fired by hand for whatever in the
            // field reacts to typing.
            field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.Z, false, false, false, false));
        });
        click(node("mainPane", "fileUploadUrlButton"));
        // The row is looked up by the URL's last segment, "genome".
        FileTableViewEntity row = row("genome");
        waitFor("imported", () -> row.getStatus().equals("Successful"));
        // The server recorded the import under the URL itself, and the body it served begins with
        // the 1.0.0 installer text.
        assertTrue(new String(standIn.receivedFile(url), StandardCharsets.UTF_8).startsWith("Big Yotta 1.0.0 installer"));
    }

    @Test
    @Order(12)
    void reloadOfUploadFailedAfterRegistrationSendsItAgain() throws Exception {
        // sent, then Failed: the controller doesn't answer the nodes status request (it goes through a closed port)
        File file = file("short.fastq", 3 * 32768);
        ProxySelector previous = ProxySelector.getDefault();
        // Binding port 0 and then closing the socket gives a port with nothing listening, so a
        // connection through it is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Proxy closed = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", closedPort));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the nodes status request goes to that refusing proxy; every other request
                // goes wherever the earlier selector sends it.
                return uri.getPath().equals("/by/cc/bdu/nodes/status") ? List.of(closed) : previous.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        FileTableViewEntity row;
        try {
            drop(file);
            row = row("short.fastq");
            waitFor("Failed", () -> row.getStatus().equals("Failed") && rowButton(row, "Reload") != null);
        } finally {
            // Restored before Reload, so the resent upload's status request gets through and the
            // upload can succeed.
            ProxySelector.setDefault(previous);
        }
        click(fx(() -> rowButton(row, "Reload")));
        waitFor("Successful", () -> row.getStatus().equals("Successful"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), standIn.receivedFile(file.getPath()));
    }

    @Test
    @Order(13)
    void logsWindowShowsSessionLogAndDetailedLogIsZipped() throws Exception {
        click(labeled("rootPane", "Logs"));
        Stage logs = stage("Logs");
        TextArea log = fx(() -> (TextArea) logs.getScene().lookup(".text-area"));
        waitFor("session log", () -> log.getText().contains("started and ready to upload big files")
                && log.getText().contains("reads.fastq successfully uploaded"));
        click(fx(() -> logs.getScene().lookup("#getDetailsLogsButton")));
        press(dialog("Big Yotta is creating a detailed log file."), ButtonType.OK);
        Path folder = APP_FOLDER.resolve("detailed_logs");
        waitFor("detailed log zip", () -> {
            // Any failure here counts as not ready, and the wait goes on: a missing folder, no zip
            // yet, or a zip still being written. The zip's first entry must hold the session's
            // upload line.
            try (Stream<Path> zips = Files.list(folder); ZipFile zip = new ZipFile(zips.findFirst().get().toFile())) {
                return new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes()).contains("reads.fastq successfully uploaded");
            } catch (Exception notYet) {
                return false;
            }
        });
        close(logs);
    }

    @Test
    @Order(14)
    void aboutShowsVersionAndLegalInfoAndCheckFindsNoNewerVersion() {
        Pane about = node("aboutPane");
        click(node("info"));
        waitFor("about screen", () -> about.getTranslateX() == 0);
        // The about screen shows version 1.0.0, the version the first case found written to the
        // version file.
        assertEquals("Version 1.0.0", fx(() -> ((Label) about.lookup("#versionLabel")).getText()));
        click(labeled("aboutPane", "Legal info"));
        Stage legal = stage("Legal info");
        assertTrue(fx(() -> ((TextArea) legal.getScene().lookup(".text-area")).getText().contains("All Rights Reserved")));
        close(legal);
        click(node("checkForUpdatesButton"));
        // The server still offers 1.0.0, so the check finds nothing newer.
        press(dialog("You've got the latest version of Big Yotta."), ButtonType.OK);
    }

    @Test
    @Order(14)
    void spinnerOfBackgroundTaskThatFailsIsHidden() {
        // same order as the about case: either may run first
        Stage spinner = fx(DialogUtils::getRequestProcessingInfoAlert);
        fx(() -> DialogUtils.runInBackgroundWithUILock(node("aboutPane"), spinner, () -> {
            throw new IllegalStateException("task failed");
        }));
        waitFor("spinner hidden", () -> !spinner.isShowing());
    }

    @Test
    @Order(15)
    void newerVersionIsOfferedAndYesDownloadsInstallerFromStandIn() throws Exception {
        // Restarted on the same port so the program's configured URLs still reach it, now offering
        // 9.9.9.
        standIn.stop();
        standIn = StandIn.start(port, 32768, 8192, "9.9.9");
        // The exit count and start time are taken first: no new exit may follow, and only
        // installers saved from this moment on count.
        int exits = EXITS.size();
        long since = System.currentTimeMillis();
        click(node("checkForUpdatesButton"));
        press(dialog("New client version is available: v. 9.9.9"), ButtonType.YES);
        Stage update = stage("Updating application");
        // saved in the temporary folder and handed to the system's installer, which refuses the stand-in's file:
        // the program keeps the installer, says where it is and goes on
        waitFor("installer downloaded", () -> installer(since) != null);
        DialogPane unable = dialog("Unable to automatically open installer");
        Path installer = installer(since);
        assertTrue(text(unable).contains(installer.getFileName().toString()));
        press(unable, ButtonType.OK);
        waitFor("update window closed", () -> !update.isShowing() && app.getPrimaryStage().getScene().getRoot().getEffect() == null);
        // The refused installer must not end the program, so the exit record stays unchanged.
        assertEquals(exits, EXITS.size());
        Files.delete(installer);
        click(labeled("aboutPane", "Back"));
        waitFor("about screen closed", () -> ((Pane) node("aboutPane")).getTranslateX() <= -10000);
    }

    @Test
    @Order(16)
    void rubiksCubePanelShowsDrawnCube() {
        Pane panel = node("mainPane", "cubeRubePane");
        click(labeled("mainPane", "Rubik's cube"));
        waitFor("cube panel shown", () -> panel.getTranslateX() == 0);
        // The script reads the canvas pixels as RGBA bytes and counts the alpha bytes (index 3, 7,
        // 11 and so on) that are above 0. For a 100 by 100 canvas, n * 4 > 10000 needs more than
        // 2500 painted pixels.
        WebView page = fx(() -> (WebView) nodes(panel).filter(n -> n instanceof WebView).findFirst().get());
        // a canvas in the element the cube attaches to, over a quarter of it painted
        waitFor("cube drawn", () -> (Boolean) page.getEngine().executeScript("(function () {"
                + " var c = document.querySelector('.virtualrubik canvas'); if (!c) return false;"
                + " var d = c.getContext('2d').getImageData(0, 0, c.width, c.height).data, n = 0;"
                + " for (var i = 3; i < d.length; i += 4) { if (d[i] > 0) n++; } return n * 4 > c.width * c.height; })()"));
        click(labeled("cubeRubePane", "Hide"));
        // Hidden means slid left by exactly the panel's width.
        waitFor("cube panel hidden", () -> panel.getTranslateX() == -panel.getWidth());
    }

    @Test
    @Order(17)
    void windowDockedToTopIsRestoredByMaximizeButton() {
        Stage stage = app.getPrimaryStage();
        Button maximize = node("maximize");
        // Bounds are recorded before docking so the maximize button's restore can be checked
        // against them.
        double[] before = fx(() -> new double[] {stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()});
        Rectangle2D screen = fx(() -> Screen.getPrimary().getVisualBounds());
        // the window dragged by its title bar to the top edge of the screen and let go there
        fx(() -> Event.fireEvent(root(), new MouseEvent(MouseEvent.MOUSE_RELEASED, 100, 10, screen.getMinX() + screen.getWidth() / 2,
                screen.getMinY(), MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, false, null)));
        // The release is fired on the root at scene point (100, 10), with screen y at the top edge
        // of the visual bounds and screen x at its middle. Afterwards the window must fill the
        // bounds as maximize does, tooltip included.
        waitFor("docked to top", () -> stage.getX() == screen.getMinX() && stage.getY() == screen.getMinY()
                && maximize.getTooltip().getText().equals("Restore Down"));
        // The maximize button, now showing "Restore Down", must return the window to the bounds it
        // had before docking.
        click(maximize);
        waitFor("restored", () -> Arrays.equals(before, new double[] {stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()})
                && maximize.getTooltip().getText().equals("Maximize"));
    }

    @Test
    @Order(18)
    void closeAsksForConfirmationAndExits() {
        click(node("close"));
        press(dialog("Are you sure you want to exit Big Yotta?"), ButtonType.NO);
        assertTrue(fx(() -> app.getPrimaryStage().isShowing()));
        int exits = EXITS.size();
        // Set before the final close so the after-each hook leaves the closing program's windows
        // alone.
        closed = true;
        click(node("close"));
        click(fx(() -> dialog("Are you sure you want to exit Big Yotta?").lookupButton(ButtonType.YES)));
        // Polls every 100 ms for up to 30 seconds for a new exit. If none comes, EXITS.get below
        // throws and the case fails.
        long end = System.currentTimeMillis() + 30_000;
        while (EXITS.size() == exits && System.currentTimeMillis() < end) {
            sleep(100);
        }
        // The first exit recorded after the close must have code 0.
        assertEquals(0, EXITS.get(exits));
    }

    /** The installer downloaded since then to the temporary folder, null if none. */
    static Path installer(long since) {
        // Matches names such as by_installer-5000.deb, where stripping the non-digits gives 5000,
        // which passes when since is at most 5000. The file must then start with the 9.9.9
        // installer text, and an unreadable file reads as empty and fails that check. An
        // unlistable folder gives null, as does no match.
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
            return files.filter(f -> f.getFileName().toString().matches("by_installer-\\d+\\.deb")
                    && Long.parseLong(f.getFileName().toString().replaceAll("\\D", "")) >= since)
                    .filter(f -> read(f).startsWith("Big Yotta 9.9.9 installer (stand-in) bigyotta-9.9.9-linux-")).findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "";
        }
    }

    void waitForMainScreenOf(String user) {
        waitFor("main screen of " + user, () -> "mainPane".equals(screen())
                && user.equals(((Label) root().lookup("#userIdentifierLabel")).getText()));
    }

    static File file(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // The generator is seeded with the size, so a file of a given size has the same bytes
        // every run: file("a", 100) and file("b", 100) hold identical bytes.
        new Random(size).nextBytes(bytes);
        return Files.write(Files.createDirectories(FILES).resolve(name), bytes).toFile();
    }

    static UploadDao uploads() {
        // Looks up the UploadDao by class from SpringFXMLLoader, so cases can read upload records
        // directly.
        return SpringFXMLLoader.getControllerInstanceByClass(UploadDao.class);
    }

    static int status(FileTableViewEntity row) {
        // Returns the stored uf_status of the row's upload, found by the row's id; cases compare
        // it with FileUploadStatus ordinals.
        return uploads().find(row.getId()).getUf_status();
    }
}
