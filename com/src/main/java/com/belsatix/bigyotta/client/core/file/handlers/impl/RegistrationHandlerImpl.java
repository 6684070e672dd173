/*
 * Handles login, registration, password reset and external-provider login by calling the cloud
 * controller DAL and turning its replies into an AuthenticationStatus or a user-facing message.
 * Password login and external login both end in loginUser, which on status 0 stores a user row and
 * passes the token, uid and session id to ApplicationSpecificParamsHandler. userIdentifier is
 * instance state shared by every caller of this component: it is set from the email or the
 * callback response and read by getUserIdentifier. For login, registration and reset, DAL
 * exceptions are logged and collapse into a null response.
 */
package com.belsatix.bigyotta.client.core.file.handlers.impl;

import com.belsatix.bigyotta.client.common.model.response.AuthenticationStatus;
import com.belsatix.bigyotta.client.core.dal.ICloudControllerDAL;
import com.belsatix.bigyotta.client.core.dal.response.RegistrationResponse;
import com.belsatix.bigyotta.client.common.model.response.UserLoginResponse;
import com.belsatix.bigyotta.client.core.dao.UserDao;
import com.belsatix.bigyotta.client.core.file.handlers.IRegistrationHandler;
import com.belsatix.bigyotta.client.core.model.ExternalProvider;
import com.belsatix.bigyotta.client.core.model.UserEntity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @see IRegistrationHandler
 */
@Component
public class RegistrationHandlerImpl implements IRegistrationHandler {

    @Autowired
    private ApplicationSpecificParamsHandler applicationSpecificParamsHandler;

    @Autowired
    private UserDao userDao;

    @Autowired
    private ICloudControllerDAL cloudControllerDAL;


    /**
     * Holds this default until a login sets it; it is shared state, so the last login attempt
     * wins.
     */
    private String userIdentifier = "Hello user";

    private Logger logger = LogManager.getLogger(getClass());


    /**
     * {@link IRegistrationHandler#login(String, String)}
     */
    @Override
    public AuthenticationStatus login(String email, String password) {
        // Set before the server call, so it keeps the email even when login fails.
        userIdentifier = email;


            UserLoginResponse userLoginResponse  = null;
            // A thrown exception leaves the response null, which loginUser reports as MAINTENANCE
            // rather than FAIL.
            try {
                userLoginResponse = cloudControllerDAL.processLogin(email, password);
            } catch (Exception e) {
                logger.error("Got exception during authentication procedure", e);
            }

            return loginUser(userLoginResponse);
    }

    /**
     * Stores the session of a successful login; a missing response or status 6 means the server is unavailable.
     */
    private AuthenticationStatus loginUser(UserLoginResponse userLoginResponse) {
        // The null check must come first, because getStatus is called on the same response.
        if(userLoginResponse == null || userLoginResponse.getStatus() == 6){
            logger.error("Authentication server is down.");
            return AuthenticationStatus.MAINTENANCE;
        }
        if(userLoginResponse.getStatus() == 0) {
            Integer uid = userLoginResponse.getUid();

            // The user row is stored before the session values are handed to
            // applicationSpecificParamsHandler.
            saveUser(userLoginResponse);

            applicationSpecificParamsHandler.saveUserAuthToken(userLoginResponse.getToken());
            applicationSpecificParamsHandler.setUid(uid);
            applicationSpecificParamsHandler.setSessionID(userLoginResponse.getSessionID());

            logger.info(userIdentifier+" success to login, uid: "+uid);
        }
        // Any status other than 0 and 6 becomes FAIL; for example, status 3 gives FAIL without
        // saving anything.
        return userLoginResponse.getStatus() == 0 ? AuthenticationStatus.SUCCESS : AuthenticationStatus.FAIL;
    }

    /**
     * {@link IRegistrationHandler#saveUser(UserLoginResponse)}
     */
    @Override
    public void saveUser(UserLoginResponse response) {
        // Only uid, token and session id are filled, and each successful login inserts a new row.
        UserEntity userEntity = new UserEntity();

        userEntity.setUr_uid(response.getUid());
        userEntity.setUr_token(response.getToken());
        userEntity.setUr_session_id(response.getSessionID());

        userDao.insert(userEntity);
    }

    /**
     * {@link IRegistrationHandler#getUserIdentifier()}
     */
    @Override
    public String getUserIdentifier() {
        return userIdentifier;
    }

    /**
     * {@link IRegistrationHandler#register(String)}
     */
    @Override
    public String register(String email) {
        RegistrationResponse registrationResponse = null;
        try {
            registrationResponse = cloudControllerDAL.registerUser(email);
        } catch (Exception e) {
            logger.error("Got exception during authentication procedure", e);
        }

        String responseMessage;
        // A null response here means the DAL call threw or returned nothing.
        if (registrationResponse == null) {
            responseMessage = "Internal error";
        }
        else if(registrationResponse.getStatus() == 0)  {
            responseMessage = "We just emailed you to confirm your email address - please click on the link provided in that email and then you'll have full access to Acmegen.";
            logger.info("Succeeded performing registration for email "+email);
        } else  {
            // On a non-zero status, the server's own error text is returned to the caller
            // unchanged.
            responseMessage = registrationResponse.getErrorMessage();
            logger.info(responseMessage);
        }

        return responseMessage;
    }

    /**
     * {@link IRegistrationHandler#resetPassword(String)}
     */
    @Override
    public String resetPassword(String email) {
        RegistrationResponse registrationResponse = null;
        try {
            // Follows the same null, 0 and otherwise branches as register, with its own success
            // text.
            registrationResponse = cloudControllerDAL.resetPassword(email);
        } catch (Exception e) {
            logger.error("Got exception during authentication procedure", e);
        }

        String responseMessage;
        if (registrationResponse == null) {
            responseMessage = "Internal error";
        }
        else if(registrationResponse.getStatus() == 0)  {
            responseMessage = "Further instructions have been sent to your e-mail address";
            logger.info("Succeeded resetting password for email "+email);
        } else  {
            responseMessage = registrationResponse.getErrorMessage();
            logger.info(responseMessage);
        }

        return responseMessage;
    }

    /**
     * {@link IRegistrationHandler#getExternalLoginUrl(ExternalProvider)}
     */
    @Override
    public String getExternalLoginUrl(ExternalProvider provider) {
        // There is no try/catch here, so DAL exceptions reach the caller.
        return cloudControllerDAL.initExternalLogin(provider);
    }

    /**
     * {@link IRegistrationHandler#performExternalAuthentication(String)}
     */
    @Override
    public AuthenticationStatus performExternalAuthentication(String URLCallback) {
        UserLoginResponse userLoginResponse = getUserLoginResponse(URLCallback);
        // The email is taken before loginUser checks the status, so it is updated even for a
        // failed login.
        userIdentifier = userLoginResponse.getEmail();
        return loginUser(userLoginResponse);
    }

    /**
     * {@link ICloudControllerDAL#performExternalLoginCallBack(String)}
     */
    private UserLoginResponse getUserLoginResponse(String  uri) {
        return cloudControllerDAL.performExternalLoginCallBack(uri);
    }
}
