package com.velvalix.frame.file;

import com.dorlavio.szjc.sdk.sync.ArchiveExtractTask;
import com.velvalix.frame.file.unzip.UnzipListener;
import com.velvalix.frame.file.unzip.UnzipTask;
import com.velvalix.frame.unzip.UnzipManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

/** Unpacking as the sync and book tasks do it: .ppub packages, existing files, a cancelled task. */
public class UnzipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void zip(File f, String... nameAndText) throws Exception {
        f.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameAndText[i]));
                out.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void ppubUnpacksBesideItsFolderAndKeepsOrReplacesExistingFiles() throws Exception {
        File a = tmp.newFolder("a");
        File index = new File(a, "b/index.html");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        File ppub = new File(a, "b/x.ppub");
        zip(ppub, "b/index.html", "new", "b/img/p.png", "png");
        new ArchiveExtractTask(ppub, false).run();
        assertEquals("old", text(index));
        assertEquals("png", text(new File(a, "b/img/p.png")));
        assertFalse(ppub.exists());

        zip(ppub, "b/index.html", "new");
        new ArchiveExtractTask(ppub, true).run();
        assertEquals("new", text(index));

        // an error page saved under the package's name is not a package: nothing is unpacked
        File bad = new File(a, "c/y.ppub");
        bad.getParentFile().mkdirs();
        Files.write(bad.toPath(), "<html>404</html>".getBytes(StandardCharsets.UTF_8));
        new ArchiveExtractTask(bad, true).run();
        assertTrue(bad.exists());
    }

    @Test
    public void cancelledTaskStopsAndLeavesTheQueue() throws Exception {
        File zip = tmp.newFile("book.zip");
        zip(zip, "1.txt", "one", "2.txt", "two", "3.txt", "three");
        File dest = tmp.newFolder("out");
        final List<String> events = new ArrayList<>();
        UnzipManager.getInstance().addTask("book", new UnzipTask("book", zip.getPath(), dest.getPath(), true, new UnzipListener() {
            @Override
            public boolean isCanceled(String name, String targetPath, String entryName) {
                return entryName.equals("2.txt");
            }

            @Override
            public void onError(String name, String error) {
                events.add("error " + error);
            }

            @Override
            public void onComplete(String name) {
                events.add("complete");
            }
        }));
        long end = System.currentTimeMillis() + 5000;
        while (UnzipManager.getInstance().isUnzipping("book") && System.currentTimeMillis() < end) Thread.sleep(10);
        assertFalse(UnzipManager.getInstance().isUnzipping("book"));
        assertTrue(new File(dest, "1.txt").exists());
        assertFalse(new File(dest, "2.txt").exists());
        assertFalse(new File(dest, "3.txt").exists());
        assertEquals("[error canceled]", events.toString());
    }
}
