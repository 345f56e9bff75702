/*
 * Public checked exception type that adds no fields or behaviour.
 */
package brio.server;

public class InvalidUserException extends Exception {
}
