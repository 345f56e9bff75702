package brio.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * FileVersionController keeps the version table of the files a server shares with the rest
 * of the cluster: directories registered under a label (ODS_INSTALLED_DIRECTORY,
 * BQ_DOCUMENT_DIRECTORY ...) and, for each file in them, a version and the modification time
 * recorded with it. A file is known elsewhere as "LABEL||name", since each server has its own
 * paths. The table lives in the installed directory, one line per entry:
 * "D\tlabel\tdirectory" and "F\tversion\tlastModified\tfile", paths absolute and normalised.
 */
final class FileVersionController {

    /**
     * Bare name of the version file.
     */
    private static final String VERSION_FILE_NAME = "ODSFileVersion.txt";

    /**
     * Separator between the label and the name of a system independent file name.
     */
    private static final String SEPARATOR = "||";

    /**
     * Directory path by label.
     */
    private Hashtable m_directories = new Hashtable();

    /**
     * FileEntry by file path.
     */
    private Hashtable m_files = new Hashtable();

    /**
     * The version file save() writes, null until the table is opened.
     */
    private String m_fileName = null;

    /**
     * One registered file.
     */
    private static final class FileEntry {
        int m_version = 0;
        long m_lastModified = 0;
    }

    /**
     * Build the system independent name of a file, "LABEL||name".
     */
    public static String makeSystemIndepFileName(String label, String fileName) {
        return label + SEPARATOR + fileName;
    }

    /**
     * Test whether a directory is registered.
     */
    public boolean directoryExists(String directory) {
        return m_directories.containsValue(normalize(directory));
    }

    /**
     * Return the files this table has newer than the other table, and those the other table
     * lacks when includeMissing is set; null when there are none.
     */
    public ODSFile[] diff(FileVersionController controller, boolean includeMissing) {
        Vector files = new Vector();

        for (Enumeration paths = m_files.keys(); paths.hasMoreElements(); ) {
            ODSFile file = getFile((String) paths.nextElement());
            FileEntry other = null;

            if (file == null)
                continue;
            try {
                other = (FileEntry) controller.m_files.get(
                        controller.getLocalFileName(file.getOriginalFileName()));
            } catch (DirectoryNotFoundException e) {
                // The other side has no such directory, so it lacks the file.
            }
            if (other == null ? includeMissing : other.m_version < file.getVersionNumber())
                files.addElement(file);
        }
        if (files.isEmpty())
            return null;

        ODSFile[] result = new ODSFile[files.size()];
        files.copyInto(result);
        return result;
    }

    /**
     * Test whether a file is registered.
     */
    public boolean fileExists(String fileName) {
        return m_files.containsKey(normalize(fileName));
    }

    /**
     * Return a registered file with its system independent name and version, or null when it
     * or its directory is not registered.
     */
    public ODSFile getFile(String fileName) {
        String path = normalize(fileName);
        FileEntry entry = (FileEntry) m_files.get(path);
        File file = new File(path);

        if (entry == null)
            return null;
        for (Enumeration labels = m_directories.keys(); labels.hasMoreElements(); ) {
            String label = (String) labels.nextElement();

            if (m_directories.get(label).equals(file.getParent())) {
                ODSFile odsFile = new ODSFile(path);
                odsFile.setOriginalFileName(makeSystemIndepFileName(label, file.getName()));
                odsFile.setVersionNumber(entry.m_version);
                return odsFile;
            }
        }
        return null;
    }

    /**
     * Return the registered files changed on disk since recorded, limited to fileNames when
     * given, each with its version raised.
     */
    public ODSFileList getLocalModifiedFileList(String[] fileNames) {
        ODSFileList list = new ODSFileList();
        Object[] paths = (fileNames != null) ? fileNames : m_files.keySet().toArray();

        for (int i = 0; i < paths.length; i++) {
            String path = normalize((String) paths[i]);
            FileEntry entry = (FileEntry) m_files.get(path);
            long lastModified = new File(path).lastModified();

            if (entry != null && lastModified != 0 && lastModified != entry.m_lastModified) {
                entry.m_version++;
                entry.m_lastModified = lastModified;

                ODSFile file = getFile(path);
                if (file != null)
                    list.addODSFile(file);
            }
        }
        return list;
    }

    /**
     * Return the version file, saved, to send to another server.
     */
    public ODSFile getODSVersionFile() {
        save();

        ODSFile file = new ODSFile(m_fileName);
        file.setOriginalFileName(makeSystemIndepFileName("ODS_INSTALLED_DIRECTORY", VERSION_FILE_NAME));
        return file;
    }

    /**
     * Return the bare name of the version file.
     */
    public String getVersionFileName() {
        return VERSION_FILE_NAME;
    }

    /**
     * Register a directory under its label, in place of the label's previous directory.
     */
    public void newDirectory(String directory, String label) {
        m_directories.put(label, normalize(directory));
    }

    /**
     * Register a file, in a registered directory, with version 1. The callers pass no file
     * content, and every entry has a version of its own.
     */
    public void newFileEntry(String fileName, ODSFile file, boolean individualVersion)
            throws DirectoryNotFoundException, CantRegisterFileToSystemException {
        String path = normalize(fileName);

        if (!new File(path).exists())
            throw new CantRegisterFileToSystemException();
        setEntry(path, false);
    }

    /**
     * Load this server's table from its version file.
     */
    public void open() {
        open(normalize(SystemEnvironment.getInstalledDirectory() + File.separator + VERSION_FILE_NAME), true);
    }

    /**
     * Load a table from a file; save() writes back to it only if it is this server's own.
     */
    public void open(String fileName, boolean isOwnFile) {
        m_directories.clear();
        m_files.clear();
        if (isOwnFile)
            m_fileName = fileName;

        try {
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            String line;

            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t", 4);

                if (fields[0].equals("D")) {
                    m_directories.put(fields[1], fields[2]);
                } else {
                    FileEntry entry = new FileEntry();
                    entry.m_version = Integer.parseInt(fields[1]);
                    entry.m_lastModified = Long.parseLong(fields[2]);
                    m_files.put(fields[3], entry);
                }
            }
            in.close();
        } catch (FileNotFoundException e) {
            // No table yet: start with an empty one.
        } catch (IOException e) {
            Log.logException("Can't read the file version table " + fileName, e);
        }
    }

    /**
     * Write the table to the version file, reading it first if it was not opened yet.
     */
    public void save() {
        if (m_fileName == null)
            open();

        try {
            PrintWriter out = new PrintWriter(new FileWriter(m_fileName));

            for (Enumeration labels = m_directories.keys(); labels.hasMoreElements(); ) {
                String label = (String) labels.nextElement();
                out.println("D\t" + label + "\t" + m_directories.get(label));
            }
            for (Enumeration paths = m_files.keys(); paths.hasMoreElements(); ) {
                String path = (String) paths.nextElement();
                FileEntry entry = (FileEntry) m_files.get(path);
                out.println("F\t" + entry.m_version + "\t" + entry.m_lastModified + "\t" + path);
            }
            out.close();
        } catch (IOException e) {
            Log.logException("Can't save the file version table " + m_fileName, e);
        }
    }

    /**
     * Put the file's content in the local directory its label maps to and record it, with the
     * file's version when it carries one.
     */
    public void updateFile(ODSFile file, boolean newVersion)
            throws DirectoryNotFoundException, CantRegisterFileToSystemException {
        String path = getLocalFileName(file.getOriginalFileName());

        // A file received empty has no local file; one already in place is not copied onto itself.
        if (file.getFileName() == null
                || (!normalize(file.getFileName()).equals(path) && !file.copyTo(new File(path))))
            throw new CantRegisterFileToSystemException();

        FileEntry entry = setEntry(path, newVersion);
        if (file.getVersionNumber() > 0)
            entry.m_version = file.getVersionNumber();
    }

    /**
     * Record that a local file, given by path or by "LABEL||name", was rewritten; its version
     * goes up when newVersion is set.
     */
    public void updateFileEntry(String fileName, boolean newVersion) throws DirectoryNotFoundException {
        if (m_fileName == null)
            open();
        setEntry(getLocalFileName(fileName), newVersion);
    }

    /**
     * Return the local path of a file given by path or by "LABEL||name".
     */
    private String getLocalFileName(String fileName) throws DirectoryNotFoundException {
        int index = fileName.indexOf(SEPARATOR);

        if (index < 0)
            return normalize(fileName);

        String directory = (String) m_directories.get(fileName.substring(0, index));
        if (directory == null)
            throw new DirectoryNotFoundException();
        return normalize(directory + File.separator + fileName.substring(index + SEPARATOR.length()));
    }

    private static String normalize(String fileName) {
        return new File(fileName).getAbsoluteFile().toPath().normalize().toString();
    }

    /**
     * Record a file's modification time, registering it in its directory with version 1 if new.
     */
    private FileEntry setEntry(String path, boolean newVersion) throws DirectoryNotFoundException {
        File file = new File(path);

        if (!m_directories.containsValue(file.getParent()))
            throw new DirectoryNotFoundException();

        FileEntry entry = (FileEntry) m_files.get(path);
        if (entry == null) {
            entry = new FileEntry();
            m_files.put(path, entry);
        }
        if (newVersion || entry.m_version == 0)
            entry.m_version++;
        entry.m_lastModified = file.lastModified();
        return entry;
    }
}
