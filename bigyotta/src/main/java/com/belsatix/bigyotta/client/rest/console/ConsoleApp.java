/*
 * Boots a Spring context with no web server for the console client. It scans the rest and common
 * packages but leaves out the rest.web subpackage, imports the retry configuration and reads
 * console.properties. The AppRunner component found by the scan then runs with the program
 * arguments.
 */
package com.belsatix.bigyotta.client.rest.console;

import com.belsatix.bigyotta.client.core.utils.PathHelper;

import config.RetryConfig;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@SpringBootApplication
@Configuration
@ComponentScan(basePackages = {"com.belsatix.bigyotta.client.rest",
        "com.belsatix.bigyotta.client.common"},
        excludeFilters = {@ComponentScan.Filter(type = FilterType.REGEX, pattern = "com\\.belsatix\\.bigyotta\\.client\\.rest\\.web\\..*")})
@Import(RetryConfig.class)
@PropertySource("console.properties")
public class ConsoleApp {
    public static void main(String[] args) {
        // These system properties are set before the builder runs, so they are already in place
        // when logging and the context start up.
        System.setProperty("yotta.home", PathHelper.getAppFolderLocation());
        System.setProperty("logging.config", "classpath:log4j2-console.xml");
        new SpringApplicationBuilder(ConsoleApp.class).web(WebApplicationType.NONE).run(args);
    }

    // The method is static so the placeholder configurer can be created early, before this
    // configuration class is instantiated. This lets ${...} placeholders in other beans resolve
    // from the loaded property sources.
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertyConfig() {
        return new PropertySourcesPlaceholderConfigurer();
    }
}
