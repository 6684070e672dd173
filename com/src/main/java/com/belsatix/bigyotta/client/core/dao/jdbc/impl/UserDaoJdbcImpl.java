/*
 * Stores one row per user id in a users table holding a session id and a token, and reads it back
 * by user id, by session id or by an upload file id. Spring builds it as the primary
 * JDBC-qualified UserDao and, through InitializingBean, calls the base class's initializeDb after
 * injection; the three protected overrides give that base class the table name, create script and
 * column list. insert falls back to update when the key already exists. Every lookup maps rows
 * through the shared inner row mapper and returns null when nothing matches.
 */
package com.belsatix.bigyotta.client.core.dao.jdbc.impl;

import com.google.common.collect.ImmutableList;
import com.belsatix.bigyotta.client.core.dao.UserDao;
import com.belsatix.bigyotta.client.core.model.UserEntity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component
@Qualifier("JDBC")
@Primary
public class UserDaoJdbcImpl extends ADbInitializer implements UserDao, InitializingBean {

    private final String TABLE_NAME = "users";

    /**
     * ur_uid is the primary key, so at most one row exists per user; insert relies on this to
     * detect an existing user.
     */
    private final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (ur_uid int not null, " +
            "ur_session_id varchar(1024) not null, " +
            "ur_token varchar(1024) not null, " +
            "primary key (ur_uid))";

    private final List<String> columnList = ImmutableList.of(
            "ur_uid int not null",
            "ur_session_id varchar(1024) not null",
            "ur_token varchar(1024) not null");

    private final String INSERT_INTO_TABLE = "INSERT INTO " + TABLE_NAME
            + " (ur_uid, ur_session_id, ur_token) VALUES (?, ?, ?)";

    private final String UPDATE = "UPDATE " + TABLE_NAME
            + " SET ur_session_id = ?, ur_token = ? WHERE ur_uid = ?";

    private final String SELECT_ALL = "SELECT * FROM " + TABLE_NAME;

    private final String SELECT_BY_UPLOAD_ENTITY = SELECT_ALL + " WHERE ur_uid = ?";

    /**
     * Goes through the upload table: it selects the user whose uid is recorded as uf_uid on the
     * upload row with the given uf_id.
     */
    private final String SELECT_BY_UPLOAD = SELECT_ALL + " WHERE ur_uid in (SELECT uf_uid FROM upload WHERE uf_id = ?)";

    private final String SELECT_BY_SESSION_ID = SELECT_ALL + " WHERE ur_session_id = ?";

    /**
     * Acts as an upsert: a duplicate ur_uid, which Spring reports as DuplicateKeyException, turns
     * into an update of session id and token. For example, inserting uid 5 twice leaves one row
     * holding the second call's values. The same entity is returned either way.
     */
    @Override
    public UserEntity insert(final UserEntity userEntity) {
        try {
            getJdbcTemplate().update(INSERT_INTO_TABLE, new PreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps) throws SQLException {
                    ps.setInt(1, userEntity.getUr_uid());
                    ps.setString(2, userEntity.getUr_session_id());
                    ps.setString(3, userEntity.getUr_token());
                }
            });
        } catch (DuplicateKeyException e) {
            update(userEntity);
        }
        return userEntity;
    }

    /**
     * Parameters follow the SQL text: the two SET values first, then ur_uid for the WHERE clause.
     * If no row has that uid the statement changes nothing and the entity is still returned, since
     * the row count is not checked.
     */
    @Override
    public UserEntity update(final UserEntity userEntity) {
        getJdbcTemplate().update(UPDATE, new PreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setString(1, userEntity.getUr_session_id());
                ps.setString(2, userEntity.getUr_token());

                ps.setInt(3, userEntity.getUr_uid());
            }
        });
        return userEntity;
    }

    /**
     * queryForObject throws EmptyResultDataAccessException on zero rows, which is turned into
     * null; the primary key on ur_uid rules out the more-than-one-row case.
     */
    @Override
    public UserEntity findByUserId(Integer uf_uid) {
        try {
            return getJdbcTemplate().queryForObject(SELECT_BY_UPLOAD_ENTITY, new Object[]{uf_uid}, new UsersDaoRowMapper());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public UserEntity findByFileId(Long uf_id) {
        try {
            return getJdbcTemplate().queryForObject(SELECT_BY_UPLOAD, new Object[]{uf_id}, new UsersDaoRowMapper());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * ur_session_id has no unique constraint, so if two users share a session id queryForObject
     * throws instead of picking one; only the empty case becomes null.
     */
    @Override
    public UserEntity findBySessionId(String sessionId) {
        try {
            return getJdbcTemplate().queryForObject(SELECT_BY_SESSION_ID, new Object[]{sessionId}, new UsersDaoRowMapper());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    private class UsersDaoRowMapper implements RowMapper<UserEntity> {
        @Override
        public UserEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
            UserEntity userEntity = new UserEntity();
            userEntity.setUr_uid(rs.getInt("ur_uid"));
            userEntity.setUr_session_id(rs.getString("ur_session_id"));
            userEntity.setUr_token(rs.getString("ur_token"));
            return userEntity;
        }
    }

    @Override
    protected String getCreateDBScript() {
        return CREATE_TABLE;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected List<String> getColumnList() {
        return columnList;
    }

    /**
     * Spring calls this after injection, so initializeDb runs during bean creation, before the DAO
     * is handed to callers.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        initializeDb();
    }
}
