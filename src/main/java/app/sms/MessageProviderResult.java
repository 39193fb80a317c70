/*
 * Declares no members; implementing types are only tagged by it.
 */
package app.sms;

public interface MessageProviderResult {}
