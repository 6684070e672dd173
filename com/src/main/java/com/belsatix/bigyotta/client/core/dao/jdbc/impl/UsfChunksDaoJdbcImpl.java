/*
 * Keeps per-chunk upload progress in a usf_chunks table, where each row is identified by the
 * triple (uc_id, uc_bc_id, uc_uf_id) and carries a status code, a size and a running count of
 * bytes transferred. Rows are written by insert, which fails on an existing key, or by merge,
 * which replaces it. updateStatus and updateProgress then change rows in place, and rows are
 * removed per file or per file and uc_bc_id. Reads return one row or null for the full key, or
 * lists for partial keys and statuses, all through the shared row mapper. Spring calls
 * initializeDb after injection, using the table name, script and columns given by the protected
 * overrides.
 */
package com.belsatix.bigyotta.client.core.dao.jdbc.impl;

import com.google.common.collect.ImmutableList;
import com.belsatix.bigyotta.client.core.dao.UsfChunksDao;
import com.belsatix.bigyotta.client.core.model.UsfChunkEntity;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component
@Qualifier("JDBC")
@Primary
public class UsfChunksDaoJdbcImpl extends ADbInitializer implements UsfChunksDao, InitializingBean {

    private final String TABLE_NAME = "usf_chunks";

    /**
     * The composite key lets the same uc_id repeat under different uc_bc_id or file ids, so every
     * single-row statement below binds all three parts.
     */
    private final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (uc_id int not null, " +
            "uc_bc_id int not null, " +
            "uc_uf_id bigint not null, " +
            "uc_uf_status int not null, " +
            "uc_uf_size bigint not null, " +
            "uc_uf_bytes_transferred bigint not null, " +
            "primary key (uc_id, uc_bc_id, uc_uf_id))";

    private final List<String> columnList = ImmutableList.of(
            "uc_id int not null",
            "uc_bc_id int not null",
            "uc_uf_id bigint not null",
            "uc_uf_status int not null",
            "uc_uf_size bigint not null",
            "uc_uf_bytes_transferred bigint default 0");
    private final String INSERT_INTO_TABLE = "INSERT INTO " + TABLE_NAME
            + " (uc_id, uc_bc_id, uc_uf_id, uc_uf_status, uc_uf_size, uc_uf_bytes_transferred) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * No column list is given, so the six values bind by table column order, which must stay the
     * same as in CREATE_TABLE and in the setters in merge. The KEY clause makes the statement
     * update the row whose key matches, or insert one if none does.
     */
    private final String MERGE_INTO_TABLE = "MERGE INTO " + TABLE_NAME
            + " KEY(uc_id, uc_bc_id, uc_uf_id) VALUES (?, ?, ?, ?, ?, ?);";

    private final String UPDATE_STATUS = "UPDATE " + TABLE_NAME
            + " SET uc_uf_status = ? WHERE uc_id = ? AND uc_bc_id = ? AND uc_uf_id = ?";

    /**
     * Adds the bound delta to the stored count inside the database, so the caller need not read
     * the current value first. For example, 1000 stored plus a delta of 512 gives 1512, and a
     * negative delta lowers it.
     */
    private final String UPDATE_BYTES = "UPDATE " + TABLE_NAME
            + " SET uc_uf_bytes_transferred=uc_uf_bytes_transferred + (?) WHERE uc_id = ? AND uc_bc_id = ? AND uc_uf_id = ?";

    private final String DELETE_BY_FILE_ID = "DELETE FROM " + TABLE_NAME
            + " WHERE uc_uf_id = ?";

    private final String DELETE_BY_BDU_FILE_ID = "DELETE FROM " + TABLE_NAME
            + " WHERE uc_bc_id = ? AND uc_uf_id = ?";

    private final String SELECT_ALL = "SELECT * FROM " + TABLE_NAME;

    private final String SELECT_ALL_BY_STATUS = SELECT_ALL + " WHERE uc_uf_status = ?";

    private final String SELECT_BY_USF_BDU_CHUNK_ID_AND_FILE_ID = SELECT_ALL
            + " WHERE uc_id = ? AND uc_bc_id = ? AND uc_uf_id = ?";

    private final String SELECT_BY_FILE_ID = SELECT_ALL + " WHERE uc_uf_id = ?";

    private final String SELECT_BY_BDU_ID_AND_FILE_ID = SELECT_ALL + " WHERE uc_bc_id = ? AND uc_uf_id = ?";

    /**
     * Unlike insert, an existing row with the same three key values is overwritten in all six
     * fields, including bytes transferred, instead of failing.
     */
    @Override
    public UsfChunkEntity merge(final UsfChunkEntity usfChunkEntity) {
        getJdbcTemplate().update(MERGE_INTO_TABLE, (PreparedStatementSetter) ps -> {
            ps.setInt(1, usfChunkEntity.getUc_id());
            ps.setInt(2, usfChunkEntity.getUc_bc_id());
            ps.setLong(3, usfChunkEntity.getUc_uf_id());
            ps.setInt(4, usfChunkEntity.getUc_uf_status());
            ps.setLong(5, usfChunkEntity.getUc_uf_size());
            ps.setLong(6, usfChunkEntity.getUc_uf_bytes_transferred());
        });
        return usfChunkEntity;
    }

    /**
     * A row with an existing key makes this fail with Spring's translated duplicate key exception,
     * which is not caught here; merge is the overwriting alternative.
     */
    @Override
    public UsfChunkEntity insert(final UsfChunkEntity usfChunkEntity) {
        getJdbcTemplate().update(INSERT_INTO_TABLE, (PreparedStatementSetter) ps -> {
            ps.setInt(1, usfChunkEntity.getUc_id());
            ps.setInt(2, usfChunkEntity.getUc_bc_id());
            ps.setLong(3, usfChunkEntity.getUc_uf_id());
            ps.setInt(4, usfChunkEntity.getUc_uf_status());
            ps.setLong(5, usfChunkEntity.getUc_uf_size());
            ps.setLong(6, usfChunkEntity.getUc_uf_bytes_transferred());
        });
        return usfChunkEntity;
    }

    /**
     * Only the three key fields of the argument are read. Status, size and progress are ignored
     * and come back from the stored row, or null if there is none.
     */
    @Override
    public UsfChunkEntity find(final UsfChunkEntity usfChunkEntity) {
        return find(usfChunkEntity.getUc_id(), usfChunkEntity.getUc_bc_id(), usfChunkEntity.getUc_uf_id());
    }

    /**
     * Writes only the status column, so size and transferred bytes keep their stored values; a
     * missing row changes nothing.
     */
    @Override
    public UsfChunkEntity updateStatus(final UsfChunkEntity usfChunkEntity) {
        getJdbcTemplate().update(UPDATE_STATUS, (PreparedStatementSetter) ps -> {
            ps.setInt(1, usfChunkEntity.getUc_uf_status());
            ps.setInt(2, usfChunkEntity.getUc_id());
            ps.setInt(3, usfChunkEntity.getUc_bc_id());
            ps.setLong(4, usfChunkEntity.getUc_uf_id());
        });
        return usfChunkEntity;
    }

    /**
     * Argument order differs from the SQL: bytesDifferent binds first to the SET expression, then
     * the three key parts for the WHERE clause.
     */
    @Override
    public void updateProgress(final int usfId, final int bduId, final long fileId, final int bytesDifferent) {
        getJdbcTemplate().update(UPDATE_BYTES, new Object[]{bytesDifferent, usfId, bduId, fileId});
    }

    /**
     * Removes every chunk row of the file, across all uc_bc_id values; the overload below narrows
     * this to one uc_bc_id.
     */
    @Override
    public void delete(final long fileIdentifier) {
        getJdbcTemplate().update(DELETE_BY_FILE_ID, new Object[]{fileIdentifier});
    }

    @Override
    public void delete(final int bduChunkId, final long fileIdentifier) {
        getJdbcTemplate().update(DELETE_BY_BDU_FILE_ID, new Object[]{bduChunkId, fileIdentifier});
    }

    /**
     * The full primary key matches at most one row, so queryForObject only has the empty case to
     * handle, which becomes null.
     */
    @Override
    public UsfChunkEntity find(final int usfChunkId, final int bduChunkId, final long fileId) {
        try {
            return getJdbcTemplate().queryForObject(SELECT_BY_USF_BDU_CHUNK_ID_AND_FILE_ID,
                    new Object[]{usfChunkId, bduChunkId, fileId}, new UsfChunkDaoRowMapper());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Returns an empty list rather than null when no rows match, as do the other list queries.
     */
    @Override
    public List<UsfChunkEntity> findByBduIdAndFileId(final int bduId, final long fileIdentifier) {
        return getJdbcTemplate().query(SELECT_BY_BDU_ID_AND_FILE_ID, new Object[]{bduId, fileIdentifier}, new UsfChunkDaoRowMapper());
    }

    @Override
    public List<UsfChunkEntity> findByFileId(final long fileIdentifier) {
        return getJdbcTemplate().query(SELECT_BY_FILE_ID, new Object[]{fileIdentifier}, new UsfChunkDaoRowMapper());
    }

    @Override
    public List<UsfChunkEntity> findAll() {
        return getJdbcTemplate().query(SELECT_ALL, new UsfChunkDaoRowMapper());
    }

    /**
     * Statuses are stored as enum ordinals, so reordering or inserting FileUploadStatus constants
     * changes which stored rows a status matches. A null status fails when the setter reads its
     * ordinal.
     */
    @Override
    public List<UsfChunkEntity> findAll(FileUploadStatus status) {
        return getJdbcTemplate().query(SELECT_ALL_BY_STATUS, ps -> ps.setInt(1, status.ordinal()), new UsfChunkDaoRowMapper());
    }

    /**
     * Reads columns by name, so it works with SELECT * whatever the column order.
     */
    private class UsfChunkDaoRowMapper implements RowMapper<UsfChunkEntity> {
        @Override
        public UsfChunkEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
            UsfChunkEntity usfChunkEntity = new UsfChunkEntity();
            usfChunkEntity.setUc_id(rs.getInt("uc_id"));
            usfChunkEntity.setUc_bc_id(rs.getInt("uc_bc_id"));
            usfChunkEntity.setUc_uf_id(rs.getLong("uc_uf_id"));
            usfChunkEntity.setUc_uf_status(rs.getInt("uc_uf_status"));
            usfChunkEntity.setUc_uf_size(rs.getLong("uc_uf_size"));
            usfChunkEntity.setUc_uf_bytes_transferred(rs.getLong("uc_uf_bytes_transferred"));
            return usfChunkEntity;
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
     * Runs during bean creation, so initializeDb completes before callers receive the DAO.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        initializeDb();
    }
}
