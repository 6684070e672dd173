package com.belsatix.bigyotta.engine;

import static com.belsatix.bigyotta.client.common.model.response.AuthenticationStatus.FAIL;
import static com.belsatix.bigyotta.client.common.model.response.AuthenticationStatus.MAINTENANCE;
import static com.belsatix.bigyotta.client.common.model.response.AuthenticationStatus.SUCCESS;
import static org.assertj.core.api.Assertions.assertThat;

import com.belsatix.bigyotta.client.core.dao.UserDao;
import com.belsatix.bigyotta.client.core.file.handlers.IRegistrationHandler;
import com.belsatix.bigyotta.client.core.file.handlers.impl.ApplicationSpecificParamsHandler;
import com.belsatix.bigyotta.client.core.model.ExternalProvider;
import com.belsatix.bigyotta.client.core.model.UserEntity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

/** Sign-in through RegistrationHandlerImpl, as the desktop's login and registration views call it */
class AccountTest extends EngineTest {

    private final IRegistrationHandler registration = bean(IRegistrationHandler.class);
    private final ApplicationSpecificParamsHandler params = bean(ApplicationSpecificParamsHandler.class);

    @Test
    void knownAccountLogsInAndItsSessionIsKept() {
        assertThat(registration.login(EMAIL, "secret")).isEqualTo(SUCCESS);
        UserEntity user = bean(UserDao.class).findByUserId(1);
        assertThat(params.getUid()).isEqualTo(1);
        assertThat(params.getUserAuthToken()).isNotBlank().isEqualTo(user.getUr_token());
        assertThat(params.getSessionID()).isNotBlank().isEqualTo(user.getUr_session_id());
    }

    @Test
    void wrongPasswordFailsAndUnreachableControllerIsMaintenance() throws Exception {
        assertThat(registration.login(EMAIL, "wrong")).isEqualTo(FAIL);
        // Only requests to that path go to the closed port, and closing restores the selector for
        // the tests that follow.
        try (AutoCloseable controllerDown = unreachable("/by/cc/login")) {
            assertThat(registration.login(EMAIL, "secret")).isEqualTo(MAINTENANCE);
        }
    }

    @Test
    void registerAndResetPasswordAnswerWhatTheControllerSays() {
        assertThat(registration.register(EMAIL)).isEqualTo("The email address " + EMAIL + " is already registered.");
        assertThat(registration.register("new@bigyotta.test")).startsWith("We just emailed you");
        assertThat(registration.resetPassword("nobody@bigyotta.test")).isEqualTo("No account is registered with the email address nobody@bigyotta.test.");
        assertThat(registration.resetPassword(EMAIL)).isEqualTo("Further instructions have been sent to your e-mail address");
    }

    /** The sign-in page ends in a redirect to the vendor's host, whose address the desktop's login view hands to the callback */
    @Test
    void externalLoginCallbackLogsIn() throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(registration.getExternalLoginUrl(ExternalProvider.GITHUB)).openConnection();
        // Redirects are not followed so that Location can be read; getHeaderField makes the
        // connection.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        assertThat(registration.performExternalAuthentication(redirect)).isEqualTo(SUCCESS);
        assertThat(registration.getUserIdentifier()).isEqualTo(EMAIL);
        assertThat(params.getUid()).isEqualTo(1);
    }
}
