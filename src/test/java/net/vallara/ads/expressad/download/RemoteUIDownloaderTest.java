/*
 * Writes a zip with one stored entry, changes one bit inside the entry's data so it no longer
 * matches its CRC, and checks that RemoteUIDownloader.unzip returns false for it.
 */
package net.vallara.ads.expressad.download;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class RemoteUIDownloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aThemeZipWithACorruptEntryIsNotTakenAsUnpacked() throws Exception {
        byte[] content = "<LinearLayout/>".getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(content);
        ZipEntry entry = new ZipEntry("layout.xml");
        // STORED keeps the text uncompressed, so it can be found in the file bytes. A stored entry
        // needs its size and CRC set before it is written.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(content.length);
        entry.setCrc(crc.getValue());
        File zip = folder.newFile("theme.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(entry);
        out.write(content);
        out.close();
        // one byte of the entry arrives changed
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // ISO-8859-1 maps each byte to one char, so the index found is a byte offset. The entry
        // name does not contain the text, so the match is the data, and +1 flips the lowest bit of
        // its second byte.
        bytes[new String(bytes, StandardCharsets.ISO_8859_1).indexOf("<LinearLayout/>") + 1] ^= 1;
        Files.write(zip.toPath(), bytes);

        // Only unzip is called, so empty constructor strings are enough.
        assertFalse(new RemoteUIDownloader("", "").unzip(zip, new File(folder.getRoot(), "theme.tmp")));
    }
}
