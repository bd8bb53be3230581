package com.obdator.engine.httplib;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Utility class to handle HTTP interactions with the Embedded Cloud.
 * The implementation is based on the HttpURLConnection class native to Android.
 */
public class CloudConnection {
    private static final boolean TRAFFIC = false;

    /**
     * The defaults are 30 000 ms to connect and 300 000 ms (5 minutes) between reads.
     */
    private static final int HTTP_CONNECTION_TIMEOUT_MILLISECONDS = 30*1000;
    private static final int HTTP_SOCKET_TIMEOUT_MILLISECONDS = 5*60*1000;
    private static final int INPUT_BUFFER_SIZE_IN_BYTES = 1024;

    private final int mConnectionTimeout;
    private final int mReadTimeout;

    /**
     * CloudConnection constructor
     * This constructor will use default connection and socket timeouts.
     */
    public CloudConnection() {
        this(HTTP_CONNECTION_TIMEOUT_MILLISECONDS, HTTP_SOCKET_TIMEOUT_MILLISECONDS);
    }

    /**
     * CloudConnection constructor
     * @param connectionTimeoutMs - Socket connection timeout in milliseconds.
     * @param socketTimeoutMs - Socket read timeout in milliseconds.
     */
    public CloudConnection(int connectionTimeoutMs, int socketTimeoutMs) {
        // Both values go directly to HttpURLConnection. Zero means wait forever. A negative value
        // makes the setter throw IllegalArgumentException, which the request methods rethrow as
        // CcUnexpectedException.
        mConnectionTimeout = connectionTimeoutMs;
        mReadTimeout = socketTimeoutMs;
    }

    /**
     * GET contents.
     * @param urlStr - URL of the Embedded Cloud server being called.
     * @param headerParams - Key-value pairs that will be added to the HTTP request header.
     * @param stream - stream that will be written with the output (must be non-null).
     * @return Number of bytes written to the stream.
     * @throws CcNetworkException
     * @throws Cc404Exception
     * @throws Cc403Exception
     * @throws CcUnexpectedException
     */
    public int get(String urlStr, Map<String, String> headerParams, OutputStream stream)
            throws CcNetworkException, Cc404Exception, Cc403Exception, CcUnexpectedException {
        // Rejected here because getPrim treats a null stream as "return a Response". The unchecked
        // cast would then fail with ClassCastException when the result is unboxed to int.
        if (stream == null) {
            throw new IllegalArgumentException("outputStream cannot be null");
        }

        locallog("GET to stream: " + urlStr);

        return getPrim(urlStr, headerParams, stream);
    }

    /**
     * GET contents.
     * @param urlStr - URL of the Embedded Cloud server being called.
     * @param headerParams - Key-value pairs that will be added to the HTTP request header.
     * @return The server response.
     * @throws CcNetworkException
     * @throws Cc404Exception
     * @throws Cc403Exception
     * @throws CcUnexpectedException
     */
    public Response get(String urlStr, Map<String, String> headerParams)
            throws CcNetworkException, Cc404Exception, Cc403Exception, CcUnexpectedException {
        locallog("GET to string: " + urlStr);

        // A null stream selects the buffered branch, so T is inferred as Response.
        return getPrim(urlStr, headerParams, null);
    }

    /**
     * POST to URL.
     * @param urlStr - URL of the Embedded Cloud server being called.
     * @param headerParams - Key-value pairs that will be added to the HTTP request header.
     * @param bodyAsString - Content to be sent to the Embedded Cloud server, in the body of the HTTP request.
     * @return The server response.
     * @throws CcNetworkException
     * @throws Cc404Exception
     * @throws Cc403Exception
     * @throws CcUnexpectedException
     */
    public Response post(String urlStr, Map<String, String> headerParams, String bodyAsString)
            throws CcNetworkException, Cc404Exception, Cc403Exception, CcUnexpectedException {
        try {
            Response response;

            locallog("POST: " + urlStr);

            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            try {
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(mConnectionTimeout);
                connection.setReadTimeout(mReadTimeout);
                // Asks the server to close the connection after the reply instead of keeping it
                // open for reuse.
                connection.setRequestProperty("Connection", "close");
                connection.setRequestMethod("POST");
                // Zero selects the default chunk length. The body is streamed without a
                // Content-Length header and is not buffered in memory first.
                connection.setChunkedStreamingMode(0);

                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Caller headers are applied after the fixed properties, so a caller entry with
                // the same key, such as "Connection", replaces them. Request properties must be
                // set before connect(); setting them afterwards throws IllegalStateException.
                if ( (headerParams != null) && (!headerParams.isEmpty())) {
                    for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                connection.connect();

                // With a null body nothing is written, but the request is still sent as a POST.
                if (bodyAsString != null) {
                    locallogStripBulkyData(bodyAsString);

                    // No charset is given, so the platform default is used. close() must run
                    // before parseReturn so the chunked body is finished before the response is
                    // read.
                    OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                    out.write(bodyAsString);
                    out.close();
                }

                response = parseReturn(connection);
            } finally {
                // Runs on both success and failure so that the socket is released.
                connection.disconnect();
            }
            return response;
        } catch (MalformedURLException | IllegalArgumentException e) {
            throw new CcUnexpectedException(e.getMessage());
        }  catch (IOException e) {
            throw new CcNetworkException(e);
        }
    }

    /**
     * The unchecked cast is sound only because each branch returns the type its caller expects:
     * Integer when a stream is given, Response otherwise. No method is set, so the request goes
     * out as a GET, and getResponseCode connects implicitly.
     */
    @SuppressWarnings("unchecked")
    private <T> T getPrim(String urlStr, Map<String, String> headerParams, OutputStream optionalStream)
            throws CcNetworkException, Cc404Exception, Cc403Exception, CcUnexpectedException {
        try {
            T result2;
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            try {
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(mConnectionTimeout);
                connection.setReadTimeout(mReadTimeout);
                connection.setRequestProperty("Connection", "close");

                if ( (headerParams != null) && (!headerParams.isEmpty()) ) {
                    for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                if (optionalStream == null) {
                    result2 = (T) parseReturn(connection);
                } else {
                    result2 = (T) parseReturn(connection, optionalStream);
                }
            } finally {
                connection.disconnect();
            }
            return result2;
        } catch (MalformedURLException | IllegalArgumentException e) {
            throw new CcUnexpectedException(e.getMessage());
        } catch (IOException e) {
            throw new CcNetworkException("IOException");
        }
    }

    private void verifyStatusCode(HttpURLConnection connection)
            throws CcNetworkException, Cc404Exception, Cc403Exception {
        int status;

        locallog ("Reading...");

        try {
            status = connection.getResponseCode();
        } catch (Exception ex) {
            throw new CcNetworkException(ex);
        }

        locallog ("Status=" + status);

        // Codes up to 300 inclusive pass. Examples: 403 gives Cc403Exception, 404 gives
        // Cc404Exception, and 301 or 500 give CcNetworkException.
        if ( status > HttpURLConnection.HTTP_MULT_CHOICE ) {
            if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new Cc403Exception ("CloudConnection failure: status code=" + status);
            } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Cc404Exception ("CloudConnection failure: status code=" + status);
            }

            throw new CcNetworkException ("CloudConnection response invalid: unexpected status code=" + status);
        }
    }

    private Integer parseReturn(HttpURLConnection connection, OutputStream optionalStream)
            throws CcNetworkException, Cc404Exception, Cc403Exception, CcUnexpectedException {
        verifyStatusCode(connection);

        int totalBytesRead = 0;
        byte[] buffer = new byte[INPUT_BUFFER_SIZE_IN_BYTES];

        try {
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

            int bytesRead;
            // Read failures become CcNetworkException, while write failures to the caller's stream
            // become CcUnexpectedException. The inner exception is not an IOException, so the
            // outer catch does not catch it again.
            while ((bytesRead = in.read(buffer)) > 0) {
                try {
                    optionalStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                } catch (IOException ioEx) {
                    throw new CcUnexpectedException(ioEx);
                }
            }

            return totalBytesRead;
        } catch (IOException ioEx) {
            throw new CcNetworkException(ioEx);
        }
    }

    private Response parseReturn (HttpURLConnection connection)
            throws CcNetworkException, Cc404Exception, Cc403Exception {
        verifyStatusCode(connection);

        try {
            // getContentLength returns -1 when the length is unknown. It is used only as a size
            // hint.
            byte[] rawResult = inputStreamToBytes(connection.getInputStream(), connection.getContentLength());
            return logResponse(new Response(rawResult, connection.getHeaderFields()));
        } catch (IOException e) {
            throw new CcNetworkException(e);
        }
    }

    private byte[] inputStreamToBytes(InputStream in, int expectedSize) throws IOException {
        // ByteArrayOutputStream rejects a negative capacity, so -1 becomes 0. A hint of 2048
        // preallocates 2048 bytes, and the buffer still grows if the body is larger.
        final int initialCapacity = expectedSize >= 0 ? expectedSize : 0;
        BufferedInputStream bufIn = new BufferedInputStream(in);
        byte[] buffer = new byte[INPUT_BUFFER_SIZE_IN_BYTES];
        int size;

        ByteArrayOutputStream out = new ByteArrayOutputStream(initialCapacity);
        try {
            while (true) {
                size = bufIn.read(buffer);
                if (size == -1) {
                    break;
                }

                out.write(buffer, 0, size);
            }

            return out.toByteArray();
        } finally {
            out.close();
        }
    }

    /**
     * All constructors are private, so only CloudConnection creates these exceptions. Callers can
     * catch CcException to handle every failure.
     */
    public static class CcException extends Exception {
        private CcException (String message) {
            super(message);
        }

        private CcException (Throwable throwable) {
            super(throwable);
        }
    }

    public static class CcNetworkException extends CcException {
        private CcNetworkException (String message) {
            super(message);
        }

        private CcNetworkException(Throwable throwable) {
            super(throwable);
        }
    }

    public static class Cc404Exception extends CcException {
        private Cc404Exception (String message) {
            super(message);
        }
    }

    public static class Cc403Exception extends CcException {
        private Cc403Exception (String message) {
            super(message);
        }
    }

    public static class CcUnexpectedException extends CcException {
        private CcUnexpectedException (String message) {
            super(message);
        }

        private CcUnexpectedException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * The byte array is stored and returned without copying. Changes made through getRawResult are
     * therefore visible to getResult.
     */
    public static class Response {
        final byte[] mResult;
        Map<String, List<String>> mHeaders;

        private Response(byte[] rawResult, Map<String, List<String>> headers) {
            mResult = rawResult;
            mHeaders = headers;
        }

        /**
         * @return The returned data converted into a string.
         * This is intended for servers that are expected to return a string.
         * For other servers, see getRawResult().
         */
        public String getResult() {
            try {
                return new String(mResult, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }

        /**
         * @return The data returned from the server as a raw byte array.
         * If the server is expected to return a string instead, see getResult().
         */
        public byte[] getRawResult() {
            return mResult;
        }

        /**
         * @return The headers returned from the server.
         */
        public Map<String, List<String>> getHeaders() {
            return mHeaders;
        }
    }

    private String stripManifest(String str) {
        String result = str;

        int firstIndex = str.indexOf("\\u003cmanifest ");
        if (firstIndex > -1) {
            int endIndex = str.indexOf("manifest\\u003e");
            if (firstIndex < endIndex) {
                result = str.substring(0, firstIndex) + "...stripped..." + result.substring(endIndex+8);
            }
        }

        return result;
    }

    private String stripCerts(String str) {
        String result = str;

        int firstIndex = str.indexOf("\"base64certs\":");
        if (firstIndex > -1) {
            // Skips the 14-character key plus the following character, normally "[". For example,
            // {"base64certs":["A","B"]} becomes {"base64certs":[...stripped...]}. An empty [] is
            // left unchanged.
            firstIndex += 15;
            int endIndex = result.indexOf("]", firstIndex);
            if (firstIndex < endIndex) {
                result = str.substring(0, firstIndex) + "...stripped..." + result.substring(endIndex);
            }
        }

        return result;
    }

    private void locallogStripBulkyData(String str) {
    }

    private Response logResponse(final Response response) {
        return response;
    }

    private void locallogChunked(String str) {
    }

    private void locallog(final String msg) {
    }
}
