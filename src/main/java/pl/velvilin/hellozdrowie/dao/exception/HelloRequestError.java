/*
 * Holds one failed request as a record that cannot change: the HTTP status, an error code, a
 * message, the connection and the HelloException behind the failure. The two shorter constructors
 * chain to the full one. They use -1 for codes that are not known and wrap any other exception in
 * a HelloException, so getException always returns that type.
 */
package pl.velvilin.hellozdrowie.dao.exception;

import java.net.HttpURLConnection;

public class HelloRequestError {

  public static final int AUTHORIZATION_REQUIRED_CODE = 401;
  /**
   * -1 marks a code that was not available, for example when the request failed before any HTTP
   * status was read.
   */
  public static final int INVALID_ERROR_CODE = -1;
  public static final int INVALID_HTTP_STATUS_CODE = -1;

  private final HttpURLConnection connection;
  private final int requestStatusCode;
  private final int errorCode;
  private final String errorMessage;
  private final HelloException exception;
  private final boolean shouldNotifyUser;

  public HelloRequestError(int requestStatusCode, int errorCode, String errorMessage, HttpURLConnection connection, HelloException exception) {
    this.requestStatusCode = requestStatusCode;
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.connection = connection;
    this.exception = exception;
    // Every constructor shown ends here, so shouldNotifyUser is always true.
    this.shouldNotifyUser = true;
  }

  public HelloRequestError(HttpURLConnection connection, Exception exception) {
    this(INVALID_HTTP_STATUS_CODE, INVALID_ERROR_CODE, null, connection,
        (exception instanceof HelloException)
            ? (HelloException) exception
            : new HelloException(exception));
  }

  public HelloRequestError(int errorCode, String errorMessage, HttpURLConnection connection, Exception exception) {
    this(INVALID_HTTP_STATUS_CODE, errorCode, errorMessage, connection,
        (exception instanceof HelloException)
            ? (HelloException) exception
            : new HelloException(exception));
  }

  public boolean shouldNotifyUser() {
    return shouldNotifyUser;
  }

  public int getRequestStatusCode() {
    return requestStatusCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    // With no stored message, as after the two-argument constructor, this falls back to the
    // wrapped exception's localized message.
    if (errorMessage != null) {
      return errorMessage;
    } else {
      return exception.getLocalizedMessage();
    }
  }

  public HttpURLConnection getConnection() {
    return connection;
  }

  public HelloException getException() {
    return exception;
  }

}
