package com.soldetra.soldetra.rules;

import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.sharefiles.manager.FileManager;
import com.soldetra.soldetra.sharefiles.storage.FileInfo;
import com.soldetra.soldetra.ui.common.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The file server's folder listing, zip download and delete, and the name an upload takes beside a file it would
 * overwrite, on a real folder.
 */
public class FileRulesTest extends AppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listingZippingAndDeletingASharedFolder() throws Exception {
        File root = shared();
        Map<String, String> listed = new TreeMap<>();
        for (FileInfo info : FileManager.listFileInfos(root.getPath())) {
            assertEquals(new File(root, info.name).getPath(), info.path);
            assertEquals(new File(info.path).lastModified(), info.lastModified);
            listed.put(info.name, info.type);
        }
        assertEquals("{empty=dir, photos=dir, 说明.txt=file}", listed.toString());
        assertTrue(FileManager.listFileInfos(new File(root, "missing").getPath()).isEmpty());
        assertTrue(FileManager.listFileInfos(new File(root, "说明.txt").getPath()).isEmpty());

        File zip = new File(tmp.getRoot(), "temp.zip");
        FileManager.zipFiles(Arrays.asList(new File(root, "photos").getPath(), new File(root, "说明.txt").getPath(),
                new File(root, "empty").getPath(), new File(root, "gone.txt").getPath()), zip.getPath());
        assertFalse(FileManager.isZipping(zip.getPath()));
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A");
                entries.put(entry.getName(), text.hasNext() ? text.next() : "");
            }
        }
        assertEquals("{empty/=, photos/=, photos/a.jpg=jpeg bytes, photos/trip/=, photos/trip/b.jpg=more bytes, "
                + "说明.txt=shared notes 共享}", entries.toString());

        assertEquals(2, FileManager.deleteFiles(Arrays.asList(new File(root, "photos").getPath(), new File(root, "empty").getPath())));
        assertFalse(new File(root, "photos").exists());
        assertTrue(new File(root, "说明.txt").exists());
    }

    @Test
    public void aCopyStaysInTheFolderOfItsFile() throws Exception {
        File dir = tmp.newFolder("com.soldetra.release");
        write(new File(dir, "README"), "notes");
        write(new File(dir, "a.txt"), "notes");
        assertEquals(new File(dir, "README - 副本").getPath(), FileUtils.getCopyName(new File(dir, "README").getPath()));
        assertEquals(new File(dir, "a - 副本.txt").getPath(), FileUtils.getCopyName(new File(dir, "a.txt").getPath()));
    }

    private File shared() throws Exception {
        File root = tmp.newFolder("disk");
        write(new File(root, "说明.txt"), "shared notes 共享");
        write(new File(root, "photos/a.jpg"), "jpeg bytes");
        write(new File(root, "photos/trip/b.jpg"), "more bytes");
        new File(root, "empty").mkdirs();
        return root;
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
