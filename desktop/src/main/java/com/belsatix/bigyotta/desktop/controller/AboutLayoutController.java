/*
 * Drives the about pane: it shows the client version, hides the update button on macOS, sizes the
 * image to the main stage and keeps it in step as the stage is resized. When the user goes back,
 * the pane slides off to the left and Main is told the pane closed. The update check runs Main's
 * check in the background while the pane is locked. initController must run after FXML injection,
 * because it writes to the injected controls and reads Main's stage.
 */
package com.belsatix.bigyotta.desktop.controller;

import com.belsatix.bigyotta.client.core.beans.ConnectivityCheckBean;
import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.model.OperatingSystem;
import com.belsatix.bigyotta.client.core.utils.OsHelper;
import com.belsatix.bigyotta.desktop.Main;
import com.belsatix.bigyotta.desktop.utils.DialogUtils;

import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AboutLayoutController {

	/**
	 * Equal to the name of the injected root pane field below.
	 */
	public static final String MAIN_ROOT_ID = "aboutPane";

	@FXML
	private AnchorPane aboutPane;
	@FXML
	private ImageView imageView;
	@FXML
	private HBox imagePane;
	@FXML
	private Label versionLabel;
	@FXML
	private Button goBackAboutButton;
	@FXML
	private Button checkForUpdatesButton;

	/**
	 * Set in initController; every handler that calls into Main needs it set first.
	 */
	private Main mainApp;

	@Autowired
	private ConnectivityCheckBean connectivityCheckBean;

	public void initController(Main mainApp) {
		// Must come before initializeImageResize, which reads the stage through mainApp.
		setMainApp(mainApp);
		versionLabel.setText("Version " + AppConstants.CLIENT_APP_VERSION.get());
		if (OsHelper.getOs().equals(OperatingSystem.MACOS)) {
			checkForUpdatesButton.setVisible(false);
		}
		// Starting size example: a 1000x700 stage gives a fit width of 500 and a fit height of
		// 600.
		initializeImageResize(imageView);
		assignImageResizeEvent(mainApp.getPrimaryStage(), imageView);
	}

	@FXML
	private void goBack() {
		TranslateTransition closeNav = new TranslateTransition(new Duration(500), aboutPane);
		// Slides the pane left by its own width over 500 ms.
		closeNav.setToX(-(aboutPane.getWidth()));
		closeNav.play();
		// After 700 ms, longer than the 500 ms slide, the pane jumps to x -10000 so it stays off
		// screen even if the window later widens. The jump goes through Platform.runLater because
		// nodes may only be changed on the JavaFX thread.
		new Thread(() -> {
			try {
				Thread.sleep(700);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Platform.runLater(() -> {
				TranslateTransition deepCloseNav = new TranslateTransition(new Duration(1), aboutPane);
				deepCloseNav.setToX(-(10000));

				deepCloseNav.play();
			});
		}).start();
		// Runs at once, without waiting for the slide or the jump.
		mainApp.notifyOnAboutClosed();
	}

	@FXML
	private void handleSequencingImageClick() {
		String linkAddress = "https://www.belsatix.com/";
		mainApp.getHostServices().showDocument(linkAddress);
	}

	@FXML
	private void showLegalInfo() {
		mainApp.showLegalInfoWindow();
	}

	@FXML
	public void checkVersionForUpdate() {
		// Main's check runs off the JavaFX thread, with the pane locked and an info alert shown
		// until it returns.
		DialogUtils.runInBackgroundWithUILock(aboutPane, DialogUtils.getRequestProcessingInfoAlert(),
				() -> mainApp.checkVersionForUpdate(false));
	}

	public Main getMainApp() {
		return mainApp;
	}

	public void setMainApp(Main mainApp) {
		this.mainApp = mainApp;
	}

	private void initializeImageResize(ImageView imageView) {
		double height = mainApp.getPrimaryStage().getHeight() - 100;
		double width = mainApp.getPrimaryStage().getWidth() / 2;
		imageView.setFitHeight(height);
		imageView.setFitWidth(width);
	}

	private void assignImageResizeEvent(Stage stage, ImageView imageView) {
		// Adds half of each stage width change to the image's laid-out width, matching the
		// half-width starting size; a stage going from 800 to 1000 wide turns a 400-wide image
		// into 500.
		stage.widthProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observebaleValue, Number oldValue, Number newValue) {
				double deltaWidth = newValue.doubleValue() - oldValue.doubleValue();
				double width = imageView.getBoundsInParent().getWidth();
				imageView.setFitWidth(width + deltaWidth / 2);
			}
		});

		// Adds the full height change, keeping the fixed 100 px margin from the starting size.
		stage.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observebaleValue, Number oldValue, Number newValue) {
				double deltaHeight = newValue.doubleValue() - oldValue.doubleValue();
				double height = imageView.getBoundsInParent().getHeight();
				imageView.setFitHeight(height + deltaHeight);
			}

		});
	}
}
