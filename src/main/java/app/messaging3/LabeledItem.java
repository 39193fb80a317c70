/*
 * Single-method interface: implementers return a String from label().
 */
package app.messaging3;

public interface LabeledItem {
    String label();
}
