/*
 * JavaFX desktop entry point: main() sets system properties, reloads the log4j configuration,
 * loads a native library and launches the application. init() runs before any window exists; it
 * checks for another running instance, compares a stored version file with the current client
 * version, wipes the embedded H2 database folder when that file is missing or older, starts the
 * database and writes an HTML file. start() stops with a dialog if either check failed; otherwise
 * it builds a root StackPane, loads the login, about and registration views into it and starts an
 * update check in the background. Child 0 of the root holds the login or main view, and the about
 * and registration panels slide in and out along the X axis, with flags guarding against opening
 * them twice.
 */
package com.belsatix.bigyotta.desktop;

import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.constants.Version;
import com.belsatix.bigyotta.client.core.log.LogsManager;
import com.belsatix.bigyotta.client.core.model.OperatingSystem;
import com.belsatix.bigyotta.client.core.utils.DbUtils;
import com.belsatix.bigyotta.client.core.utils.OsHelper;
import com.belsatix.bigyotta.client.core.utils.PathHelper;
import com.belsatix.bigyotta.desktop.controller.AboutLayoutController;
import com.belsatix.bigyotta.desktop.controller.ApplicationUpdateController;
import com.belsatix.bigyotta.desktop.controller.LoginLayoutController;
import com.belsatix.bigyotta.desktop.controller.MainLayoutController;
import com.belsatix.bigyotta.desktop.controller.RegistrationLayoutController;
import com.belsatix.bigyotta.desktop.controller.RootLayoutController;
import com.belsatix.bigyotta.desktop.generator.HtmlGenerator;
import com.belsatix.bigyotta.desktop.main.SpringFXMLLoader;
import com.belsatix.bigyotta.desktop.utils.DialogUtils;
import com.belsatix.bigyotta.desktop.utils.FileLockUtil;
import com.belsatix.bigyotta.desktop.utils.StageUtils;
import com.belsatix.bigyotta.nativeimpl.NativeLoader;

import de.codecentric.centerdevice.MenuToolkit;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javafx.animation.TranslateTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.util.FileSystemUtils;

public class Main extends Application {
    /**
     * Static and assigned only in main() before launch(), so init() and the instance methods can
     * log as long as the app starts through main().
     */
    private static Logger LOG;

    /**
     * to check if application was initialized successfully
     */
    private boolean isInitSucceed = true;

    /**
     * why the database failed to start in init(), null if it started
     */
    private Throwable dbStartFailure;

    /**
     * Main application's window (stage).
     */
    private Stage primaryStage;

    /**
     * Main view holding all child application's views/panels (Login, Main, About, Registration)
     * StackPane allowing to put one view on top of another (used by child panels
     * in code behind).
     */
    private StackPane rootLayout;

    /**
     * Loaded once and reused, so logging out again does not reload its FXML.
     */
    private StackPane loginView;
    /**
     * About and registration panels are created once in start() and kept off-screen until shown.
     */
    private AnchorPane aboutView;
    private StackPane registrationView;

    /**
     * Consulted by the close-request handler and used to toggle the logout button whenever child 0
     * of the root is swapped.
     */
    private RootLayoutController rootLayoutController;
    /**
     * Set by initApplicationUpdateController() and used by checkVersionForUpdate(), so it must
     * exist before that method runs.
     */
    private ApplicationUpdateController applicationUpdateController;

    /**
     * Window showing all logs.
     */
    private Stage logsStage;

    /**
     * Window showing legal information.
     */
    private Stage licenseStage;

    /**
     * Flag to update logs in LogsWindow.
     */
    private boolean isLogsStageOpen = false;

    /**
     * Flag showing whether the legal info window is open.
     */
    private boolean isLicenseStageOpen = false;

    /**
     * Flag to update about info in AboutWindow.
     */
    private boolean isAboutStageOpen = false;

    /**
     * Flag to update registration info in RegistrationWindow.
     */
    private boolean isRegistrationStageOpen = false;

    /**
     * This method is run even before start() and is used in our case
     * to check if another app instance is running on the same machine
     */
    @Override
    public void init() {
        // Init counts as failed when the lock helper reports an active instance; start() then
        // shows a dialog and exits instead of building the UI.
        isInitSucceed = !FileLockUtil.isAppActive();

        // The stored version decides whether the local database survives: a missing file or an
        // older version wipes it, while an unreadable or empty file is only rewritten.
        File versionFile = new File(PathHelper.getAppVersionFileLocation());
        if (versionFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(versionFile))) {
                String fileVer = br.readLine();
                if (fileVer != null) {
                    try {
                        Version version = new Version(fileVer);
                        // A version lower than CLIENT_APP_VERSION (compareTo < 0) deletes the
                        // database and records the new version; an equal or higher stored version
                        // leaves both untouched.
                        if (version.compareTo(AppConstants.CLIENT_APP_VERSION) < 0){
                            deleteH2Db();
                            rewriteVersionsFile();
                        }
                    } catch (Exception ex) {
                        // A line that Version cannot parse is overwritten with the current
                        // version, but the database is kept.
                        rewriteVersionsFile();
                    }
                } else {
                    // An empty file (readLine returns null) is treated like an unparsable one:
                    // rewritten, database kept.
                    rewriteVersionsFile();
                }
            } catch (IOException e) {
                // A read failure also only rewrites the file.
                rewriteVersionsFile();
            }
        } else {
            // No version file means the database is wiped as well; this also runs on every later
            // launch if rewriteVersionsFile() keeps failing to create the file.
            deleteH2Db();
            rewriteVersionsFile();
        }

        // start embedded H2 DB
        try {
            // Throwable is caught, not just Exception, so errors raised while starting the
            // database are also kept for start() instead of ending init().
            DbUtils.startDB();
        } catch (Throwable e) {
            // Stored rather than shown here because no stage exists yet; start() reads it and
            // shows a dialog.
            dbStartFailure = e;
            LOG.error("Problem with starting DB:" + e.toString());
        }

        // Runs on every launch and overwrites the previous file, whatever happened with the
        // database.
        generateCubeHtmlPane();

        LOG.log(AppConstants.STATE_LEVEL, "Big Yotta client " + AppConstants.CLIENT_APP_VERSION.get() + " started and ready to upload big files.");
    }

    /**
     * Closes the window on the FX thread, stops the database, then ends the JVM with
     * System.exit(0), which also ends background threads such as the log tailer.
     */
    @Override
    public void stop() {
        Platform.runLater(() -> {
                primaryStage.close();
        });

        // stop embedded H2 DB
        try {
            DbUtils.stopDB();
        } catch (Exception e) {
            LOG.error("Problem with stopping DB:", e);
        }
        Platform.exit();
        System.exit(0);
    }

    /**
     * Runs after init() has completed.
     *
     * @param primaryStage
     */
    @Override
    public void start(Stage primaryStage) {
        // Any exception during setup is only printed; the already shown window stays open without
        // the remaining steps.
        try {
            // setting primary stage to global scope
            this.primaryStage = primaryStage;


            // set app icon
            String appIconName = "images/AppIcon.png";
            // The class loader path has no leading slash; initRootLayout() adds the same icon
            // again through the Image URL form.
            this.primaryStage.getIcons().add(new Image(Main.class.getClassLoader().getResourceAsStream(appIconName)));

            // show pop-up if another instance of app is running
            if (!isInitSucceed) {
                // Exits before the root layout is built, so the second instance never shows a
                // window.
                DialogUtils.showAnotherInstanceRunningDialog();
                System.exit(0);
            }
            // Same early exit when init() recorded a database start failure; the dialog shows the
            // throwable's toString().
            if (dbStartFailure != null) {
                DialogUtils.showDatabaseStartFailedDialog(dbStartFailure.toString());
                System.exit(0);
            }

            //Setup "main app" link for static access
           DialogUtils.setupMainAppLink(this);

            // init main view (holding other views that will be showed/hidden on different stages of application business logic)
            initRootLayout();

            // Needs primaryStage and runs after initRootLayout(), which has already set its scene
            // and shown it.
            initSystemMenus(primaryStage);

            // The login view goes in at child 0 first; the about and registration panels are then
            // each inserted at index 1, so the registration panel ends up directly above the login
            // view in child order.
            showLoginLayout();

            initAboutLayout();

            initRegistrationLayout();

            // Must come before the async check below, because checkVersionForUpdate() dereferences
            // applicationUpdateController.
            initApplicationUpdateController();

            // Runs on the common ForkJoinPool, not the FX thread; true selects the automatic
            // update flow.
            CompletableFuture.runAsync(() -> checkVersionForUpdate(true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The menu bar is built only on macOS; other systems get no application menu from this method.
     */
    private void initSystemMenus(Stage primaryStage) {
        // MenuToolkit installs the bar as the system menu for the stage, and its quit item is
        // created by the toolkit rather than wired here.
        if (OsHelper.getOs().equals(OperatingSystem.MACOS)) {
            MenuToolkit tk = MenuToolkit.toolkit();
            MenuBar bar = new MenuBar();

            MenuItem aboutMenuItem = new MenuItem("About Big Yotta");
            MenuItem viewLogsMenuItem = new MenuItem("View Logs");
            MenuItem quitMenuItem = tk.createQuitMenuItem("Big Yotta");

            aboutMenuItem.setOnAction(event -> showAboutLayout());
            viewLogsMenuItem.setOnAction(event -> showLogsWindow());

            Menu mainMenu = new Menu("Big Yotta");
            mainMenu.getItems().addAll(aboutMenuItem,viewLogsMenuItem,quitMenuItem);


            bar.getMenus().addAll(mainMenu);

            tk.setMenuBar(primaryStage, bar);
        }
    }

    /**
     * Init an app's root layout. This view will hold other views holded by
     * StackPane positioning logic (like login and main app views).
     */
    public void initRootLayout() {
        // The FXML root must be a StackPane or the cast below throws ClassCastException.
        SpringFXMLLoader loader = new SpringFXMLLoader();
        loader.setLocation(getClass().getResource("/views/RootLayout.fxml"));
        rootLayout = (StackPane) loader.load();
        rootLayoutController = loader.getController();
        rootLayoutController.initController(this);

        // The scene fill is transparent so the undecorated stage used on non-macOS systems shows
        // only the layout's own shapes.
        Scene scene = new Scene(getRootLayout());
        getPrimaryStage().setScene(scene);
        getPrimaryStage().setMinHeight(500);
        getPrimaryStage().setMinWidth(950);

        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(getClass().getResource("/css/Theme.css").toExternalForm());

        getPrimaryStage().setTitle("Big Yotta | Secure file uploader for Helixvault.example");

        // initStyle must be called before the stage is first shown, which is why this comes before
        // show() below; macOS keeps the default decorations.
        if (OsHelper.getOs() != OperatingSystem.MACOS) {
            getPrimaryStage().initStyle(StageStyle.TRANSPARENT);
        }

        // The first close request is consumed and handed to rootLayoutController.close(); the
        // window closes only once the controller reports isInClose().
        getPrimaryStage().setOnCloseRequest(event -> {
            if (!rootLayoutController.isInClose()) {
                rootLayoutController.close();
                event.consume();
            }
        });

        getPrimaryStage().getIcons().add(new Image("/images/AppIcon.png"));

        getPrimaryStage().show();
    }

    /**
     * Loads the about panel and parks it off-screen; showAboutLayout() slides it back in.
     */
    private void initAboutLayout() {
        SpringFXMLLoader aboutLoader = new SpringFXMLLoader();
        aboutLoader.setLocation(getClass().getResource("/views/AboutLayout.fxml"));
        aboutView = (AnchorPane) aboutLoader.load();
        AboutLayoutController controller = aboutLoader.getController();
        controller.initController(this);

        // Inserted at index 1, above child 0 (the login or main view) in child order.
        getRootLayout().getChildren().add(1, aboutView);
        // A 1 ms translation to X = -10000 moves the panel out of any realistic window width
        // without removing it from the tree.
        TranslateTransition closeNav = new TranslateTransition(new Duration(1), aboutView);
        closeNav.setToX(-10000);
        closeNav.play();
    }

    /**
     * Same load-and-park pattern as the about panel.
     */
    private void initRegistrationLayout() {
        SpringFXMLLoader registrationLoader = new SpringFXMLLoader();
        registrationLoader.setLocation(getClass().getResource("/views/RegistrationLayout.fxml"));
        registrationView = (StackPane) registrationLoader.load();
        RegistrationLayoutController controller = registrationLoader.getController();
        controller.initController(this);

        getRootLayout().getChildren().add(1, registrationView);
        TranslateTransition closeNav = new TranslateTransition(new Duration(1), registrationView);
        closeNav.setToX(-10000);
        closeNav.play();
    }

    private void initApplicationUpdateController() {
        // The controller is fetched by class rather than taken from an FXML load, then given this
        // Main instance.
        applicationUpdateController = SpringFXMLLoader.getControllerInstanceByClass(ApplicationUpdateController.class);
        applicationUpdateController.initController(this);
    }

    /**
     * Show login view holded by RootLayout.fxml.
     * Login view is "user-friendly login form view" that will be showen to user
     * on application start or if we want to log the user out while in MainLayout view.
     */
    public void showLoginLayout() {
        // The login view is loaded only on first use and kept for later logouts.
        if (loginView == null) {
        SpringFXMLLoader loader = new SpringFXMLLoader();
        loader.setLocation(getClass().getResource("/views/LoginLayout.fxml"));
        loginView = (StackPane) loader.load();
        LoginLayoutController controller = loader.getController();
        controller.initController(this);
        }

        // Child 0 is removed unless its id is "rootPane", so the current login or main view is
        // replaced while that pane stays.
        if (!getRootLayout().getChildren().get(0).getId().equals("rootPane")) {
            getRootLayout().getChildren().remove(0);
        }

        // The logout button is hidden while the login view is in front and shown again by
        // showMainLayout().
        rootLayoutController.setLogoutButtonVisible(false);

        getRootLayout().getChildren().add(0, loginView);
    }

    /**
     * Only one legal-info window can exist: a second call focuses it instead of creating another.
     */
    public void showLegalInfoWindow() {
        if (isLicenseStageOpen) {
            licenseStage.requestFocus();
            return;
        }
        BorderPane border = new BorderPane();
        TextArea ta = new TextArea();
        ta.setPrefWidth(650);
        ta.setPrefHeight(390);
        ta.setWrapText(true);
        ta.setEditable(false);
        ta.setStyle("-fx-text-fill: #FFFFFF; -fx-font-size: 9pt;");
        border.setCenter(ta);

        Scene app = new Scene(border);
        licenseStage = new Stage();
        licenseStage.setTitle("Legal info");
        licenseStage.setScene(app);
        licenseStage.getIcons().add(new Image(Main.class.getClassLoader().getResourceAsStream("images/AppIcon.png")));
        licenseStage.initStyle(StageStyle.UTILITY);
        // Application-modal, so other windows do not take input until it is closed.
        licenseStage.initModality(Modality.APPLICATION_MODAL);
        licenseStage.setResizable(false);
        licenseStage.show();

        isLicenseStageOpen = true;

        // The lookup comes after show() so that the TextArea's skin, which supplies the .content
        // region, exists.
        Region taRegion = (Region) ta.lookup(".content");
        taRegion.setStyle("-fx-background-color: #252525; -fx-text-fill: #FFFFFF; -fx-font-size: 9.0px;");
        ta.appendText(
            "Big Yotta\n" +
                "Secure File Uploader\n" +
                "Copyright (c) 2015-2019 Helixvault.example. All Rights Reserved.\n" +
                "\n" +
                "This software is protected by copyright and distributed under licenses restricting copying, distribution and decompilation. Redistribution and use in source and binary forms, with or without modification, are not permitted.\n" +
                "\n" +
                "IN NO EVENT SHALL HELIXVAULT.EXAMPLE BE LIABLE TO ANY PARTY FOR DIRECT, INDIRECT, SPECIAL, INCIDENTAL, EXEMPLARY OR CONSEQUENTIAL DAMAGES (INCLUDING BUT NOT LIMITED TO PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES\u037e LOSS OF USE, DATA, OR PROFITS\u037e OR BUSINESS INTERRUPTION) ARISING OUT OF THE USE OF THIS SOFTWARE AND ITS DOCUMENTATION, HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF HELIXVAULT.EXAMPLE HAS BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGE. HELIXVAULT.EXAMPLE SPECIFICALLY DISCLAIMS ANY WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE. THE SOFTWARE AND ACCOMPANYING DOCUMENTATION, IF ANY, PROVIDED HEREUNDER IS PROVIDED \"AS IS\". HELIXVAULT.EXAMPLE HAS NO OBLIGATION TO PROVIDE MAINTENANCE, SUPPORT, UPDATES, ENHANCEMENTS, OR MODIFICATIONS.\n" +
                "\n" +
                "The name and trademarks of Helixvault.example (the copyright holder) may NOT be used in advertising or publicity pertaining to the software without specific, written prior permission. Title to copyright in this software and any associated documentation will at all times remain with Helixvault.example." +
                "");

        // Clearing the flag lets the next call build a new window.
        licenseStage.setOnCloseRequest(event -> {
            isLicenseStageOpen = false;
        });
    }

    /**
     * Show logs window that shows all logs of application.
     */
    public void showLogsWindow() {
        // A second call focuses the existing logs window.
        if (isLogsStageOpen) {
            logsStage.requestFocus();
            return;
        }
        BorderPane border = new BorderPane();
        border.setStyle("-fx-background-color: #252525; -fx-text-fill: #FFFFFF;");
        TextArea ta = new TextArea();
        ta.setPrefWidth(900);
        ta.setPrefHeight(600);
        ta.setWrapText(true);
        ta.setEditable(false);
        ta.setStyle("-fx-text-fill: #66CC77;");
        border.setCenter(ta);

        HBox hbox = new HBox();
        hbox.setAlignment(Pos.CENTER);
        Button getDetailsLog = new Button("Get detailed log");
        getDetailsLog.setId("getDetailsLogsButton");
        getDetailsLog.getStylesheets().add(getClass().getResource("/css/Theme.css").toExternalForm());
        hbox.getChildren().add(getDetailsLog);
        hbox.setPrefHeight(50);
        border.setBottom(hbox);
        // Each click starts a new thread running LogWindowRunnable, which disables the button
        // until it finishes.
        getDetailsLog.setOnAction((event) -> {
           Thread thread = new Thread(new LogWindowRunnable(getDetailsLog));
           thread.start();
        });

        Scene app = new Scene(border);
        app.getStylesheets().add(getClass().getResource("/css/Theme.css").toExternalForm());
        logsStage = new Stage();
        logsStage.setTitle("Logs");
        logsStage.setScene(app);
        logsStage.getIcons().add(new Image(Main.class.getClassLoader().getResourceAsStream("images/AppIcon.png")));
        logsStage.show();

        isLogsStageOpen = true;

        Region taRegion = (Region) ta.lookup(".content");
        taRegion.setStyle("-fx-background-color: #252525; -fx-text-fill: #66CC77;");

        // tail the session log into the text area while the window is open
        Thread t = new Thread(() -> {
            // Reads the session log from its start, then keeps following it: each new line is
            // added on the FX thread, and at end of file the thread waits one second before
            // reading again.
            try (BufferedReader br = new BufferedReader(new FileReader(PathHelper.getAppFolderLocation() + "logs/client_session.log"))) {
                // The loop ends once the close handler clears isLogsStageOpen, within about one
                // second of sleep.
                while (isLogsStageOpen) {
                    try {
                        String line = br.readLine();
                        if (line != null) {
                            // Each line is appended on the FX thread, since this thread must not
                            // change the TextArea itself.
                            Platform.runLater(() -> ta.appendText(line + "\n"));
                        } else {
                            Thread.sleep(1000);
                        }
                    } catch (Exception ex) {
                        // Any failure, including an interrupted sleep, silently stops tailing; the
                        // window stays open.
                        break;
                    }
                }
            } catch (IOException e) {
                // If the log file cannot be opened, the flag is reset and the window closes on the
                // FX thread.
                isLogsStageOpen = false;
                Platform.runLater(logsStage::close);
            }
        });

        t.start();

        logsStage.setOnCloseRequest(event -> {
            isLogsStageOpen = false;
        });
    }

    public void performExternalLogin() {

    }

    /**
     * Show about layout with application version, contacts, legal information.
     */
    public void showAboutLayout() {
        // The flag blocks a second slide-in until notifyOnAboutClosed() clears it.
        if (!isAboutStageOpen) {
           showLayout(aboutView, 500);
           isAboutStageOpen = true;
        }
    }

    /**
     * Show registration layout to collect customer information
     */
    public void showRegistrationLayout() {
        // Guarded the same way; notifyOnRegistrationClosed() re-enables it.
        if (!isRegistrationStageOpen) {
           showLayout(registrationView, 500);
           isRegistrationStageOpen = true;
        }
    }

    /**
     * Shows hidden panels with animation
     * @param pane desired panel
     * @param duration animation duration
     */
    private void showLayout(Pane pane, long duration) {
        // Slides a parked panel in from the left: a 1 ms jump puts it one panel width left of its
        // place, then it moves to X = 0 over duration ms; with width 950 and duration 500 it goes
        // from -10000 to -950, then slides to 0 in 500 ms.
        TranslateTransition closeNav = new TranslateTransition(new Duration(1), pane);
        closeNav.setToX(-pane.getWidth());
        closeNav.play();

        new Thread(() -> {
            try {
                // The 10 ms pause lets the 1 ms jump finish before the slide starts; the slide
                // itself is created on the FX thread.
                Thread.sleep(10);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Platform.runLater(() -> {
                TranslateTransition openNav = new TranslateTransition(new Duration(duration), pane);
                openNav.setToX(0);
                openNav.play();
            });
        }).start();
    }

    /**
     * Hides shown panels with animation
     * @param pane desired panel
     * @param duration animation duration
     */
    public void HideLayout(Pane pane, long duration){
        // Slides the panel left by its width over duration ms, then parks it at -10000; with
        // duration 500 the slide ends at 500 ms and the jump comes at about 510 ms.
        TranslateTransition closeNav = new TranslateTransition(new Duration(duration), pane);
        closeNav.setToX(-pane.getWidth());
        closeNav.play();

        new Thread( () -> {
            try {
                // Waiting duration + 10 ms keeps the park jump from cutting the visible slide
                // short.
                Thread.sleep(duration + 10);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Platform.runLater(() -> {
                TranslateTransition deepCloseNav = new TranslateTransition(new Duration(1), pane);
                deepCloseNav.setToX(-10000);
                deepCloseNav.play();
            });
        }).start();
    }

    /**
     * Show main layout of application.
     */
    public void showMainLayout() {
        // The main view is built only when no child with id "mainPane" is found (index -1), so
        // repeated calls do not stack copies.
        if (StageUtils.getStageIndex(rootLayout, "mainPane") == -1) {
            SpringFXMLLoader loader = new SpringFXMLLoader();
            loader.setLocation(getClass().getResource("/views/MainLayout.fxml"));
            AnchorPane mainView = (AnchorPane) loader.load();
            mainView.getStylesheets().add(getClass().getResource("/css/Theme.css").toExternalForm());
            MainLayoutController controller = loader.getController();
            controller.initController(this);

            // Replaces the login view at child 0 under the same "rootPane" rule as
            // showLoginLayout().
            if (!getRootLayout().getChildren().get(0).getId().equals("rootPane")) {
                getRootLayout().getChildren().remove(0);
            }
            rootLayoutController.setLogoutButtonVisible(true);
            getRootLayout().getChildren().add(0, mainView);
        }
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public StackPane getRootLayout() {
        return rootLayout;
    }

    /**
     * Main entry point of our application.
     *
     * @param args
     */
    public static void main(String[] args) {
        //Force to use system proxies
        System.setProperty("java.net.useSystemProxies", "true");
        // Both properties are set before the log4j context is reloaded below, so the re-read
        // configuration sees yotta.home already defined.
        System.setProperty("yotta.home", PathHelper.getAppFolderLocation());

        LoggerContext ctx  = (LoggerContext) LogManager.getContext(false);
        // getContext(false) returns the current context and reconfigure() makes it read its
        // configuration again.
        ctx.reconfigure();

        // Assigned after the reconfigure, before launch(), so init() logs through the reloaded
        // configuration.
        LOG = LogManager.getLogger(Main.class);

        // Load native library
        NativeLoader.load();

        // Blocks until the application exits; JavaFX calls init() and then start() on the FX
        // thread.
        launch(args);
    }

    /**
     * FileWriter truncates the file, so it ends up holding only the current version string.
     */
    private void rewriteVersionsFile() {
        File file = new File(PathHelper.getAppVersionFileLocation());
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))){
            String ver = String.valueOf(AppConstants.CLIENT_APP_VERSION.get());
            bw.write(ver, 0, ver.length());

            LOG.info("Big Yotta client succesfully updated to version " +  AppConstants.CLIENT_APP_VERSION.get());
        } catch (IOException e) {
            // A write failure is only logged; the next launch then finds a missing or stale file
            // and repeats the wipe or rewrite.
            LOG.warn("Error creating versions file: " + e.getMessage());
        }
    }

    private void deleteH2Db() {
        try{
            // Deletes the whole folder containing the database path, not just the database file.
            File yottaDbFolder = new File(PathHelper.getDatabasePath()).getParentFile();
            if (yottaDbFolder.exists()) {
                FileSystemUtils.deleteRecursively(yottaDbFolder);
            }
        } catch (Exception e) {
            // Failures are logged and init() goes on to start the database anyway.
            LOG.warn("Error deleting Big Yotta DB: " + e.getMessage());
        }
    }

    private void generateCubeHtmlPane() {
        File cubeHtmlFile = new File(PathHelper.getCubeHTMLFileLocation());
        String cubeHtmlCode = HtmlGenerator.generateCubeRubePanelHtmlCode();

        // append=false overwrites any earlier copy.
        try (BufferedWriter bufferFileWriter = new BufferedWriter(new FileWriter(cubeHtmlFile, false))) {
            bufferFileWriter.append(cubeHtmlCode);

            LOG.info("Rubics Cube HTML file was generated.");
        } catch (IOException e) {
            LOG.error("Error generating Rubics Cube HTML file: " + e.getMessage());
        }
    }

    /**
     * Called when the about panel closes, so showAboutLayout() can slide it in again.
     */
    public void notifyOnAboutClosed() {
        isAboutStageOpen = false;
    }

    /**
     * Same reset for the registration panel.
     */
    public void notifyOnRegistrationClosed() {
        isRegistrationStageOpen = false;
    }

    /**
     * Runs on the caller's thread; from start() that is a common-pool thread, not the FX thread.
     */
    public void checkVersionForUpdate(boolean isAutomaticUpdateFlow) {
        applicationUpdateController.processIfNewVersionIsAvailable(isAutomaticUpdateFlow);
    }

    /**
     * Inner class, so it can use Main's static LOG.
     */
    class LogWindowRunnable implements Runnable {

        private Button getDetailsLog;

        public LogWindowRunnable(Button getDetailsLog) {
            this.getDetailsLog = getDetailsLog;
        }

        /**
         * Runs on a plain thread: builds the detailed log archive, opens it with the desktop
         * handler, and re-enables the button at the end; UI changes to the button and the first
         * dialog go through Platform.runLater.
         */
        @Override
        public void run() {
            // disable button
            Platform.runLater(() -> getDetailsLog.setDisable(true));

            // send message
            Platform.runLater(() -> DialogUtils.showDetailedLogsFileWouldBeAvailableShortly());

            // path of the detailed logs archive
            Path detailedZippedPath = PathHelper.getDetailedLogsPath();

            // Set only when prepareDetailedLog returns normally; otherwise no attempt is made to
            // open the archive.
            boolean isLogGenerationSuccessful = false;

            // Write into zip file
            try {
                LogsManager.prepareDetailedLog(detailedZippedPath);
                isLogGenerationSuccessful = true;
            } catch (Exception ex) {
                // On failure the dialog names the target path and opening is skipped.
                DialogUtils.showFailedCreatingDetailedLogsFile(detailedZippedPath);
            }

            if (isLogGenerationSuccessful) {
                // cross-platform go-to-file logic
                File detailedZippedFile = detailedZippedPath.toFile();
                // Opens the archive with the system's default handler.
                try {
                    Desktop.getDesktop().open(detailedZippedFile);
                } catch (Exception ex) {
                    // A failed open is tried once more; only a second failure is logged and
                    // reported with the archive path.
                    try {
                        Desktop.getDesktop().open(detailedZippedFile);
                    } catch (Exception ex1) {
                        LOG.warn("Failed to open detailed log folder", ex1);
                        DialogUtils.showFailedOpeningDetailedLogsFolder(detailedZippedPath);
                    }
                }
            }

            // enable log button
            Platform.runLater(() -> getDetailsLog.setDisable(false));
        }
    }
}
