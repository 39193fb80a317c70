/*
 * Abstract base that passes null to BaseRequest and implements ConnectionCallbacks.
 */
package app.service;

public abstract class AbstractServiceCall extends BaseRequest implements ConnectionCallbacks {
  public static final int FLAGS = 0;

  protected AbstractServiceCall() {
    super(null);
  }
}
