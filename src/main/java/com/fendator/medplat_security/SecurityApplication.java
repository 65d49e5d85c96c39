package com.fendator.medplat_security;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the module: scans com.fendator for its services and the time filter, and runs the
 * scheduled configuration refreshes.
 */
@SpringBootApplication(scanBasePackages = "com.fendator")
@EnableScheduling
public class SecurityApplication {

    public static void main(String[] args) {
        SpringApplication.run(SecurityApplication.class, args);
    }
}
