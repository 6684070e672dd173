/*
 * Provides one Spring RetryTemplate bean that repeats a failing operation up to ten attempts,
 * waiting longer between each attempt.
 */
package config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.backoff.BackOffPolicy;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

@Configuration
public class RetryConfig {
	@Bean
	public RetryTemplate retryTemplate() {
	// The count includes the first call, so at most nine retries follow it.
	SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy(10);
	// With its default settings the wait starts at 100 ms and doubles each time, up to 30 seconds.
	BackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
	RetryTemplate retryTemplate = new RetryTemplate();
	retryTemplate.setRetryPolicy(retryPolicy);
	retryTemplate.setBackOffPolicy(backOffPolicy);
	return retryTemplate;
	}
}
