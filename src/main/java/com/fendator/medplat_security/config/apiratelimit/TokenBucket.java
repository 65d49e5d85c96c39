package com.fendator.medplat_security.config.apiratelimit;

import java.time.Instant;

/**
 * Starts full and gains refillRate tokens for each whole second since the last refill, never more
 * than capacity. Each call that gets through takes one token.
 */
public class TokenBucket {

    private final int capacity;
    private final int refillRate;
    private long tokens;
    private long lastRefillTimestamp;  // Epoch seconds

    public TokenBucket(int capacity, int refillRate) {
        this.capacity = capacity;
        this.refillRate = refillRate;
        this.tokens = capacity;
        this.lastRefillTimestamp = Instant.now().getEpochSecond();
    }

    public synchronized boolean tryConsume() {
        long now = Instant.now().getEpochSecond();
        if (now > lastRefillTimestamp) {
            tokens = Math.min(capacity, tokens + (now - lastRefillTimestamp) * refillRate);
            lastRefillTimestamp = now;
        }
        if (tokens > 0) {
            tokens--;
            return true;
        }
        return false;
    }

    public synchronized long getLastRefillTimestamp() {
        return lastRefillTimestamp;
    }
}
