/*
 * Checks TokenBucket timing with capacity 3 and a refill rate of 2. Full use lets 3 calls through,
 * 1 second later 2 more pass, and 2 seconds later the 4 new tokens are capped at 3.
 */
package com.fendator.medplat_security.config.apiratelimit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class TokenBucketTest {

    /**
     * Drains the bucket and returns how many calls passed before the first refusal.
     */
    static int consumeAll(TokenBucket bucket) {
        int passed = 0;
        while (bucket.tryConsume()) {
            passed++;
        }
        return passed;
    }

    @Test
    void letsCapacityThroughThenRefillsPerSecondUpToCapacity() throws InterruptedException {
        // Start just after a second boundary, so each sleep below spans a known number of seconds.
        Thread.sleep(1000 - Instant.now().getNano() / 1_000_000);
        TokenBucket bucket = new TokenBucket(3, 2);
        assertEquals(3, consumeAll(bucket));

        Thread.sleep(1000);
        assertEquals(2, consumeAll(bucket));

        Thread.sleep(2000);
        assertEquals(3, consumeAll(bucket));
    }
}
