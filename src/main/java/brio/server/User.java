/*
 * Stores a username and password, but every access query returns a fixed answer: privilege 1, a
 * single named document, and every document accessible.
 */
package brio.server;

final class User {
    private String m_username = null;

    private String m_password = null;

    public User(String userName, String password) {
        m_username = userName;
        m_password = password;
    }

    public int getAccessPriviledge(String docName) {
        return 1;
    }

    public String[] getAccessibleDocuments() {
        String[] documents = new String[1];
        documents[0] = "Astro Document";
        return documents;
    }

    public UserGroup[] getUserGroups() {
        // Returns null rather than an empty array, so callers must check before iterating.
        return null;
    }

    public boolean isDocumentAccessible(String docName) {
        return true;
    }
}
