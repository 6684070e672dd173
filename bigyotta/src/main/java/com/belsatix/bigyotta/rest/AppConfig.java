/*
 * Spring configuration that opens a pooled connection to an embedded H2 database, exposes a
 * JdbcTemplate over that pool, and supplies a Reactor event bus. Component scanning covers the
 * whole com.belsatix.bigyotta tree except the client web and console packages matched by the regex
 * filter. Extra properties are read from rest.properties.
 */
package com.belsatix.bigyotta.rest;

import com.belsatix.bigyotta.client.core.utils.PathHelper;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.PropertySource;
import org.springframework.jdbc.core.JdbcTemplate;

import reactor.core.Environment;
import reactor.core.Reactor;
import reactor.core.spec.Reactors;

@Configuration
@ComponentScan(basePackages = {"com.belsatix.bigyotta"}, excludeFilters = {
		@ComponentScan.Filter(type = FilterType.REGEX, pattern = {"(com\\.belsatix\\.bigyotta\\.client\\" +
				".rest\\.web\\..*|com\\.belsatix\\.bigyotta\\.client\\.rest\\.console\\..*)"})})
@EnableAutoConfiguration
@PropertySource(value = {"rest.properties"})
public class AppConfig {

	@Bean
	public DataSource dataSource() {
		final HikariDataSource dataSource = new HikariDataSource();
		dataSource.setDriverClassName("org.h2.Driver");
		// The database location comes from PathHelper.getDatabasePath() and is appended to the
		// jdbc:h2: prefix.
		dataSource.setJdbcUrl("jdbc:h2:" + PathHelper.getDatabasePath());
		dataSource.setUsername("sa");
		dataSource.setPassword("");
		// With auto-commit on, each statement run through the JdbcTemplate below is committed on
		// its own unless a surrounding transaction takes over.
		dataSource.setAutoCommit(true);
		return dataSource;
	}

	@Bean
	public JdbcTemplate jdbcTemplate(DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	@Bean
	public Reactor createEventReactor() {
		// The synchronous dispatcher runs consumers on the thread that notifies, so a notify call
		// returns only after its handlers have run.
		return Reactors.reactor()
				.env(new Environment())
				.synchronousDispatcher()
				.get();
	}
}
