/*
 * Persistence contract for users, with lookups by user id, by a file id, or by session id.
 */
package com.belsatix.bigyotta.client.core.dao;

import com.belsatix.bigyotta.client.core.model.UserEntity;

public interface UserDao {

    UserEntity insert(UserEntity entity);

    UserEntity update(UserEntity entity);

    UserEntity findByUserId(Integer userId);

    UserEntity findByFileId(Long fileId);

    UserEntity findBySessionId(String sessionId);
}
