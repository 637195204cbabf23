/*
 * Checks FileUtil.unZip on an in-memory zip holding a top-level file, a directory entry and a file
 * inside that directory. It extracts them into a destination that does not exist yet.
 */
package com.telmerex.globalLibrary.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unZipWritesNestedEntries() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bytes);
        zos.putNextEntry(new ZipEntry("skin.xml"));
        zos.write("<skin/>".getBytes("UTF-8"));
        // The name ends in '/', so unZip only creates the folder.
        zos.putNextEntry(new ZipEntry("drawable-hdpi/"));
        zos.putNextEntry(new ZipEntry("drawable-hdpi/bg.png"));
        zos.write(new byte[] { 1, 2, 3 });
        zos.close();
        // Neither skin nor 3 exists; the first file's parent mkdirs creates them.
        File dest = new File(tmp.getRoot(), "skin/3");

        FileUtil.unZip(new ByteArrayInputStream(bytes.toByteArray()), dest.getPath());

        assertEquals("<skin/>", new String(Files.readAllBytes(new File(dest, "skin.xml").toPath()), "UTF-8"));
        assertEquals(3, new File(dest, "drawable-hdpi/bg.png").length());
        // Two regular files; listFilePath recurses into drawable-hdpi and lists no directories.
        assertEquals(2, FileUtil.listFilePath(dest.getPath()).size());
    }
}
