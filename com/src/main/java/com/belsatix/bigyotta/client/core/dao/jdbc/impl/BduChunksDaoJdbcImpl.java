/*
 * Stores per-chunk upload records in the bdu_chunks table, keyed by chunk id and file id, through
 * Spring's JdbcTemplate. Once Spring has set the bean's properties, afterPropertiesSet runs the
 * inherited schema step, which creates the table and adds any columns from columnList that are
 * missing. Writes bind entity getters to positional parameters, and every read turns rows into
 * entities with one inner row mapper. Status is stored as the integer ordinal of FileUploadStatus.
 */
package com.belsatix.bigyotta.client.core.dao.jdbc.impl;

import com.google.common.collect.ImmutableList;
import com.belsatix.bigyotta.client.core.dao.BduChunksDao;
import com.belsatix.bigyotta.client.core.model.BduChunkEntity;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

/**
 * Primary makes this the default BduChunksDao when more than one bean of that type exists.
 */
@Component
@Qualifier("JDBC")
@Primary
public class BduChunksDaoJdbcImpl extends ADbInitializer implements BduChunksDao, InitializingBean {

    private final String TABLE_NAME = "bdu_chunks";
    private final String CREATE_TABLE  = "CREATE TABLE IF NOT EXISTS bdu_chunks (bc_id int not null, bc_uf_id bigint not null, bc_uf_bytes_transferred bigint default 0 not null, bc_uf_status int not null, bc_uf_size bigint not null, bc_uf_hostname varchar(512), bc_token varchar(16) not null, bc_md5 varchar(32) default null, primary key (bc_id, bc_uf_id))";

    /**
     * Each entry is a full column definition that initializeDb appends to an ADD COLUMN IF NOT
     * EXISTS statement, so it mirrors the columns in CREATE_TABLE.
     */
    private final List<String> columnList = ImmutableList.of("bc_id int not null",
                                                            "bc_uf_id bigint not null",
                                                            "bc_uf_bytes_transferred bigint default 0 not null",
                                                            "bc_uf_status int not null",
                                                            "bc_uf_size bigint not null",
                                                            "bc_uf_hostname varchar(512)",
                                                            "bc_token varchar(16) not null",
                                                            "bc_md5 varchar(32) default null");


    private final String INSERT_INTO_TABLE = "INSERT INTO bdu_chunks (bc_id, bc_uf_id, bc_uf_bytes_transferred, bc_uf_status, bc_uf_size, bc_uf_hostname, bc_token, bc_md5) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    private final String UPDATE = "UPDATE bdu_chunks SET bc_uf_status = ?, bc_uf_hostname = ?, bc_md5=? WHERE bc_id = ? AND bc_uf_id = ?";
    /**
     * Adds the bound amount to the stored count in SQL rather than overwriting it, so a negative
     * amount lowers it.
     */
    private final String UPDATE_BYTES = "UPDATE bdu_chunks SET bc_uf_bytes_transferred=bc_uf_bytes_transferred + (?) WHERE bc_id = ? AND bc_uf_id = ?";
    private final String DELETE_BY_FILE_ID = "DELETE FROM bdu_chunks WHERE bc_uf_id = ?";
    private final String SELECT_ALL = "SELECT * FROM bdu_chunks";
    private final String SELECT_ALL_BY_STATUS = "SELECT * FROM bdu_chunks WHERE bc_uf_status = ?";
    /**
     * The SUCCESSFUL ordinal is joined into the string when the object is built, so the query
     * counts usf_chunks rows of one file and chunk whose status is anything else.
     */
    private final String SELECT_COUNT_NOT_COMPLETED_USF = "SELECT COUNT(*) FROM usf_chunks WHERE uc_uf_id = ? AND uc_bc_id = ? AND uc_uf_status != " + FileUploadStatus.SUCCESSFUL.ordinal();
    private final String SELECT_BY_BC_ID_AND_BC_UF_ID   = "SELECT * FROM bdu_chunks WHERE bc_id = ? AND bc_uf_id = ?";
    private final String SELECT_BY_BC_UF_ID   = "SELECT * FROM bdu_chunks WHERE bc_uf_id = ?";
    private final String UPDATE_STATUS = "UPDATE bdu_chunks SET bc_uf_status = ? WHERE bc_id = ? AND bc_uf_id = ?";

    /**
     * Spring calls this after injection, so the JdbcTemplate is set before the schema statements
     * run.
     */
    public void afterPropertiesSet() throws Exception {
        initializeDb();
    }


    /**
     * Binds all eight columns in INSERT_INTO_TABLE order and returns the entity it was given; an
     * existing (bc_id, bc_uf_id) pair breaks the primary key and the update fails.
     */
    @Override
    public BduChunkEntity insert(BduChunkEntity bduChunkEntity) {

        getJdbcTemplate().update(INSERT_INTO_TABLE,new PreparedStatementSetter(){
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setInt(1, bduChunkEntity.getBc_id());
                ps.setLong(2, bduChunkEntity.getBc_uf_id());
                ps.setLong(3, bduChunkEntity.getBc_uf_bytes_transferred());
                ps.setInt(4, bduChunkEntity.getBc_uf_status());
                ps.setLong(5, bduChunkEntity.getBc_uf_size());
                ps.setString(6, bduChunkEntity.getBc_uf_hostname());
                ps.setString(7, bduChunkEntity.getBc_token());
                ps.setString(8, bduChunkEntity.getBc_md5());
            }
        });

        return bduChunkEntity;
    }

    /**
     * Changes only status, hostname and md5 for the row matched by bc_id and bc_uf_id; size, token
     * and byte count keep their stored values. If no row matches, nothing changes and the entity
     * is still returned.
     */
    @Override
    public BduChunkEntity update(BduChunkEntity bduChunkEntity) {

        getJdbcTemplate().update(UPDATE, new PreparedStatementSetter(){
            public void setValues(PreparedStatement ps) throws SQLException {

                ps.setInt(1, bduChunkEntity.getBc_uf_status());
                ps.setString(2, bduChunkEntity.getBc_uf_hostname());
                ps.setString(3, bduChunkEntity.getBc_md5());

                ps.setInt(4, bduChunkEntity.getBc_id());
                ps.setLong(5, bduChunkEntity.getBc_uf_id());
            }
        });


        return bduChunkEntity;
    }

    /**
     * Writes only the status column, leaving hostname and md5 as they are, unlike update.
     */
    @Override
    public void updateStatus(BduChunkEntity bduChunkEntity) {

        getJdbcTemplate().update(UPDATE_STATUS, (PreparedStatementSetter) (ps) ->{

            ps.setInt(1, bduChunkEntity.getBc_uf_status());
            ps.setInt(2, bduChunkEntity.getBc_id());
            ps.setLong(3, bduChunkEntity.getBc_uf_id());
        });

    }

    /**
     * Example: bytesDifferent 4096 on a row holding 10000 leaves 14096; the arguments bind in the
     * order amount, chunk id, file id.
     */
    @Override
    public void updateProgress(int bduId, long fileId, int bytesDifferent) {
        getJdbcTemplate().update(UPDATE_BYTES,
                        new Object[] {bytesDifferent, bduId, fileId}
        );

    }

    /**
     * Removes every chunk row of the file; a file with no rows changes nothing.
     */
    @Override
    public void delete(long fileIdentifier) {
        getJdbcTemplate().update(DELETE_BY_FILE_ID,
                new Object[] {fileIdentifier}
        );
    }


    /**
     * queryForObject throws when no row matches, which becomes null here; the primary key allows
     * at most one match.
     */
    @Override
    public BduChunkEntity find(int bduChunkId, long fileId) {
        try {
            return getJdbcTemplate().queryForObject(SELECT_BY_BC_ID_AND_BC_UF_ID,new Object[] {bduChunkId, fileId}, new BduChunksDaoRowMapper());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }



    /**
     * Loads all chunks of the file and filters in memory; ids with no row are simply absent, and
     * an empty set gives an empty list.
     */
    @Override
    public List<BduChunkEntity> findAllByIdsAndFileId(Set<Integer> bduChunkIds, long fileId) {
        return findByFileId(fileId)
                .stream()
                .filter(bdu -> bduChunkIds.contains(bdu.getBc_id()))
                .collect(Collectors.toList());
    }

    @Override
    public List<BduChunkEntity> findByFileId(long fileIdentifier) {

        return getJdbcTemplate().query(
                SELECT_BY_BC_UF_ID,
                new Object[] {fileIdentifier},
                new BduChunksDaoRowMapper());
    }


    @Override
    public List<BduChunkEntity> findAll() {

        return getJdbcTemplate().query(
                SELECT_ALL,
                new BduChunksDaoRowMapper());
    }


    /**
     * Matches on status.ordinal(), so the enum's declaration order must agree with the stored
     * integers.
     */
    @Override
    public List<BduChunkEntity> findAll(FileUploadStatus status) {

        return getJdbcTemplate().query(
                SELECT_ALL_BY_STATUS,
                new Object[] {status.ordinal()},
                new BduChunksDaoRowMapper());
    }

    /**
     * Reads columns by name, so SELECT * works whatever the column order; a NULL hostname or md5
     * comes back as null.
     */
    private class BduChunksDaoRowMapper implements RowMapper<BduChunkEntity> {

        public BduChunkEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
            BduChunkEntity bduChunkEntity = new BduChunkEntity();

            bduChunkEntity.setBc_id(rs.getInt("bc_id"));
            bduChunkEntity.setBc_uf_id(rs.getLong("bc_uf_id"));
            bduChunkEntity.setBc_uf_size(rs.getLong("bc_uf_size"));
            bduChunkEntity.setBc_uf_hostname(rs.getString("bc_uf_hostname"));
            bduChunkEntity.setBc_token(rs.getString("bc_token"));
            bduChunkEntity.setBc_uf_bytes_transferred(rs.getLong("bc_uf_bytes_transferred"));
            bduChunkEntity.setBc_uf_status(rs.getInt("bc_uf_status"));
            bduChunkEntity.setBc_md5(rs.getString("bc_md5"));

            return bduChunkEntity;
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

    /**
     * Hands the fixed column definitions to initializeDb.
     */
    @Override
    protected List<String> getColumnList() {
        return columnList;
    }

}
