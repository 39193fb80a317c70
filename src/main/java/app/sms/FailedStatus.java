/*
 * Status result for a failure that carries an integer provider status. Equality and the hash are
 * based on that number alone.
 */
package app.sms;

public final class FailedStatus
  implements StatusResult
{
  public final int providerStatus;
  
  public FailedStatus(int providerStatus)
  {
    this.providerStatus = providerStatus;
  }
  
  public final boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    if (!(other instanceof FailedStatus)) {
      return false;
    }
    FailedStatus failed = (FailedStatus)other;
    return providerStatus == failed.providerStatus;
  }
  
  public final int hashCode()
  {
    return Integer.hashCode(providerStatus);
  }
  
  /**
   * Renders the class label with the number, for example Failed(providerStatus=5).
   */
  public final String toString()
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("Failed(providerStatus=");
    localStringBuilder.append(providerStatus);
    localStringBuilder.append(')');
    return localStringBuilder.toString();
  }
}
