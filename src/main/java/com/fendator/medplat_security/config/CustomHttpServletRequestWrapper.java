package com.fendator.medplat_security.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Reads the body once so that several filters and the servlet can each read it in full.
 */
public class CustomHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] cachedRequestBody;

    // This constructor caches the request body
    public CustomHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // Buffers the whole body in memory here, so the wrapper must be built before anything else
        // reads the original stream.
        cachedRequestBody = request.getInputStream().readAllBytes();
    }

    // Override to provide custom read behavior from the cached byte array
    @Override
    public ServletInputStream getInputStream() {
        // Each call returns a new stream positioned at byte zero, so earlier reads do not affect
        // later ones.
        return new CachedServletInputStream(cachedRequestBody);
    }

    // Reader over the cached byte array, in the request's declared encoding if it has one
    @Override
    public BufferedReader getReader() {
        String encoding = getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(cachedRequestBody),
                encoding != null ? Charset.forName(encoding) : Charset.defaultCharset()));
    }

    // Inner class to handle ServletInputStream using cached request body
    private static class CachedServletInputStream extends ServletInputStream {

        private final ByteArrayInputStream inputStream;

        public CachedServletInputStream(byte[] cachedRequestBody) {
            this.inputStream = new ByteArrayInputStream(cachedRequestBody);
        }

        @Override
        public boolean isFinished() {
            // Reports finished as soon as every cached byte is consumed, which for an empty body
            // is immediately.
            return inputStream.available() == 0;
        }

        @Override
        public boolean isReady() {
            // The data is already in memory, so a read never has to wait.
            return true;
        }
        @Override
        public void setReadListener(ReadListener listener) {}

        @Override
        public int read() {
            return inputStream.read();
        }
    }
    
}
