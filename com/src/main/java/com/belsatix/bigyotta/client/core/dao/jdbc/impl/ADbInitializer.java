/*
 * Gives JDBC DAOs a start-up schema step: a subclass supplies a create script, a table name and
 * column definitions, and initializeDb applies them through the injected JdbcTemplate.
 */
package com.belsatix.bigyotta.client.core.dao.jdbc.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class ADbInitializer {

    private final String GET_ALL_TABLES = "SELECT t.tablename FROM sys.systables t, sys.sysschemas s WHERE t.schemaid = s.schemaid AND t.tabletype = 'T'";

    protected final String ALTER_TABLE_COLUMN = "ALTER TABLE IF EXISTS " + getTableName() + " ADD COLUMN  IF NOT EXISTS ";

    private List<String> tables = null;

    @Autowired private JdbcTemplate jdbcTemplate;

    protected abstract String getCreateDBScript();

    protected abstract String getTableName();

    protected abstract List<String> getColumnList();

    protected JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    /**
     * The create script runs first so the ALTER statements have a table; each column definition is
     * appended to ALTER_TABLE_COLUMN, whose IF NOT EXISTS skips existing columns.
     */
    protected void initializeDb() {

        //create table if not exists
        jdbcTemplate.execute(getCreateDBScript());

        //add columns that do not exist
        getColumnList().stream().forEach(column -> getJdbcTemplate().execute(ALTER_TABLE_COLUMN + column));

    }



}
