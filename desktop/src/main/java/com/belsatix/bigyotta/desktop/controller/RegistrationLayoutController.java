/*
 * Handles the registration screen's two actions, registering a user and resetting a password,
 * through one shared flow. An empty email field is rejected by tinting it. When connectivity is
 * down, a maintenance dialog is shown instead. Otherwise the handler call runs off the UI thread
 * behind a processing alert, its result goes to a message dialog, and the field's style is reset
 * afterwards. initController must run before goBack, because mainApp is only set there.
 */
package com.belsatix.bigyotta.desktop.controller;

import com.belsatix.bigyotta.client.core.beans.ConnectivityCheckBean;
import com.belsatix.bigyotta.client.core.file.handlers.IRegistrationHandler;
import com.belsatix.bigyotta.desktop.Main;
import com.belsatix.bigyotta.desktop.utils.DialogUtils;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * RegistrationLayoutController JavaFX Controller responsible for managing registration and reset password
 * related actions
 */


@Component
public class RegistrationLayoutController {

    private Main mainApp; // Reference to main application
    @Autowired
    private IRegistrationHandler registrationHandler;
    @Autowired
    private ConnectivityCheckBean connectivityCheckBean;

    @FXML
    private StackPane registrationPane;
    @FXML
    private TextField emailField;


    @FXML
    public void goBack(ActionEvent actionEvent) {
        mainApp.HideLayout(registrationPane, 500L);
        mainApp.notifyOnRegistrationClosed();
    }

    @FXML
    public void resetPassword(ActionEvent actionEvent){
        // Only an exactly empty string is rejected; whitespace-only input is passed on to the
        // handler.
        if(emailField.getText().equals("")){
            emailField.setStyle("-fx-background-color: #CC6677;");
            return;
        }

        if(!connectivityCheckBean.isInternetAlive()){
            DialogUtils.showAppUnderMaintenanceDialog(false);
            return;
        }
        DialogUtils.runInBackgroundWithUILock(registrationPane, DialogUtils.getRequestProcessingInfoAlert(), ()->{
            // This runs on the background thread so the handler's network call does not block the
            // UI; the style reset is posted back with runLater because JavaFX nodes must be
            // changed on the application thread.
            DialogUtils.showRegistrationMessageDialog(registrationHandler.resetPassword(emailField.getText()));
            Platform.runLater(() -> clearRegisterationView());
        });
    }

    @FXML
    public void registerUser(ActionEvent actionEvent) {
        if(emailField.getText().equals("")){
            emailField.setStyle("-fx-background-color: #CC6677;");
            return;
        }

        if(!connectivityCheckBean.isInternetAlive()){
            DialogUtils.showAppUnderMaintenanceDialog(false);
            return;
        }
        // registering user is an online operation and needs to be run in the background thread
        // to not block the UI
        DialogUtils.runInBackgroundWithUILock(registrationPane, DialogUtils.getRequestProcessingInfoAlert(), ()->{
            DialogUtils.showRegistrationMessageDialog(registrationHandler.register(emailField.getText()));
            Platform.runLater(() -> clearRegisterationView());
        });
    }

    private void clearRegisterationView() {
        emailField.setStyle("");
    }

    /**
     * Removes the error tint set by the empty-field check as soon as the input changes.
     */
    @FXML
    private void emailInputChanged(){
        emailField.setStyle("");
    }

    public void initController(Main main){
        this.mainApp=main;
    }
}
