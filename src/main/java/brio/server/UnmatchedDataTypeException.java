/*
 * Declares a checked exception with no message or data of its own.
 */
package brio.server;

public class UnmatchedDataTypeException extends Exception {
}
