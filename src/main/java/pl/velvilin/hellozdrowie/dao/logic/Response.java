/*
 * Holds the outcome of one request: either the body text or a HelloRequestError.
 * fromHttpConnection reads the status and picks the error stream or the input stream. It turns
 * every I/O, JSON or HelloException failure into an error Response and closes the stream in all
 * cases. getSession goes through the Request, so callbacks such as UserCallback can reach the
 * session from the response alone.
 */
package pl.velvilin.hellozdrowie.dao.logic;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;

import pl.velvilin.hellozdrowie.dao.exception.HelloException;
import pl.velvilin.hellozdrowie.dao.exception.HelloRequestError;

public class Response {

    private final Request mRequest;
    private final String mResponse;
    private final HttpURLConnection mConnection;
    /**
     * Always null after the success constructor; callers check getError() == null to detect
     * success.
     */
    private final HelloRequestError mError;

    /**
     * Constructor for successful Response objects.
     *
     * @param request
     *            the Request this response is for.
     * @param response
     *            the response string.
     * @param connection
     *            If not null, the connection associated with this response.
     */
    Response(Request request, String response, HttpURLConnection connection) {
        mRequest = request;
        mResponse = response;
        mConnection = connection;
        mError = null;
    }

    /**
     * Constructor for error Response objects.
     *
     * @param request
     *            the Request this response is for.
     * @param connection
     *            If not null, the connection associated with this response.
     * @param error
     *                the error
     */
    Response(Request request, HttpURLConnection connection, HelloRequestError error) {
        mRequest = request;
        mResponse = null;
        mConnection = connection;
        mError = error;
    }

    /**
     * Returns the response message.
     */
    public final String getResponseMessage() {
        return mResponse;
    }

    /**
     * Returns the HTTP connection associated with this Response object, if any.
     */
    public final HttpURLConnection getConnection() {
        return mConnection;
    }

    /**
     * Returns the request associated with this Response object.
     * @return the request that this response is the result of.
     */
    public Request getRequest() {
        return mRequest;
    }


    public Session getSession() {
        return mRequest.getSession();
    }

    /**
     * Returns the error (if any) associated with this Response object.
     * @return a HelloRequestError object that describes the error (if any) that occurred during the request.
     */
    public final HelloRequestError getError() {
        return mError;
    }

    static Response fromHttpConnection(HttpURLConnection connection, Request request) {

        InputStream stream = null;

        try {
            int status = connection.getResponseCode();
            // Statuses of 400 and above become an error response whose status and error code are
            // both the HTTP status. For example, a 404 gives code 404, and the message is the
            // error body, or the status line text when there is no error stream.
            if ( status >= 400 ) {
                stream = connection.getErrorStream();
                String body = (stream == null) ? connection.getResponseMessage() : Utility.readStreamToString(stream);
                return new Response(request, connection, new HelloRequestError(status, status, body, connection, null));
            } else {
                stream = connection.getInputStream();
            }

            // Any status below 400 is read as a successful body.
            return createResponsesFromStream(stream, connection, request);

        } catch (HelloException e) {

            return constructErrorResponses(request, connection, e);

        } catch (JSONException e) {

            return constructErrorResponses(request, connection, new HelloException(e));

        } catch (IOException e) {

            return constructErrorResponses(request, connection, new HelloException(e));

        } finally {

            // Runs on every path, including the early error return.
            Utility.closeQuietly(stream);

        }
    }

    static Response createResponsesFromStream(InputStream stream, HttpURLConnection connection, Request requests)
            throws HelloException, JSONException, IOException {

        // A null input stream yields a success Response whose body is the placeholder text input
        // stream is null, not an error.
        String responseString = (stream == null) ? "input stream is null" : Utility.readStreamToString(stream);

        return new Response(requests,responseString,connection);

    }

    /**
     * Constructs an error Response from an exception encountered while building or reading a request.
     * @param request
     * @param connection
     * @param error
     * @return an error response
     */

    static Response constructErrorResponses(Request request, HttpURLConnection connection, HelloException error) {
        // The error carries -1 for both codes and no message, so its message comes from the
        // exception.
        return new Response(request, connection, new HelloRequestError(connection, error));
    }

    @Override
    public String toString() {
        // Asking the connection for its code can throw IOException, which is reported as not
        // received.
        String responseCode;
        try {
            responseCode = "Response: code: " + mConnection.getResponseCode() + " message: " + mResponse;
        } catch (IOException e) {
            responseCode = "Response: not received";
        }
        return responseCode;
    }

}
