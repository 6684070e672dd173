/*
 * Starts the browser-facing client as a Spring Boot application. Component scanning covers the
 * rest and common packages but excludes, by regex, everything under the console package, so the
 * console beans above are not created here. It loads web.properties and imports RetryConfig.
 */
package com.belsatix.bigyotta.client.rest.web;

import com.belsatix.bigyotta.client.core.utils.PathHelper;

import config.RetryConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@SpringBootApplication
@Configuration
@ComponentScan(basePackages = {"com.belsatix.bigyotta.client.rest", "com.belsatix.bigyotta.client.common"},
        excludeFilters = @ComponentScan.Filter(type = FilterType.REGEX, pattern = "com\\.belsatix\\.bigyotta\\.client\\.rest\\.console\\..*")
)
@EnableAutoConfiguration
@PropertySource(value = {"web.properties"})
@Import(RetryConfig.class)
public class WebApp {

    public static void main(String[] args) {
        // Both properties are set before SpringApplication.run so that they are already visible
        // while Spring resolves properties and sets up logging during startup.
        System.setProperty("yotta.home", PathHelper.getAppFolderLocation());
        System.setProperty("logging.config", "classpath:log4j2-headless.xml");
        SpringApplication.run(WebApp.class, args);
    }

    @Bean
    public static PropertySourcesPlaceholderConfigurer propertyConfig() {
        return new PropertySourcesPlaceholderConfigurer();
    }

}
