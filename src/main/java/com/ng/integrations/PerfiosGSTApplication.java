/*
 * Boots the Spring application and turns on Spring Retry's annotation processing for the beans it
 * creates.
 */
package com.ng.integrations;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.retry.annotation.EnableRetry;

@SpringBootApplication
@EnableRetry
public class PerfiosGSTApplication {

    public static void main(String[] args) {
        SpringApplication.run(PerfiosGSTApplication.class, args);
    }
}
