/*
 * Covers account access. Login with username and password, and login through an external provider
 * URL and token, both return an authentication status. It also saves the logged-in profile, and
 * offers registration and password reset by email, each returning a string.
 */
package com.belsatix.bigyotta.client.core.file.handlers;

import com.belsatix.bigyotta.client.common.model.response.AuthenticationStatus;
import com.belsatix.bigyotta.client.common.model.response.UserLoginResponse;
import com.belsatix.bigyotta.client.core.model.ExternalProvider;

/**
 * Manipulates with user's login, registration & password reset
 */
public interface IRegistrationHandler {

    AuthenticationStatus login(String username, String password);

    void saveUser(UserLoginResponse userProfile);

    String getUserIdentifier();

    String register(String email);

    String resetPassword(String email);

    String getExternalLoginUrl(ExternalProvider provider);

    AuthenticationStatus performExternalAuthentication(String token);

}
