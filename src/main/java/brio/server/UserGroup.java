/*
 * Public mutable record pairing a username with an access privilege number.
 */
package brio.server;

final class UserGroup {
    public String m_username = null;
    public int m_accessPriviledge = 0;
}
