/*
 * Abstract base that passes null to BaseRequest and implements ServiceSpec.
 */
package app.service;

public abstract class BaseServiceConnection extends BaseRequest implements ServiceSpec {
  public static final int FLAGS = 0;

  protected BaseServiceConnection() {
    super(null);
  }
}
