package app.messaging3;

/**
 * Empty marker interface: it declares no methods or constants.
 */
public interface RecipientMarker {}
