/*
 * Web front end for the uploader: it serves the login and main pages and exposes JSON actions for
 * uploads. The login state lives in two browser cookies, x-session-id and x-userName, which are
 * set only by a successful POST to login. On later requests the session id is read back from the
 * cookie and sent to the service, or an empty string is sent if the cookie is missing. The main
 * page sends the user back to login on any service failure. The per-file actions pass only the
 * file id and no session id.
 */
package com.belsatix.bigyotta.client.rest.web.controller;

import com.belsatix.bigyotta.client.common.BigYottaUploaderService;
import com.belsatix.bigyotta.client.common.model.request.AuthorizeRequest;
import com.belsatix.bigyotta.client.common.model.request.CreateUploadRequest;
import com.belsatix.bigyotta.client.common.model.request.SingleFileRequest;
import com.belsatix.bigyotta.client.common.model.response.AuthenticationStatus;
import com.belsatix.bigyotta.client.common.model.response.UploadTableResponse;
import com.belsatix.bigyotta.client.common.model.response.UserLoginResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.util.WebUtils;

@Controller
public class WebController {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private BigYottaUploaderService bigYottaUploaderService;

    /**
     * Plain-text liveness check that makes no service call.
     */
    @RequestMapping(value = "/health", method = RequestMethod.GET, produces = MediaType.TEXT_PLAIN_VALUE)
    @ResponseBody
    public String healthCheck() {
        return "ok";
    }

    /**
     * The empty AuthorizeRequest model attribute gives the login template a form object to bind
     * to.
     */
    @GetMapping("login")
    public String loginForm(@ModelAttribute AuthorizeRequest authorizeRequest) {
        return "login";
    }

    /**
     * Empty mapping, so this serves the application root, which is also where a successful login
     * redirects.
     */
    @GetMapping("")
    public ModelAndView mainForm(HttpServletRequest request) {
        ModelAndView modelAndView = new ModelAndView("main");
        try {
            // A missing session cookie becomes an empty string, which is passed on to the service
            // unchanged.
            List<UploadTableResponse> uploadList = bigYottaUploaderService.uploadsList(getSessionId(request));
            modelAndView.addObject("uploadList", uploadList);
            modelAndView.addObject("userName", getUserName(request));
        } catch (Exception e) {
            // Any exception redirects to login with an authError message. The exact message
            // "Unauthorized exception." is replaced with a re-login hint, and any other message is
            // shown as it is.
            return new ModelAndView("redirect:/login", "authError", "Unauthorized exception.".equals(e.getMessage()) ? "session not found please login again" : e.getMessage());
        }
        return modelAndView;
    }

    private String getUserName(HttpServletRequest request) {
        // Falls back to an empty name when the cookie is absent, so the page always receives a
        // string.
        return Optional.ofNullable(WebUtils.getCookie(request, "x-userName")).map(cookie -> cookie.getValue()).orElse("");
    }

    private String getSessionId(HttpServletRequest request) {
        return Optional.ofNullable(WebUtils.getCookie(request, "x-session-id")).map(cookie -> cookie.getValue()).orElse("");
    }

    /**
     * Three outcomes, checked in order: form validation errors re-render login with those errors;
     * a service exception re-renders login with its message; otherwise the returned status code
     * decides between setting cookies and redirecting, or showing the status description.
     */
    @RequestMapping(value = "login", method = RequestMethod.POST)
    public ModelAndView authenticate(@Valid AuthorizeRequest request, BindingResult result,
                                     RedirectAttributes redirect, HttpServletResponse response) {
        if (result.hasErrors()) {
            return new ModelAndView("login", "formErrors", result.getAllErrors());
        }
        UserLoginResponse authenticationResponse = null;
        try {
            authenticationResponse = bigYottaUploaderService.authenticate(request);
        } catch (Exception e) {
            return new ModelAndView("login", "authError", e.getMessage());
        }
        // Success is decided by comparing the returned status with the SUCCESS code; any other
        // code is mapped back to its enum to get a readable description.
        if (authenticationResponse.getStatus().equals(AuthenticationStatus.SUCCESS.getCode())) {
            // No max age is set on either cookie, so both last only for the browser session. The
            // user name cookie holds the submitted email.
            response.addCookie(new Cookie("x-session-id", authenticationResponse.getSessionID()));
            response.addCookie(new Cookie("x-userName", request.getEmail()));
            return new ModelAndView("redirect:/");
        } else {
            return new ModelAndView("login", "authError", AuthenticationStatus.getStatus(authenticationResponse.getStatus()).getDescription());
        }
    }

    @RequestMapping(value = "/createLocalUpload", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public List<String> createLocalUpload(@RequestParam String filePath, HttpServletRequest request) {
        CreateUploadRequest createUploadRequest = new CreateUploadRequest();
        createUploadRequest.setFiles(Arrays.asList(filePath));
        return bigYottaUploaderService.createLocalUpload(createUploadRequest, getSessionId(request));
    }

    @RequestMapping(value = "/createRemoteUpload", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public List<String> createRemoteUpload(@RequestParam String filePath, HttpServletRequest request) {
        CreateUploadRequest createUploadRequest = new CreateUploadRequest();
        createUploadRequest.setFiles(Arrays.asList(filePath));
        return bigYottaUploaderService.createRemoteUpload(createUploadRequest, getSessionId(request));
    }

    @RequestMapping(value = "/upload/invalidate", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public void invalidateLocalUpload(@RequestParam Long fileId) {
        SingleFileRequest singleFileRequest = new SingleFileRequest();
        singleFileRequest.setFileId(fileId);
        bigYottaUploaderService.invalidateUpload(singleFileRequest);

    }

    @RequestMapping(value = "/upload/pause", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public void pause(@RequestParam Long fileId) {
        SingleFileRequest singleFileRequest = new SingleFileRequest();
        singleFileRequest.setFileId(fileId);
        bigYottaUploaderService.pauseUpload(singleFileRequest);
    }

    @RequestMapping(value = "/upload/resume", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public void resume(@RequestParam Long fileId) {
        SingleFileRequest singleFileRequest = new SingleFileRequest();
        singleFileRequest.setFileId(fileId);
        bigYottaUploaderService.resumeUpload(singleFileRequest);
    }

    @RequestMapping(value = "/upload/reload", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public void reupload(@RequestParam Long fileId) {
        SingleFileRequest singleFileRequest = new SingleFileRequest();
        singleFileRequest.setFileId(fileId);
        bigYottaUploaderService.reloadFileUpload(singleFileRequest);
    }

    @RequestMapping(value = "/grid/refresh", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public List<UploadTableResponse> gridRefresh(HttpServletRequest request) {
        return bigYottaUploaderService.uploadsList(getSessionId(request));
    }

}
