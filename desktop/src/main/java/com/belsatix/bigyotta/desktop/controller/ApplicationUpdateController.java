/*
 * Checks the server for a newer client and installs it. processIfNewVersionIsAvailable compares
 * the server's version with the running one. A forced update proceeds straight away; otherwise the
 * user is asked on the JavaFX thread while the calling thread waits. On macOS the download link
 * opens in the browser and the client exits. On other systems a modal progress window appears, the
 * installer is downloaded on a worker thread to a temporary file, and it is then run before the
 * client exits. label, pb and updateStage are created in a runLater that is queued before any
 * progress update. Because runLater tasks run in order, the download thread and stopUpdateProcess
 * find them already built.
 */
package com.belsatix.bigyotta.desktop.controller;

import com.belsatix.bigyotta.client.core.beans.ConnectivityCheckBean;
import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.constants.Version;
import com.belsatix.bigyotta.client.core.dal.IClientCloudControllerDAL;
import com.belsatix.bigyotta.client.common.model.response.ApplicationUpdateInfoResponse;
import com.belsatix.bigyotta.client.core.model.OperatingSystem;
import com.belsatix.bigyotta.client.core.utils.OsHelper;
import com.belsatix.bigyotta.desktop.Main;
import com.belsatix.bigyotta.desktop.utils.DialogUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.BoxBlur;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApplicationUpdateController {

	/**
	 * Value returned by InputStream.read once the stream is exhausted.
	 */
	private static final int EOF = -1;
	/**
	 * 4096-byte copy buffer; each chunk read posts one progress update.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
	/**
	 * The installer path is appended after a space; the shell expands DISPLAY and XAUTHORITY so
	 * the privilege prompt can reach the user's display.
	 */
	private static final String SUPERUSER_DPKG_INSTALL_COMMAND = "pkexec env DISPLAY=$DISPLAY XAUTHORITY=$XAUTHORITY dpkg -i";

	private static final Logger log = LogManager.getLogger(ApplicationUpdateController.class);

	private Main mainApp;
	private Label label;
	private ProgressBar pb;
	private Stage updateStage;
	@Autowired
	private IClientCloudControllerDAL cloudControllerDAL;
	@Autowired
	private ConnectivityCheckBean connectivityCheckBean;

	public void initController(Main mainApp) {
		this.mainApp = mainApp;
	}

	public void initUpdate(String downloadUrl, String version, OperatingSystem os) {
		// macOS never opens the progress window; the other systems open it and then start the
		// download.
		if (os == OperatingSystem.MACOS) {
			initMacosClientUpdate(downloadUrl);
		} else {
			Platform.runLater(() -> initUpdateInfoUI(version));
			downloadAndInstall(downloadUrl, os);
		}
	}

	/**
	 * The client exits only if the browser opened; if opening fails it keeps running and shows an
	 * error.
	 */
	private void initMacosClientUpdate(String downloadUrl) {
		DialogUtils.showRedirectToMacAppStoreForUpdateAlert();
		try {
			Desktop.getDesktop().browse(new URI(downloadUrl));
			Platform.exit();
		} catch (Exception e) {
			log.error("Error opening Mac App Store link for downloading version.");
			DialogUtils.showNoDefaultBrowserFoundError();
		}
	}

	/**
	 * Must not run on the JavaFX thread: offer.get() waits for a task queued on that thread, so it
	 * would never finish. isAutomaticUpdateFlow true suppresses every dialog that only reports no
	 * update or an error.
	 */
	public void processIfNewVersionIsAvailable(boolean isAutomaticUpdateFlow) {
		try {
			OperatingSystem os = OsHelper.getOs();
			ApplicationUpdateInfoResponse updateInfo = cloudControllerDAL.getApplicationUpdateInfo(AppConstants.CLIENT_APP_VERSION.get(), os, OsHelper.getPlatformArchitecture());
			// With no update info, a manual check still tells an online user that nothing is new,
			// and tells an offline user the service is unreachable.
			if (updateInfo == null) {
				if (!isAutomaticUpdateFlow) {
					if (connectivityCheckBean.isInternetAlive()) {
						DialogUtils.showNoNewClientVersionAvailableAlert();
					} else {
						DialogUtils.showAppUnderMaintenanceDialog(false);
					}
				}
				return;
			}
			String version = updateInfo.getVersionNumber();
			Version newVersion = new Version(version);
			// Only a strictly newer version starts an update; an equal or older one counts as no
			// update.
			if (newVersion.compareTo(AppConstants.CLIENT_APP_VERSION) > 0) {
				String downloadURL = updateInfo.getDownloadUrl();
				// Only the value 1 forces the update; any other value offers it as optional.
				if (updateInfo.getIsForceUpdate() == 1) {
					DialogUtils.showCriticalClientUpdateAvailableAlert(version);
					initUpdate(downloadURL, version, os);
				} else {
					// the check runs in a background thread; the dialog is shown on the JavaFX thread
					FutureTask<ButtonType> offer = new FutureTask<>(() -> DialogUtils.showNewClientVersionAvailableDialog(version));
					Platform.runLater(offer);
					ButtonType doUpdate = offer.get();
					// Only an explicit YES starts the update; any other result leaves the client
					// as it is.
					if (doUpdate != null && doUpdate == ButtonType.YES) {
						initUpdate(downloadURL, version, os);
					}
				}
			} else if (!isAutomaticUpdateFlow) {
				DialogUtils.showNoNewClientVersionAvailableAlert();
			}
		} catch (Exception e) {
			log.warn("Unable to get application update info.", e);
			if (!isAutomaticUpdateFlow) {
				DialogUtils.showAppUnderMaintenanceDialog(false);
			}
		}
	}

	/**
	 * Blurs the main window and opens an undecorated, application-modal stage holding the label
	 * and progress bar; stopUpdateProcess undoes both.
	 */
	private void initUpdateInfoUI(String version) {
		mainApp.getPrimaryStage().getScene().getRoot().setEffect(new BoxBlur(5, 10, 10));
		BorderPane border = new BorderPane();
		border.setBorder(new Border(new BorderStroke(Color.web("#35abdf"), BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(0.5))));
		border.setPadding(new Insets(20, 20, 20, 20));
		border.setStyle("-fx-background-color: #696969;");
		label = new Label();
		label.setTextFill(Color.web("#ffffff"));
		label.setPadding(new Insets(0, 0, 20, 0));
		label.setText("Downloading new version " + version);
		pb = new ProgressBar();
		pb.setPrefWidth(500);
		pb.setPrefHeight(20);

		border.setCenter(label);
		border.setBottom(pb);
		Scene app = new Scene(border);

		updateStage = new Stage();
		updateStage.setTitle("Updating application");
		updateStage.setScene(app);
		updateStage.initStyle(StageStyle.UNDECORATED);
		updateStage.initModality(Modality.APPLICATION_MODAL);
		updateStage.setResizable(false);
		updateStage.show();
	}

	private void downloadAndInstall(String downloadUrl, OperatingSystem os) {
		try {
			final java.net.URL theurl = new java.net.URL(downloadUrl);
			// Builds "<temp dir><separator>by_installer-<current millis>.<suffix>"; the timestamp
			// keeps repeated downloads from sharing a file name.
			String destinationFilePath = String.format("%s%s%s-%s.%s", OsHelper.getTemporaryDirectoryPath(), File.separator, "by_installer", System.currentTimeMillis(), OsHelper.getExecutableProgramSuffix());
			File file = new File(destinationFilePath);
			copyURLToFileAndRunInstall(theurl, file, os);
		} catch (IOException e) {
			log.warn("Problems downloading new client version. Url: " + downloadUrl, e);
			DialogUtils.showProblemsDownloadingNewClientVersionAlert();
			stopUpdateProcess();
		}
	}

	/**
	 * Connects and opens the stream on the calling thread so that connection errors reach
	 * downloadAndInstall. The copy then runs on a new thread, so this method returns at once.
	 */
	private void copyURLToFileAndRunInstall(java.net.URL url, File destination, OperatingSystem os) throws IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestProperty(
				"User-Agent",
				"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
		urlConnection.connect();
		// The header's length is the denominator for the progress fraction.
		int fileSize = urlConnection.getContentLength();
		InputStream source = urlConnection.getInputStream();
		Thread t = new Thread(() -> {
			try {
				FileOutputStream output = FileUtils.openOutputStream(destination);

				try {
					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
					long count = 0;
					int n;
					while (EOF != (n = source.read(buffer))) {
						output.write(buffer, 0, n);
						count += n;
						// Fraction downloaded so far, from 0 to 1; for example 4096 bytes of 8192
						// gives 0.5.
						double percentOfDownload = (double) count / fileSize;
						updateDownloadProgressInUI(percentOfDownload, destination);
					}
					// Closing explicitly makes a failed final write raise an IOException;
					// closeQuietly in the finally block only covers the early-exit paths.
					output.close();
				} finally {
					IOUtils.closeQuietly(output);
				}
			} catch (IOException e) {
				log.warn("Problems downloading new client version. Url: " + url.toString(), e);
				DialogUtils.showProblemsDownloadingNewClientVersionAlert();
				stopUpdateProcess();
				// Returning here skips the installer; the source stream is still closed by the
				// outer finally block.
				return;
			} finally {
				IOUtils.closeQuietly(source);
			}
			// Reached only after every byte has been written, still on the download thread.
			runInstallationProcess(destination, os);
		});
		t.start();
	}

	private void updateDownloadProgressInUI(double progressPersent, File destinationFile) {
		Platform.runLater(() -> pb.setProgress(progressPersent));
	}

	private void runInstallationProcess(File destinationFile, OperatingSystem os) {
		Platform.runLater(() -> {
			// -1 switches the bar to indeterminate mode, because installation gives no progress.
			pb.setProgress(-1);
			label.setText("Installing new version. Application will reopen automatically after installation.");
		});
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			// continue
		}
		try {
			Process process = Runtime.getRuntime().exec(getExecutionScript(destinationFile, os));
			// Only Linux waits for the installer's exit code; on Windows the installer is launched
			// and the client goes on to exit right away.
			if (os == OperatingSystem.LINUX && process.waitFor() != 0) {
				// kept for the user to install by hand
				throw new IOException("Installer exited with code " + process.exitValue());
			}
			try {
				Files.deleteIfExists(destinationFile.toPath());
			} catch (Exception e) {
				log.trace("Failed to delete installer {}", destinationFile, e);
			}
			// The client ends here so the installer can replace it.
			System.exit(0);
		} catch (IOException | InterruptedException e) {
			Platform.runLater(() -> {
				DialogUtils.showUnableToOpenNewVersionInstallerAlert(destinationFile.getAbsolutePath());
				log.warn("Problems opening installer. Path: " + destinationFile.getAbsolutePath(), e);
				stopUpdateProcess();
			});
		}
	}

	/**
	 * Windows runs the installer itself in silent mode. Linux goes through sh -c so the
	 * environment variables in the command get expanded. Any other system gets an empty array.
	 */
	private static String[] getExecutionScript(File destinationFile, OperatingSystem os) {
		if (os == OperatingSystem.WINDOWS) {
			return new String[] { destinationFile.getAbsolutePath(), "/silent" };
		} else if (os == OperatingSystem.LINUX) {
			return new String[] { "sh", "-c", String.format("%s %s", SUPERUSER_DPKG_INSTALL_COMMAND, destinationFile.getAbsolutePath()) };
		}
		return new String[0];
	}

	/**
	 * Queued with runLater, so it runs after the earlier queued initUpdateInfoUI has created
	 * updateStage.
	 */
	private void stopUpdateProcess() {
		Platform.runLater(() -> {
			updateStage.close();
			mainApp.getPrimaryStage().getScene().getRoot().setEffect(null);
		});
	}

}
