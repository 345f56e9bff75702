/*
 * Holds one compile-time constant flag, s_is128EncryptionEnabled, fixed to true.
 */
package brio.server;

class SSLEncryptionMode {

	static public final boolean s_is128EncryptionEnabled = true;

}
