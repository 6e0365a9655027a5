/*
 * Runs licence reads and writes over a real UDP exchange: each test starts stubs/PingDaemon.java
 * in a separate JVM, so a stored registration lasts for one test only, and stops it afterwards.
 * That relative path needs the project root as the working directory.
 */
package Util;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Tests of what goes through the ping daemon, here the stand-in in stubs/. */
public class PingDaemonTest
{
    Properties saved;
    PrintStream out = System.out;
    Process daemon;

    @Before
    public void startDaemon() throws Exception {
        saved = (Properties) System.getProperties().clone();
        // With install.dir unset, findIntravueDir falls back to its default directory rather than
        // a temporary folder left by another test.
        System.clearProperty("install.dir");
        // Stderr is merged so this reader sees the listening line; blocking on that line keeps
        // requests from going out before the socket is bound.
        daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/PingDaemon.java").redirectErrorStream(true).start();
        // its first line says that it listens
        new BufferedReader(new InputStreamReader(daemon.getInputStream())).readLine();
    }

    @After
    public void stopDaemon() throws Exception {
        daemon.destroy();
        daemon.waitFor();
        System.setProperties(saved);
        System.setOut(out);
    }

    @Test
    public void writeThroughDaemon() throws Exception {
        assertTrue(ProductKeyInfoFromPingDaemon.writeRegnUsingDaemon("3ALT2XX03EDA000D000098999", "REGN", "123"));
        // Stopping here leaves the port unbound, so the second write gets no reply; @After then
        // destroys a process that has already ended.
        stopDaemon();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Log writes to System.err, so the failure message lands in this buffer.
        System.setErr(new PrintStream(log, true));
        try {
            assertFalse(ProductKeyInfoFromPingDaemon.writeRegnUsingDaemon("3ALT2XX03EDA000D000098999", "REGN", "123"));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("no response from ping daemon to registration write request"));
    }

    @Test
    public void readFromDaemon() {
        ProductKeyInfoFromPingDaemon.writeRegnUsingDaemon("3ALT2XX03EDA000D000098999", "REGN", "123");
        ProductKeyInfoFromPingDaemon pki = new ProductKeyInfoFromPingDaemon();
        assertEquals("3ALT2XX03EDA000D000098999", pki.productKey);
        assertEquals("REGN", pki.regnCode);
        assertEquals("123", pki.scv);
        // verifies is 0 because the daemon's dongle check reply always carries 0.
        assertEquals(0, pki.verifies);
    }

    @Test
    public void daemonExchangesCloseTheirSockets() {
        File fds = new File("/proc/self/fd");
        // One read happens before the baseline, so descriptors opened once, on first use, are not
        // counted as leaks.
        new ProductKeyInfoFromPingDaemon();
        int before = fds.list().length;
        for (int i = 0; i < 20; i++) {
            ProductKeyInfoFromPingDaemon.writeRegnUsingDaemon("3ALT2XX03EDA000D000098999", "REGN", "123");
            new ProductKeyInfoFromPingDaemon();
        }
        // Forty exchanges are made, so a socket left open by each one would add far more than the
        // allowed 10.
        assertTrue(fds.list().length < before + 10);
    }

    @Test
    public void updateRegnStoresThroughDaemon() {
        assertTrue(ProductKeyInfoFromPingDaemon.updateRegn("3ALT2XX03EDA000D000098998", "REGN2", "456"));
        ProductKeyInfoFromPingDaemon pki = new ProductKeyInfoFromPingDaemon();
        assertEquals("3ALT2XX03EDA000D000098998", pki.productKey);
        assertEquals("REGN2", pki.regnCode);
        assertEquals("456", pki.scv);
    }

    @Test
    public void mainStoresItsLastRegistration() {
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        System.setOut(new PrintStream(stdout, true));
        ProductKeyInfoFromPingDaemon.main(new String[0]);
        assertTrue(stdout.toString().contains("verifies=0\n"));
        stdout.reset();
        // The second run finds the registration that the first run wrote into the same daemon.
        ProductKeyInfoFromPingDaemon.main(new String[0]);
        assertTrue(stdout.toString().contains("productKey=3ALT2XX03EDA000D000098999\n"));
        assertTrue(stdout.toString().contains("scv=1512012893\n"));
    }
}
