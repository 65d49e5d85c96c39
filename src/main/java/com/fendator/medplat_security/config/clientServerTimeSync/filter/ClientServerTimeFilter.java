/*
 * Servlet filter that, when client-server time sync is on, rejects requests in four cases: the
 * X-Client-Date-Time header is missing, it cannot be parsed, its UTC offset differs from the
 * server's (unless global time zones are allowed), or it is too far from server time. The settings
 * are read from ClientServerTimeService on each request. Each rejection is written as a small JSON
 * body by sendErrorResponse and does not continue the chain. Requests on ignored paths, and
 * requests that pass, go on to the next filter.
 */
package com.fendator.medplat_security.config.clientServerTimeSync.filter;

import com.fendator.medplat_security.config.clientServerTimeSync.service.ClientServerTimeService;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientServerTimeFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(ClientServerTimeFilter.class);

    private static final String CLIENT_SERVER_TIME_MISMATCH_EXCEPTION_MESSAGE = "Date and time are incorrect and not synchronized with the server. Please ensure your system's date and time settings are correct to proceed.";

    private static final String TIMEZONE_MISMATCH_EXCEPTION = "International TimeZone not allowed";

    private static final String DATE_FORMAT_MISMATCH_EXCEPTION = "Date should be in ISO 8601 date time format, please contact system administrator";

    private static final String CLIENT_TIME_HEADER_NOT_PRESENT_EXCEPTION = "Client Server Time sync header required, please contact system administrator";

    @Autowired
    private ClientServerTimeService clientServerTimeService;

    /**
     * Matched as a substring of the servlet path, so any path containing one of these, such as
     * "/api/v3/x", skips every time check.
     */
    private static final String[] URLS_TO_BE_IGNORED = {
            "/api/dailydeathcount/",
            "/api/studentHealthDetail",
            "/api/cmdashboard",
            "/api/v3"
    };

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(
            ServletRequest servletRequest,
            ServletResponse servletResponse,
            FilterChain filterChain
    ) throws IOException, ServletException {

        // When sync is off, nothing is checked and the request falls through to the chain call at
        // the end.
        if (clientServerTimeService.isSyncClientServerTime()) {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            HttpServletResponse response = (HttpServletResponse) servletResponse;

            // urls to be ignored
            if (Arrays.stream(URLS_TO_BE_IGNORED).anyMatch(request.getServletPath()::contains)) {
                // Returning right after passing the request on keeps the final chain call from
                // running a second time.
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }

            // Get the Client's Date and Time from the X-Client-Date-Time header
            String clientDateTimeStr = request.getHeader("X-Client-Date-Time");

            // If the header is missing, respond with 400 Bad Request
            if (clientDateTimeStr == null) {
                // A missing header gives 400 here. An empty header is not null, so it fails
                // parsing below and also gets 400, but with the format message.
                sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "Bad Request", CLIENT_TIME_HEADER_NOT_PRESENT_EXCEPTION, request.getRequestURI());
                log.error("Missing required header: Client Date and Time. Cannot proceed without it. Request URL: {}", request.getRequestURI());
                return;
            }
            // A value without an offset fails OffsetDateTime.parse, which is caught below as 400.
            // When global time zones are not supported, the client offset must equal the server
            // zone's current offset; for example, a client at +05:30 passes against a server at
            // +05:30, but a client at +00:00 is refused with 403.
            try {
                // Check if global time zone is supported
                if (!clientServerTimeService.supportsGlobalTimeZone()) {
                    // If timezones don't match, send the 403 response
                    if (!OffsetDateTime.parse(clientDateTimeStr).getOffset().equals(ZonedDateTime.now().getOffset())) {
                        sendErrorResponse(response, HttpServletResponse.SC_FORBIDDEN, "Forbidden", TIMEZONE_MISMATCH_EXCEPTION, request.getRequestURI());
                        log.error("International timezone detected. Client timezone must match server timezone for synchronization to work correctly. Request URL: {}", request.getRequestURI());
                        return;
                    }
                }

                // Parse the client's date-time from the header (assumed to be in ISO 8601 format)
                OffsetDateTime clientDateTime = OffsetDateTime.parse(clientDateTimeStr);

                // Get the server's current time in UTC
                OffsetDateTime serverDateTime = OffsetDateTime.now(ZoneOffset.UTC);

                // Calculate the absolute difference between client and server times in minutes
                long timeDifference = Duration.between(clientDateTime, serverDateTime).toMinutes();

                // Check if the absolute time difference is greater than specific minutes
                if (Math.abs(timeDifference) > clientServerTimeService.getMaxClientServerTimeDifferenceAllowedInMinutes()) {
                    // send error response
                    sendErrorResponse(response, HttpServletResponse.SC_FORBIDDEN, "Forbidden", CLIENT_SERVER_TIME_MISMATCH_EXCEPTION_MESSAGE, request.getRequestURI());
                    // Duration.between compares instants, so differing offsets do not matter.
                    // toMinutes truncates, and the sign depends on which side is ahead, hence
                    // Math.abs. For example, a client 7 minutes 50 seconds behind gives 7, which
                    // passes a limit of 7, while 8 minutes fails it.
                    log.error("Client-Server time difference greater than {} minutes: {} minutes for the URL: {}", clientServerTimeService.getMaxClientServerTimeDifferenceAllowedInMinutes(), timeDifference, request.getRequestURI());
                    return;
                }
            } catch (DateTimeParseException e) {
                sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "Bad Request", DATE_FORMAT_MISMATCH_EXCEPTION, request.getRequestURI());
                log.error("Date format mismatch error at URI: {}. Sending 400 Bad Request response.", request.getRequestURI());
                // Each rejection returns without calling the chain, so the request never reaches
                // later filters or the handler.
                return;
            }
            // Continue with the next filter in the chain
        }
        // Reached only when sync is off or every check passed.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Public and static, so it can be called without a filter instance. Status, content type and
     * encoding are set before getWriter, because the charset must be set before the writer is
     * obtained for it to apply. The JSON is built by hand, with every string value passed through
     * escapeJson.
     */
    public static void sendErrorResponse(HttpServletResponse response, int statusCode, String error, String message, String path) throws IOException {
        response.setStatus(statusCode);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter writer = response.getWriter();
        writer.write("{" +
                "\"status\": " + statusCode + ", " +
                "\"error\": \"" + escapeJson(error) + "\", " +
                "\"message\": \"" + escapeJson(message) + "\", " +
                "\"path\": \"" + escapeJson(path) + "\"" +
                "}");
        writer.flush();
    }

    // Escapes backslashes and quotes so values cannot break out of the JSON string
    private static String escapeJson(String value) {
        // Returns null for null, which the concatenation above writes as the text null inside
        // quotes, as in "path": "null".
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // for example, a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public void destroy() {
    }
}
