/*
 * Checks that the wrapper buffers the request body, so the body reads back in full from two fresh
 * input streams and then once more through the reader.
 */
package com.fendator.medplat_security.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class CustomHttpServletRequestWrapperTest {

    @Test
    void bodyCanBeReadMoreThanOnce() throws IOException {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setContent("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        CustomHttpServletRequestWrapper wrapper = new CustomHttpServletRequestWrapper(request);

        assertEquals("{\"a\":1}", new String(wrapper.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("{\"a\":1}", new String(wrapper.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // A reader taken after two stream reads still sees the whole body, so no read uses up the
        // buffered content.
        assertEquals("{\"a\":1}", wrapper.getReader().readLine());
    }
}
