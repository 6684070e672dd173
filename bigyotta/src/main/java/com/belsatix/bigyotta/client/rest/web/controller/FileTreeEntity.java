package com.belsatix.bigyotta.client.rest.web.controller;

import com.belsatix.bigyotta.client.common.model.response.DirectoryTreeResponse;

/**
 * A node of the file tree shown by the web client, in the form a jsTree node takes:
 * the node id is the full path (sent back as "id" to /fileTree when the node is opened),
 * the text is the file name, and only directories have children to load.
 */
public class FileTreeEntity {

    private String id;
    private String text;
    private boolean children;

    public static FileTreeEntity getFileTreeEntity(DirectoryTreeResponse directoryTreeResponse) {
        FileTreeEntity fileTreeEntity = new FileTreeEntity();
        fileTreeEntity.id = directoryTreeResponse.getFilePath();
        fileTreeEntity.text = directoryTreeResponse.getBaseName();
        fileTreeEntity.children = directoryTreeResponse.isDirectory();
        return fileTreeEntity;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /**
     * Jackson serializes this getter as the "children" property that jsTree reads, so renaming it
     * changes the JSON key.
     */
    public boolean isChildren() {
        return children;
    }
}
