/*
 * Starts the server on a random port, turns sync on with a 2-minute limit by inserting
 * configuration rows, and calls refreshConfig directly. It then sends GET requests with each kind
 * of X-Client-Date-Time header and checks each status and message. Requests that pass the filter
 * reach no handler and get 404. Cleanup deletes both rows and refreshes again, so sync is off
 * again for the tests that follow.
 */
package com.fendator.medplat_security.config.clientServerTimeSync.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendator.medplat_security.config.clientServerTimeSync.service.ClientServerTimeService;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ClientServerTimeFilterTest {

    @Autowired
    private ClientServerTimeService clientServerTimeService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private TestRestTemplate restTemplate;

    @AfterEach
    void cleanUp() {
        jdbcTemplate.update("delete from system_configuration where system_key in (?, ?)",
                ClientServerTimeService.SYNC_CLIENT_SERVER_TIME_KEY, ClientServerTimeService.MAX_CLIENT_SERVER_TIME_DIFFERENCE_KEY);
        clientServerTimeService.refreshConfig();
    }

    private ResponseEntity<String> get(String path, Object clientDateTime) {
        HttpHeaders headers = new HttpHeaders();
        if (clientDateTime != null) {
            // OffsetDateTime.toString gives ISO-8601 text with its offset, while a plain string
            // such as "yesterday" is sent unchanged.
            headers.set("X-Client-Date-Time", clientDateTime.toString());
        }
        return restTemplate.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    private void assertRejected(ResponseEntity<String> response, int status, String message) {
        assertEquals(status, response.getStatusCodeValue());
        // The body is passed as the failure message, so a mismatch shows the actual response.
        assertTrue(response.getBody().contains(message), response.getBody());
    }

    @Test
    void rejectsRequestsWhoseClientTimeIsOutOfSync() {
        // While sync is still off, a request with no header passes the filter.
        assertEquals(404, get("/api/anything", null).getStatusCodeValue());

        String insertConfig = "insert into system_configuration (system_key, key_value) values (?, ?)";
        jdbcTemplate.update(insertConfig, ClientServerTimeService.SYNC_CLIENT_SERVER_TIME_KEY, "true");
        jdbcTemplate.update(insertConfig, ClientServerTimeService.MAX_CLIENT_SERVER_TIME_DIFFERENCE_KEY, "2");
        clientServerTimeService.refreshConfig();

        OffsetDateTime now = OffsetDateTime.now();
        // The instant is the same, moved one hour to the east, so only the offset differs from the
        // server's. The test inserts no global-time-zone row, so the filter rejects this with 403.
        ZoneOffset otherOffset = ZoneOffset.ofTotalSeconds(now.getOffset().getTotalSeconds() + 3600);
        assertRejected(get("/api/anything", null), 400, "\"message\": \"Client Server Time sync header required");
        assertRejected(get("/api/anything", "yesterday"), 400, "\"message\": \"Date should be in ISO 8601");
        assertRejected(get("/api/anything", now.withOffsetSameInstant(otherOffset)), 403, "\"message\": \"International TimeZone not allowed");
        // A time 4 minutes in the past is beyond the 2-minute limit set above.
        assertRejected(get("/api/anything", now.minusMinutes(4)), 403, "\"message\": \"Date and time are incorrect");
        assertEquals(404, get("/api/anything", now).getStatusCodeValue());
        // This path is let through without any header, so the check applies only to some paths,
        // not to every path that contains /api/.
        assertEquals(404, get("/x/api/v3/y", null).getStatusCodeValue());
    }
}
