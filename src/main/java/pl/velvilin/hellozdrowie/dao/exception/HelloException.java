/*
 * Unchecked exception that the request layer throws and wraps other failures in, so callers need
 * no throws clauses; the four constructors mirror RuntimeException's.
 */
package pl.velvilin.hellozdrowie.dao.exception;

public class HelloException extends RuntimeException {

  static final long serialVersionUID = 1L;

  public HelloException() {
    super();
  }

  public HelloException(String message) {
    super(message);
  }

  public HelloException(String message, Throwable throwable) {
    super(message, throwable);
  }

  public HelloException(Throwable throwable) {
    super(throwable);
  }

}
