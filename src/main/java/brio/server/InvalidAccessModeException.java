/*
 * Package-private checked exception type that adds no fields or behaviour.
 */
package brio.server;

class InvalidAccessModeException extends Exception {

}
