/*
 * Drives the login screen. It offers email and password login, and provider login, and switches
 * between the two groups by fading one in and sliding the other far off screen. Both login paths
 * check connectivity first, run the request in the background with the pane locked, and pass the
 * result to handleAuthenticationStatus. On success that method opens the main layout and schedules
 * log handling. initController must run after FXML injection: it hides the provider group,
 * matching isExternalLogin's starting value, and binds the Enter key.
 */
package com.belsatix.bigyotta.desktop.controller;

import com.belsatix.bigyotta.client.common.model.response.AuthenticationStatus;
import com.belsatix.bigyotta.client.core.beans.ConnectivityCheckBean;
import com.belsatix.bigyotta.client.core.file.handlers.IRegistrationHandler;
import com.belsatix.bigyotta.client.core.log.LogsManager;
import com.belsatix.bigyotta.client.core.model.ExternalProvider;
import com.belsatix.bigyotta.client.core.utils.OsHelper;
import com.belsatix.bigyotta.client.core.utils.SystemUtils;
import com.belsatix.bigyotta.desktop.Main;
import com.belsatix.bigyotta.desktop.utils.DialogUtils;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LoginLayoutController {

	public static final String MAIN_ROOT_ID = "loginPane";

	@FXML
	public Hyperlink changeLink;
	@FXML
	public Button loginGoogle;
	@FXML
	public Button loginFacebook;
	@FXML
	public Button loginGitHub;
	@FXML
	public AnchorPane emailPasswordLoginGroup;
	@FXML
	public AnchorPane externalLoginGroup;
	@FXML
	private StackPane loginPane;
	@FXML
	private TextField emailField;
	@FXML
	private PasswordField passwordField;
	@FXML
	private Button loginButton;

	/**
	 * True while the provider group is the visible one.
	 */
	private boolean isExternalLogin = false;
	/**
	 * True from the moment a swap animation starts until its hide sequence finishes; swapLayout
	 * plays nothing while it is set.
	 */
	private boolean transitionLocked = false;

	@Autowired
	private IRegistrationHandler registrationHandler;
	@Autowired
	private ConnectivityCheckBean connectivityCheckBean;
	@Autowired
	private LogsManager logsManager;

	private Main mainApp;

	/**
	 * Enter starts a login and the event is consumed, so it goes no further.
	 */
	private void assignLoginEnterEvent(Node node) {
		node.setOnKeyPressed((e) -> {
			if (e.getCode() == KeyCode.ENTER) {
				login();
				e.consume();
			}
		});
	}

	@FXML
	private void login() {
		// Both fields must be non-empty. An empty field is tinted red, and the input-changed
		// handlers clear the tint once the user types.
		if (!emailField.getText().equals("") && !passwordField.getText().equals("")) {
			if (!connectivityCheckBean.isInternetAlive()) {
				DialogUtils.showAppUnderMaintenanceDialog(false);
				return;
			}

			// The pane stays dimmed until clearLoginView restores full opacity.
			loginPane.setOpacity(0.5);

			// The password is cleared and refocused on the JavaFX thread whatever the outcome, so
			// a failed attempt leaves the email in place for a retry.
			DialogUtils.runInBackgroundWithUILock(loginPane, DialogUtils.getLoggingInInfoAlert(), () -> {
				AuthenticationStatus authenticationStatus = registrationHandler.login(emailField.getText(), passwordField.getText());
				handleAuthenticationStatus(authenticationStatus);
				Platform.runLater(() -> {
					clearLoginView();
					passwordField.requestFocus();
				});
			});
		} else {
			if (emailField.getText().equals("")) {
				emailField.setStyle("-fx-background-color: #CC6677;");
			}
			if (passwordField.getText().equals("")) {
				passwordField.setStyle("-fx-background-color: #CC6677;");
			}
		}
	}

	/**
	 * Called from background threads. Showing the main layout is therefore queued on the JavaFX
	 * thread, while log handling is scheduled directly. Any other status does nothing.
	 */
	private void handleAuthenticationStatus(AuthenticationStatus authenticationStatus) {
		switch (authenticationStatus) {
			case FAIL:
				DialogUtils.showWrongEmailPasswordDialog();
				break;
			case MAINTENANCE:
				DialogUtils.showAppUnderMaintenanceDialog(false);
				break;
			case SUCCESS:
				Platform.runLater(() -> mainApp.showMainLayout());
				logsManager.scheduleHandling();
				break;
			default:
				break;
		}
	}

	private void clearLoginView() {
		loginPane.setOpacity(1);
		passwordField.setText("");
	}

	public void initController(Main mainApp) {
		this.mainApp = mainApp;
		// Moves the provider group to x -10000 within 1 ms, so only the email and password group
		// shows at start.
		TranslateTransition deepCloseNav = new TranslateTransition(Duration.millis(1), externalLoginGroup);
		deepCloseNav.setToX(-(10000));
		deepCloseNav.play();
		assignLoginEnterEvent(loginButton);
		assignLoginEnterEvent(passwordField);
	}

	@FXML
	private void handleSignUpLinkClick() {
		mainApp.showRegistrationLayout();
	}

	@FXML
	private void emailInputChanged() {
		emailField.setStyle("");
	}

	@FXML
	private void passwordInputChanged() {
		passwordField.setStyle("");
	}

	@FXML
	public void loginGitHub(ActionEvent actionEvent) {
		externalLogin(ExternalProvider.GITHUB);
	}

	@FXML
	public void loginFacebook(ActionEvent actionEvent) {
		externalLogin(ExternalProvider.FACEBOOK);
	}

	@FXML
	public void loginGoogle(ActionEvent actionEvent) {
		externalLogin(ExternalProvider.GOOGLE);
	}

	public void externalLogin(ExternalProvider provider) {
		if (!connectivityCheckBean.isInternetAlive()) {
			DialogUtils.showAppUnderMaintenanceDialog(false);
			return;
		}
		// Windows and Linux fetch the provider's URL in the background, then open an in-app web
		// view. Its callback authenticates with the returned login data, and the view is cleared
		// as soon as the web view opens. macOS instead runs a bundled browser helper and uses its
		// output as the login data.
		switch (OsHelper.getOs()) {
			case WINDOWS:
			case LINUX:
				loginPane.setOpacity(0.5);
				DialogUtils.runInBackgroundWithUILock(loginPane, DialogUtils.getLoggingInInfoAlert(), () -> {
					String Url = registrationHandler.getExternalLoginUrl(provider);
					Platform.runLater(() -> {
						DialogUtils.showLoginWebView(Url, (loginData) -> {
							AuthenticationStatus authenticationStatus = registrationHandler.performExternalAuthentication(loginData);
							handleAuthenticationStatus(authenticationStatus);
						});
						clearLoginView();
					});
				});
				break;
			case MACOS:
				DialogUtils.runInBackgroundWithUILock(loginPane, DialogUtils.getLoggingInInfoAlert(), () -> {
					String[] params = new String[] { registrationHandler.getExternalLoginUrl(provider) };
					String out = SystemUtils.exec(SystemUtils.getBundledResource("ByBrowser.app/Contents/MacOS/ByBrowser"), params);
					// Output of seven characters or fewer counts as no result, and nothing further
					// happens.
					if (out.length() > 7) {
						Platform.runLater(() -> {
							AuthenticationStatus authenticationStatus = registrationHandler.performExternalAuthentication(out.toString());
							handleAuthenticationStatus(authenticationStatus);
							clearLoginView();
						});
					}
				});
				break;
			default:
				break;
		}
	}

	@FXML
	public void handleLoginOption(ActionEvent actionEvent) {
		// Flips which group is visible; the link text then names the option not shown.
		if (isExternalLogin) {
			isExternalLogin = false;
			swapLayout(emailPasswordLoginGroup, externalLoginGroup, "Login using Google, Facebook or Github");
		} else {
			isExternalLogin = true;
			swapLayout(externalLoginGroup, emailPasswordLoginGroup, "Login using email address and password");
		}
	}

	/**
	 * The shown node moves to x 0 in 1 ms and then fades in over 10 ms. The hidden node fades out
	 * over 10 ms and then moves to x -10000. Both sequences play in parallel.
	 */
	private void swapLayout(Node show, Node hide, String changeLinkText) {
		long duration = 10;
		TranslateTransition closeNav = new TranslateTransition(Duration.millis(1), show);
		closeNav.setToX(0);
		FadeTransition fadeIn = new FadeTransition(Duration.millis(duration), show);
		fadeIn.setFromValue(0);
		fadeIn.setToValue(1);
		SequentialTransition sequentialTransitionShow = new SequentialTransition();
		sequentialTransitionShow.getChildren().addAll(closeNav, fadeIn);

		FadeTransition fadeOut = new FadeTransition(Duration.millis(duration), hide);
		fadeOut.setFromValue(1);
		fadeOut.setToValue(0);
		TranslateTransition deepCloseNav = new TranslateTransition(Duration.millis(1), hide);
		deepCloseNav.setToX(-(10000));
		SequentialTransition sequentialTransitionHide = new SequentialTransition();
		sequentialTransitionHide.getChildren().addAll(fadeOut, deepCloseNav);

		ParallelTransition parallelTransition = new ParallelTransition(sequentialTransitionHide, sequentialTransitionShow);
		// The lock is released and the link text changed only when the hide sequence ends.
		sequentialTransitionHide.onFinishedProperty().setValue(event -> {
			transitionLocked = false;
			changeLink.setText(changeLinkText);
		});
		if (!transitionLocked) {
			transitionLocked = true;
			parallelTransition.play();
		}
	}

}
