/*
 * Spring configuration for the desktop client. It scans every component under
 * com.belsatix.bigyotta, imports the retry settings class, enables scheduled and async methods,
 * and defines three beans. A pooled H2 data source backs a JdbcTemplate, which Spring builds by
 * passing in the dataSource bean. The third bean is a Reactor event bus with a synchronous
 * dispatcher.
 */
package com.belsatix.bigyotta.desktop.main;

import com.belsatix.bigyotta.client.core.utils.PathHelper;
import com.zaxxer.hikari.HikariDataSource;

import config.RetryConfig;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

import reactor.core.Environment;
import reactor.core.Reactor;
import reactor.core.spec.Reactors;

/**
 * Application Spring Configuration
 */
@Configuration
@ComponentScan("com.belsatix.bigyotta")
@Import(RetryConfig.class)
@EnableScheduling
@EnableAsync
public class AppConfig {

    @Bean
    public DataSource dataSource() {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setDriverClassName("org.h2.Driver");
        System.out.println("Database location: " + PathHelper.getDatabasePath());
        // A jdbc:h2: URL followed by a path opens an H2 database stored at that path, so the
        // database location depends entirely on PathHelper.
        dataSource.setJdbcUrl("jdbc:h2:" + PathHelper.getDatabasePath());
        dataSource.setUsername("sa");
        dataSource.setPassword("");
        // With auto-commit on, each JdbcTemplate statement commits on its own unless a transaction
        // is managed around it.
        dataSource.setAutoCommit(true);
        return dataSource;
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public Reactor createEventReactor() {
        // With a synchronous dispatcher, event consumers run on the thread that notifies the
        // reactor, and they finish before the notify call returns.
        return Reactors.reactor().env(new Environment()).synchronousDispatcher().get();
    }

}
