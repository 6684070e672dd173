/*
 * JSON endpoint for a file-tree widget. The node id sent by the client is used directly as the
 * directory to list, and each entry the service returns is turned into a FileTreeEntity. No
 * session id is involved, so the listing does not depend on a login cookie.
 */
package com.belsatix.bigyotta.client.rest.web.controller;

import com.belsatix.bigyotta.client.common.BigYottaUploaderService;
import com.belsatix.bigyotta.client.common.model.request.DirectoryRequest;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class FileSystemController {

    @Autowired
    BigYottaUploaderService bigYottaUploaderService;

    @RequestMapping(value = "/fileTree", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public List<FileTreeEntity> getTree(@RequestParam(value = "id", required = false, defaultValue = "/") String id) {
        DirectoryRequest directoryRequest = new DirectoryRequest();
        directoryRequest.setBaseDir(id);
        // The stream keeps the service's order, so the tree shows entries in the same order the
        // service returns them.
        return bigYottaUploaderService.directoryList(directoryRequest).stream().
                map(file -> FileTreeEntity.getFileTreeEntity(file))
                .collect(Collectors.toList());

    }
}
