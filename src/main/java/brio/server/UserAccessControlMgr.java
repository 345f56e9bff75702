/*
 * Provides a login check that rejects every username and password pair.
 */
package brio.server;

final class UserAccessControlMgr {
    public boolean login(String username, String password) {
        return false;
    }
}
