/*
 * Wraps HttpURLConnection for GET, form-encoded POST and PUT requests, returning the status code
 * and the body as text. Each public method opens a connection with a connect timeout, sets the
 * method and either the headers or the body, and hands the connection to proceedRequest.
 * proceedRequest reads the response, then closes the stream and disconnects. A body has to be
 * written before proceedRequest asks for the response code, because that call sends the request.
 * Codes below 400 read the normal stream, and the others read the error stream.
 */
package com.lorrator.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClient {
    /**
     * Ten seconds, applied only to connecting; no read timeout is set.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 1000 * 10;

    public static class Response {
        int responseCode;
        CharSequence content;

        /**
         * Any code below 400 counts, including 1xx and 3xx.
         */
        public static boolean isSuccess(int responseCode) {
            return responseCode < HttpURLConnection.HTTP_BAD_REQUEST;
        }

        public boolean isSuccess() {
            return isSuccess(responseCode);
        }
    }

    private HttpURLConnection getConnection(String url_string) throws IOException {
        URL url = new URL(url_string);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        return connection;
    }

    /**
     * Joins the entries as URL-encoded key=value pairs separated by &, e.g. a="x y", b="1" becomes
     * "a=x+y&b=1" in map iteration order. A null or empty map writes no body and sets no content
     * type.
     */
    private void procPostParameters(HttpURLConnection connection, Map<String, String> parameters) throws IOException {
        if (parameters == null) return;

        String params = null;

        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // The first entry starts from an empty string; each later entry appends "&" first.
            params = (params == null ? "" : params.concat("&"));

            try {
                params = params + URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }

        if (params == null) return;

        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.connect();
        writeToConnection(connection, params);
    }

    private Response proceedRequest(HttpURLConnection connection) throws IOException {
        Response response = new Response();
        StringBuffer content = new StringBuffer();
        InputStream is = null;

        try {
            response.responseCode = connection.getResponseCode();
            if (Response.isSuccess(response.responseCode)) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }
            // An error with no body has no error stream; it reads as empty content.
            if (is == null) {
                is = new ByteArrayInputStream(new byte[0]);
            }

            // The body is always decoded as Shift_JIS. readLine drops line endings and each line
            // gets '\n', so CRLF becomes LF and the text always ends with a newline unless it is
            // empty.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "Shift_JIS"));

            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append('\n');
            }
        } finally {
            if (is != null)
                is.close();
            if (connection != null) {
                // Disconnecting after every request means each call opens a new connection.
                connection.disconnect();
            }
        }

        response.content = content.toString();
        return response;
    }

    private void writeToConnection(HttpURLConnection connection, String content) throws IOException {
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
        outputStreamWriter.write(content);
        outputStreamWriter.flush();
        outputStreamWriter.close();
    }

    public Response getURL(String url_string, Map<String, String> extraHeaders) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = getConnection(url_string);
            connection.setRequestMethod("GET");
        } catch (ProtocolException e) {
        }

        connection.setDoInput(true);

        // Headers must be set here, because proceedRequest sends the request.
        if (extraHeaders != null) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        return proceedRequest(connection);
    }

    public Response getURL(String url_string) throws IOException {
        return getURL(url_string, null);
    }

    public Response postURL(String url_string, Map<String, String> postParameters) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = getConnection(url_string);
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
        }

        connection.setDoInput(true);
        // Needed before the parameters can be written as a body.
        connection.setDoOutput(true);

        procPostParameters(connection, postParameters);

        return proceedRequest(connection);
    }

    public Response putURL(String url_string, Map<String, String> extraHeaders, String body) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = getConnection(url_string);
            connection.setRequestMethod("PUT");
        } catch (ProtocolException e) {
        }

        connection.setDoInput(true);
        connection.setDoOutput(true);

        if (extraHeaders != null) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        if (body != null) {
            // A null body sends the PUT without a body.
            writeToConnection(connection, body);
        }

        return proceedRequest(connection);
    }
}
