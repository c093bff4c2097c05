/*
 * Wraps the request and the response so that the bytes sent both ways are kept, runs the rest of
 * the filter chain, and then stores a log through MessageLogService, even when the chain throws.
 * The request body comes from Spring's caching wrapper, which copies the bytes as the handler
 * reads them. The response body comes from CapturingResponseWrapper, which tees every write into a
 * buffer. The message type is looked up after handling, once Spring MVC has put the matched
 * handler on the request.
 */
package fi.valnotia.basics.spring.http;

import fi.valnotia.basics.spring.log.LogPolicy.Policy;
import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.ContextUtils.ContextCloser;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.time.OffsetDateTime;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.ContentCachingRequestWrapper;

/**
 * Stores each incoming HTTP exchange as a message log. The request runs in a context of its own
 * (or the caller's, if one is open), and what is stored follows the context's
 * {@link HttpInterceptor#CONTEXT_LOG_POLICY} as it stands when the request has been handled; the
 * message type comes from the handler method's {@link MessageType}. For a request that goes on
 * asynchronously (such as an event stream) the log is stored when its handler returns.
 */
@Component
public class HttpLoggerFilter extends OncePerRequestFilter {

    private final MessageLogService messageLogService;
    private final HttpLoggerFilterProperties properties;

    public HttpLoggerFilter(MessageLogService messageLogService, HttpLoggerFilterProperties properties) {
        this.messageLogService = messageLogService;
        this.properties = properties;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // The context stays open until the log is stored, so a policy the handler sets through
        // HttpInterceptor.setLogPolicy can still be read in the finally block.
        try (ContextCloser c = ContextUtils.ensureContext()) {
            OffsetDateTime startTime = OffsetDateTime.now();
            // Integer.MAX_VALUE sets no limit on how much of the request body is cached, so a
            // large upload is held in memory whole.
            ContentCachingRequestWrapper requestWrapper = new ContentCachingRequestWrapper(request, Integer.MAX_VALUE);
            CapturingResponseWrapper responseWrapper = new CapturingResponseWrapper(response);
            try {
                filterChain.doFilter(requestWrapper, responseWrapper);
            } finally {
                // Capture stops before the policy is read. Bytes an async request writes after its
                // handler returns still reach the client, but not the stored copy.
                responseWrapper.stopCapture();
                // Read after the chain has run, so a policy set during handling takes effect for
                // this request.
                Policy policy = HttpInterceptor.currentPolicy();
                if (policy.isLogged()) {
                    String query = request.getQueryString();
                    // The logged URL is the path plus the raw query, e.g. /items?page=2, without
                    // scheme or host; the host goes in as the server name. Metadata is always
                    // empty here.
                    var log = messageLogService.createLog(inferMessageType(request), Map.of(), startTime,
                            request.getRequestURI() + (query != null ? "?" + query : ""), request.getServerName());
                    // A body the policy excludes is passed as null, not as an empty array. The
                    // status is whatever the response holds at this point.
                    messageLogService.store(log, responseWrapper.getStatus(),
                            policy.logsRequestBody() ? requestWrapper.getContentAsByteArray() : null,
                            policy.logsResponseBody() ? responseWrapper.getCaptured() : null);
                }
            }
        }
    }

    private String inferMessageType(HttpServletRequest request) {
        if (request.getAttribute(HandlerMapping.BEST_MATCHING_HANDLER_ATTRIBUTE) instanceof HandlerMethod handlerMethod) {
            MessageType messageType = handlerMethod.getMethodAnnotation(MessageType.class);
            if (messageType != null) {
                return messageType.value();
            }
        }
        return properties.getDefaultMessageType();
    }

    /**
     * Writes through to the response and keeps a copy of what was written until capture stops.
     */
    private static class CapturingResponseWrapper extends HttpServletResponseWrapper {

        private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        /**
         * Volatile because stopCapture runs on the filter thread while an async response may still
         * be written from another thread.
         */
        private volatile boolean capturing = true;
        private ServletOutputStream outputStream;
        private PrintWriter writer;

        CapturingResponseWrapper(HttpServletResponse response) {
            super(response);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (outputStream == null) {
                ServletOutputStream target = super.getOutputStream();
                // Each write goes to the real response first and is copied only while capturing,
                // so a write that throws is not captured.
                outputStream = new ServletOutputStream() {

                    @Override
                    public void write(int b) throws IOException {
                        target.write(b);
                        if (capturing) {
                            captured.write(b);
                        }
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        target.write(b, off, len);
                        if (capturing) {
                            captured.write(b, off, len);
                        }
                    }

                    @Override
                    public void flush() throws IOException {
                        target.flush();
                    }

                    @Override
                    public void close() throws IOException {
                        target.close();
                    }

                    @Override
                    public boolean isReady() {
                        return target.isReady();
                    }

                    @Override
                    public void setWriteListener(WriteListener listener) {
                        target.setWriteListener(listener);
                    }
                };
            }
            return outputStream;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            if (writer == null) {
                // Encodes with the response's character encoding onto the tee stream, so text is
                // captured as the bytes the client gets. The writer buffers, which is why
                // flushBuffer and stopCapture flush it.
                writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
            }
            return writer;
        }

        @Override
        public void flushBuffer() throws IOException {
            if (writer != null) {
                writer.flush();
            }
            super.flushBuffer();
        }

        void stopCapture() {
            if (writer != null) {
                // Text still buffered in the writer must land in the copy before capturing ends.
                writer.flush();
            }
            capturing = false;
        }

        byte[] getCaptured() {
            return captured.toByteArray();
        }
    }
}
