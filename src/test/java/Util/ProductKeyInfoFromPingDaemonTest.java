/*
 * Checks how a ProductKeyInfoFromPingDaemon finds its licence without starting the daemon: from
 * the registration file or from the site license in ivserver.properties under a temporary
 * install.dir. It then checks the key tests, the hash checks and main. Each test may change System
 * properties, stdout and stderr, and the @Before and @After pair puts them back so that state does
 * not carry into the next test.
 */
package Util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProductKeyInfoFromPingDaemonTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Properties saved;
    PrintStream out = System.out, err = System.err;

    @Before
    public void saveProperties() {
        saved = (Properties) System.getProperties().clone();
    }

    @After
    public void restore() {
        System.setProperties(saved);
        System.setOut(out);
        System.setErr(err);
    }

    static void write(File f, String text) throws Exception {
        // Creates missing directories such as autoip/reg, and overwrites any earlier content.
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /**
     * Redirects stdout when the flag is true and stderr otherwise; restore puts the stream back
     * after the test.
     */
    static ByteArrayOutputStream capture(boolean stdout) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (stdout)
            System.setOut(new PrintStream(buf, true));
        else
            System.setErr(new PrintStream(buf, true));
        return buf;
    }

    /** An instance whose fields the test sets, with an install directory that holds nothing. */
    ProductKeyInfoFromPingDaemon withKey(String pk) throws Exception {
        // Setting productKey after construction lets a check run on any chosen key without a
        // matching registration.
        System.setProperty("install.dir", tmp.newFolder().getPath());
        ProductKeyInfoFromPingDaemon pki = new ProductKeyInfoFromPingDaemon();
        pki.productKey = pk;
        return pki;
    }

    @Test
    public void readsTheRegistrationFile() throws Exception {
        File dir = tmp.newFolder();
        System.setProperty("install.dir", dir.getPath());
        File reg = new File(dir, "autoip/reg/registration.txt");
        write(reg, "pk=3ALT2XX03EDA000D000098999\nregn=00000000000000000000000000000000\nscv=123\n");
        ProductKeyInfoFromPingDaemon pki = new ProductKeyInfoFromPingDaemon();
        assertEquals("3ALT2XX03EDA000D000098999", pki.productKey);
        assertEquals("00000000000000000000000000000000", pki.regnCode);
        assertEquals("123", pki.scv);
        // The key code is the machine's MAC, not anything in the file.
        assertEquals(LinuxApp.macAsKeyCode(), pki.keyCode);
        // The stored regn and scv are not accepted by the checks, so neither verifies nor
        // scvVerifies is set.
        assertNotEquals(1, pki.verifies);
        assertFalse(pki.scvVerifies);

        write(reg, "pk=3ALT2XX03EDA000D000098999\nscv=123\n");
        // Without a regn line the file is not accepted, and productKey comes back empty.
        assertEquals("", new ProductKeyInfoFromPingDaemon().productKey);

        // updateRegn writes the file that is read, in the install directory found
        assertTrue(ProductKeyInfoFromPingDaemon.updateRegn("3ALT2XX03EDA000D000098998", "REGN", "456"));
        assertEquals("3ALT2XX03EDA000D000098998", new ProductKeyInfoFromPingDaemon().productKey);
    }

    @Test
    public void readsTheSiteLicense() throws Exception {
        File dir = tmp.newFolder();
        System.setProperty("install.dir", dir.getPath());
        File props = new File(dir, "ivserver.properties");
        write(props, "site.license.v1=3ALT2XX03EDA000D000098999\nsite.license.v2=REGN\n" +
            "site.license.v3=KEYCODE\nsite.license.hash=0000\n");
        ByteArrayOutputStream log = capture(false);
        // With no registration file in this directory, the fields come from the site.license.v1 to
        // v3 entries.
        ProductKeyInfoFromPingDaemon pki = new ProductKeyInfoFromPingDaemon();
        assertTrue(log.toString().contains("site license in ivserver.properties"));
        assertEquals("3ALT2XX03EDA000D000098999", pki.productKey);
        assertEquals("REGN", pki.regnCode);
        assertEquals("KEYCODE", pki.keyCode);
        assertEquals(0, pki.verifies);

        String hash = pki.calcSiteLicenseHash();
        System.setProperty("site.license.hash", "1111");
        // site.license.hash is left out of the hash, so changing it leaves the result the same,
        // while v2 is part of it; the values are read from System properties at call time.
        assertEquals(hash, pki.calcSiteLicenseHash());
        System.setProperty("site.license.v2", "OTHER");
        assertNotEquals(hash, pki.calcSiteLicenseHash());

        // a changed file is loaded again
        write(props, "site.license.v1=3ALT2XX03EDA000D000098998\nsite.license.hash=0000\n");
        // File times can be coarse, so a rewrite in the same second could keep lastModified;
        // moving it 2 seconds on makes updateCacheIfNeeded see a changed file and reload it.
        props.setLastModified(props.lastModified() + 2000);
        assertEquals("3ALT2XX03EDA000D000098998", new ProductKeyInfoFromPingDaemon().productKey);
    }

    @Test
    public void obsoleteKeys() throws Exception {
        ProductKeyInfoFromPingDaemon pki = withKey("3ALQ2AX03EDA880D127598994");
        System.setProperty("registration.auth", "00000000000000000000000000000000");
        // The check also records its result in obsoletedPK.
        assertTrue(pki.productKeyObsoleted());
        assertTrue(pki.obsoletedPK);
        pki.productKey = "4ALQ2AX03EDA880D127598994";
        assertTrue(pki.productKeyObsoleted());
        pki.productKey = "3ALT2XX03EDA000D000098999";
        assertFalse(pki.productKeyObsoleted());
    }

    @Test
    public void expiredSubscription() throws Exception {
        ProductKeyInfoFromPingDaemon pki = withKey("3ALQD");
        // A key only five characters long already counts as expired, like the full key with D in
        // the same place; with 2 there it does not.
        assertTrue(pki.expiredSubscription());
        pki.productKey = "3ALQDXX03EDA999D283998968";
        assertTrue(pki.expiredSubscription());
        pki.productKey = "3ALQ2XX03EDA999D283998968";
        assertFalse(pki.expiredSubscription());
    }

    @Test
    public void hashChecksRefuseWhatDoesNotMatch() {
        byte [] pk = "3ALV2GX03EDA000D000099011".getBytes();
        byte [] mac = ProductKeyInfoFromPingDaemon.hex2Bytes("F0AD4E015007");
        byte [] regn = ProductKeyInfoFromPingDaemon.hex2Bytes("FFFFFFFFA24EF5A0C38E1FC4D13771CB");
        // hex2Bytes and bytes2Hex round-trip, with the hex in uppercase.
        assertEquals("F0AD4E015007", ProductKeyInfoFromPingDaemon.bytes2Hex(mac));
        // Each check is given values that do not belong together and must answer false.
        assertFalse(ProductKeyInfoFromPingDaemon.validSHAHash(pk, mac, regn));
        assertFalse(ProductKeyInfoFromPingDaemon.validHash(pk, mac, regn));
        assertFalse(ProductKeyInfoFromPingDaemon.validSvc("3ALU2XX03EDA999D283998968", 1512016733L));
        assertFalse(ProductKeyInfoFromPingDaemon.validSvc("3ALV2GX03EDA000D000099011", 1512080886L));
    }

    /**
     * The time limit bounds the run, because each daemon request here gets no reply.
     */
    @Test(timeout = 30000)
    public void mainWithoutDaemon() {
        System.clearProperty("install.dir");
        ByteArrayOutputStream stdout = capture(true), log = capture(false);
        ProductKeyInfoFromPingDaemon.main(new String[0]);
        String[] lines = stdout.toString().split("\n");
        assertEquals("ProductKeyInfoFromPingDaemon.main()", lines[0]);
        assertTrue(lines[1].startsWith("keyCode="));
        assertTrue(lines[6].startsWith("scvVerifies="));
        // main tries both the dongle check and the registration write even with no daemon, and
        // logs each failure.
        assertTrue(log.toString().contains("no response from ping daemon to dongle check request"));
        assertTrue(log.toString().contains("no response from ping daemon to registration write request"));
    }
}
