/*
 * Status result marked invalid that carries an integer provider status. Equality and the hash are
 * based on that number alone.
 */
package app.sms;

public final class InvalidStatus
  implements StatusResult
{
  public final int providerStatus;
  
  public InvalidStatus(int providerStatus)
  {
    this.providerStatus = providerStatus;
  }
  
  public final boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    if (!(other instanceof InvalidStatus)) {
      return false;
    }
    InvalidStatus invalid = (InvalidStatus)other;
    return providerStatus == invalid.providerStatus;
  }
  
  public final int hashCode()
  {
    return Integer.hashCode(providerStatus);
  }
  
  /**
   * Renders the class label with the number, for example Invalid(providerStatus=5).
   */
  public final String toString()
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("Invalid(providerStatus=");
    localStringBuilder.append(providerStatus);
    localStringBuilder.append(')');
    return localStringBuilder.toString();
  }
}
