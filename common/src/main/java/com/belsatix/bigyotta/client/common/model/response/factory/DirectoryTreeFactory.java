/*
 * Turns a java.io.File into a DirectoryTreeResponse holding its absolute path, last name component
 * and directory flag. For a path that does not exist, isDirectory reports false.
 */
package com.belsatix.bigyotta.client.common.model.response.factory;

import com.belsatix.bigyotta.client.common.model.response.DirectoryTreeResponse;

import java.io.File;

public class DirectoryTreeFactory {

  public static DirectoryTreeResponse getDirectoryTreeEntity(File file){
    DirectoryTreeResponse directoryTreeEntity = new DirectoryTreeResponse();
    directoryTreeEntity.setFilePath(file.getAbsolutePath());
    directoryTreeEntity.setBaseName(file.getName());
    directoryTreeEntity.setDirectory(file.isDirectory());
    return directoryTreeEntity;
  }

}
