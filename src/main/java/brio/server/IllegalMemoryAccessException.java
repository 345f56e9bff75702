/*
 * Checked exception type that adds nothing beyond what Exception provides.
 */
package brio.server;

public class IllegalMemoryAccessException extends Exception {
}
