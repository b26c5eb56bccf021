/*
 * A checked exception that carries only a message.
 */
package mellevex.exception;

public
class IMException extends Exception {

  public
  IMException(String message) {
    super(message);
  }
}
