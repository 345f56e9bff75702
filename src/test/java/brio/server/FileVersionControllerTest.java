/*
 * Checks, in two rounds, which files DispatcherAdminImpl.synchronizeFiles sends back for a node's
 * version table. The test builds a dispatcher installation in a temporary folder with ODS.ini, a
 * language bundle, ODS.pwd and two documents, initializes the dispatcher and compares its answer
 * for a fresh node table. It then rewrites one document, adds another, runs the local file updater
 * twice and compares again. Each answer is reduced to a sorted list of original file names with
 * their versions, so the order of the reply does not matter.
 */
package brio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileVersionControllerTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * A node asks the dispatcher to synchronize its files: it gets ODS.ini and ODS.pwd, plus the
     * documents the dispatcher's file check found changed on disk or new, matched by label since
     * the node keeps its documents elsewhere.
     */
    @Test(timeout = 60000)
    public void testSynchronizeFilesSendsChangedAndNewDocuments() throws Exception {
        File dir = m_folder.newFolder("manager");
        String[] subDirs = {"docs", "oce", "temp", "bin", "log"};
        for (int i = 0; i < subDirs.length; i++)
            new File(dir, subDirs[i]).mkdir();
        // ODS.ini selects Cluster_Files_Synched mode and points every directory setting at a
        // subfolder made just above. Each line ends in CRLF.
        write(new File(dir, "ODS.ini"), "BQ_ADMIN_USERNAME=admin\r\nBQ_ADMIN_PASSWORD=12345678901234567890\r\n"
                + "BQ_DOCUMENT_DIRECTORY=" + dir + "/docs\r\nBQ_OCE_DIRECTORY=" + dir + "/oce\r\n"
                + "BQ_TEMP_DIRECTORY=" + dir + "/temp\r\nBQ_EXEC_PATH=" + dir + "/bin\r\n"
                + "BQ_LOG_DIRECTORY=" + dir + "/log\r\nBQ_PORT_NUM=0\r\n"
                + "BQ_CONFIGURATION_MODE=Cluster_Files_Synched\r\nBQ_FILE_SYNCHRONIZATION_PERIOD=600\r\nBQ_LANGUAGE=en\r\n");
        write(new File(dir, "messages/odsi18n_en.properties"), "CHARSET=UTF-8\n");
        write(new File(dir, "ODS.pwd"), "Password_db=secret\r\n");
        File a = write(new File(dir, "docs/a.bqy"), "a1");
        write(new File(dir, "docs/b.bqy"), "b1");

        new ObjectRepositoryImpl();
        DispatcherAdminImpl dispatcher = new DispatcherAdminImpl();
        dispatcher.setServerInstalledDirectory(dir.getPath());
        assertTrue(dispatcher.initialize());
        // Right after initialize, a node table holding everything at version 1 gets only ODS.ini
        // and ODS.pwd back; neither document is in the reply.
        assertEquals("[ODS_INSTALLED_DIRECTORY||ODS.ini 1, ODS_INSTALLED_DIRECTORY||ODS.pwd 1]",
                synchronize(dispatcher));

        write(a, "a2");
        // The modification time is moved 10 s forward so the rewrite shows as a change even on a
        // file system with coarse timestamps.
        a.setLastModified(a.lastModified() + 10000);
        write(new File(dir, "docs/c.bqy"), "c1");
        // LocalFilesUpdater is an inner class, so it is created through the dispatcher instance.
        // onTimeOut is called directly to run the file check on demand.
        DispatcherAdminImpl.LocalFilesUpdater updater = dispatcher.new LocalFilesUpdater(36000);
        updater.onTimeOut();
        updater.onTimeOut();    // nothing changed since: no new version
        // After the check, a.bqy comes back at version 2 and the new c.bqy at version 1, while
        // unchanged b.bqy is absent. The second onTimeOut left a.bqy at 2.
        assertEquals("[BQ_DOCUMENT_DIRECTORY||a.bqy 2, BQ_DOCUMENT_DIRECTORY||c.bqy 1, "
                + "ODS_INSTALLED_DIRECTORY||ODS.ini 1, ODS_INSTALLED_DIRECTORY||ODS.pwd 1]",
                synchronize(dispatcher));
    }

    /**
     * Send the dispatcher the table of a node holding ODS.ini, ODS.pwd, a.bqy and b.bqy at
     * version 1 in its own directories; return the files it answers with, sorted.
     */
    private String synchronize(DispatcherAdminImpl dispatcher) throws Exception {
        // Each call uses a new folder, so the node table starts empty and every entry begins at
        // version 1.
        File nodeDir = m_folder.newFolder();
        FileVersionController node = new FileVersionController();
        node.open(new File(nodeDir, "table").getPath(), true);
        node.newDirectory(nodeDir.getPath(), "ODS_INSTALLED_DIRECTORY");
        node.newDirectory(nodeDir + "/docs", "BQ_DOCUMENT_DIRECTORY");
        String[] files = {"ODS.ini", "ODS.pwd", "docs/a.bqy", "docs/b.bqy"};
        for (int i = 0; i < files.length; i++)
            node.newFileEntry(write(new File(nodeDir, files[i]), "x").getPath(), null, true);

        // Each reply entry becomes its original file name plus its version, so one sorted string
        // captures the whole answer.
        Object[] result = dispatcher.synchronizeFiles(node.getODSVersionFile()).getObjectArray();
        String[] names = new String[result.length];
        for (int i = 0; i < result.length; i++)
            names[i] = ((ODSFile) result[i]).getOriginalFileName() + " " + ((ODSFile) result[i]).getVersionNumber();
        Arrays.sort(names);
        return Arrays.asList(names).toString();
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        // FileWriter uses the platform's default charset; every text written here is plain ASCII.
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }
}
