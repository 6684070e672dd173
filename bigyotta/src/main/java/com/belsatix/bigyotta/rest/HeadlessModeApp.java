/*
 * Starts the Spring Boot application and imports the retry configuration. It first sets the
 * application home and the log configuration as system properties.
 */
package com.belsatix.bigyotta.rest;

import com.belsatix.bigyotta.client.core.utils.PathHelper;

import config.RetryConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@SpringBootApplication
@Import(value = {RetryConfig.class})
public class HeadlessModeApp {

	public static void main(String[] args) {
		// Both properties are set before SpringApplication.run so that logging setup and property
		// resolution at startup can see them.
		System.setProperty("yotta.home", PathHelper.getAppFolderLocation());
		System.setProperty("logging.config", "classpath:log4j2-headless.xml");
		SpringApplication.run(HeadlessModeApp.class, args);
	}

}
