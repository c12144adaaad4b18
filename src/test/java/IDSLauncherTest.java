/*
 * Tests the launcher end to end by building a client jar from the compiled com/ids/winmo classes,
 * serving that jar and a versions page from a local HTTP server, and starting the launcher as a
 * separate java process in a fresh folder with its output captured in a log file. The child's HTTP
 * proxy properties send its requests to that server, or to a closed port to simulate having no
 * network. Each test polls the log for marker lines, then checks the folder's jar and
 * ids_winmo.conf, and the child is killed after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.swt.SWT;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ids.winmo.IDSWinMo;

/**
 * Runs IDSLauncher as its users do, a child java process in a working folder, against the stand-in
 * fleet portal server (stubs/VersionServer.java) that serves the stand-in client (stubs/com/ids/winmo).
 */
public class IDSLauncherTest {

	/**
	 * Set once by startServer and shared by all tests: the served folder, the server's port and
	 * the jar bytes that a download must reproduce.
	 */
	static File site;
	static int serverPort;
	static byte[] clientJar;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Replaced by each launch, which first kills any earlier child so that two launchers never
	 * overlap, for example on port 4444.
	 */
	Process child;
	File log;

	@BeforeClass
	public static void startServer() throws Exception {
		site = Files.createTempDirectory("site").toFile();
		new File(site, "winmo").mkdir();
		// The classes must sit in a directory, since listFiles below walks com/ids/winmo inside
		// it.
		File classes = new File(IDSWinMo.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File jar = new File(site, "winmo/" + IDSLauncher.FN_CLIENT_JAR);
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (File f : new File(classes, "com/ids/winmo").listFiles()) {
			out.putNextEntry(new JarEntry("com/ids/winmo/" + f.getName()));
			out.write(Files.readAllBytes(f.toPath()));
		}
		out.close();
		clientJar = Files.readAllBytes(jar.toPath());
		serverPort = freePort();
		VersionServer.main(new String[] {serverPort + "", site.getPath()});
	}

	/**
	 * Port 0 lets the system choose a free port; it is closed again, so nothing listens there and
	 * it can serve as an unreachable proxy.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	@After
	public void endChild() throws Exception {
		// Waits up to 30 seconds so the process has ended before the next launch or test.
		if (child != null) child.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
	}

	void serve(String version) throws Exception {
		// The page holds major and minor joined by a comma, so "1,29" is expected to end up as
		// versionMajor 1 and versionMinor 29.
		Files.write(new File(site, "winmo/" + IDSLauncher.PAGE_VERSIONS).toPath(), version.getBytes());
	}

	/**
	 * A null version gives an empty folder; "1.30" writes a conf with major 1 and minor 30 plus a
	 * copy of the served jar.
	 */
	File folder(String localVersion) throws Exception {
		File dir = tmp.newFolder();
		if (localVersion != null) {
			String[] v = localVersion.split("\\.");
			Files.write(new File(dir, "ids_winmo.conf").toPath(), ("versionMajor=" + v[0] + "\nversionMinor=" + v[1] + "\n").getBytes());
			Files.write(new File(dir, IDSLauncher.FN_CLIENT_JAR).toPath(), clientJar);
		}
		return dir;
	}

	void launch(File dir, int proxyPort) throws Exception {
		endChild();
		String classPath = new File(IDSLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
			+ File.pathSeparator + new File(SWT.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		log = tmp.newFile();
		child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
			"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + proxyPort, "IDSLauncher")
			.directory(dir).redirectErrorStream(true).redirectOutput(log).start();
	}

	String output() throws Exception {
		return new String(Files.readAllBytes(log.toPath()));
	}

	boolean waitFor(String text) throws Exception {
		// Rereads the whole log every 200 ms for up to 30 seconds.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			if (output().contains(text)) return true;
		}
		return false;
	}

	void assertConf(File dir, String major, String minor) throws Exception {
		Properties conf = new Properties();
		conf.load(new FileInputStream(new File(dir, "ids_winmo.conf")));
		assertEquals(major, conf.getProperty("versionMajor"));
		assertEquals(minor, conf.getProperty("versionMinor"));
	}

	@Test
	public void updatesAndLaunches() throws Exception {
		serve("1,29");
		File dir = folder(null);
		launch(dir, serverPort);
		assertTrue(output(), waitFor("IDSWinMo started"));
		assertArrayEquals(clientJar, Files.readAllBytes(new File(dir, IDSLauncher.FN_CLIENT_JAR).toPath()));
		assertConf(dir, "1", "29");
	}

	@Test
	public void downloadsOnlyANewerVersion() throws Exception {
		serve("2,0");
		File dir = folder("1.30");
		// Replacing the jar with "old" means the later byte comparison can only pass if a download
		// happened.
		Files.write(new File(dir, IDSLauncher.FN_CLIENT_JAR).toPath(), "old".getBytes());
		launch(dir, serverPort);
		assertTrue(output(), waitFor("IDSWinMo started"));
		assertTrue(output().contains("Update downloaded"));
		assertArrayEquals(clientJar, Files.readAllBytes(new File(dir, IDSLauncher.FN_CLIENT_JAR).toPath()));
		assertConf(dir, "2", "0");

		// A server version equal to or older than the local 1.30 must not trigger a download.
		for (String version : new String[] {"1,30", "1,29"}) {
			serve(version);
			launch(folder("1.30"), serverPort);
			assertTrue(output(), waitFor("IDSWinMo started"));
			assertFalse(version, output().contains("Update downloaded"));
		}
	}

	@Test
	public void startsOfflineWithTheLocalVersion() throws Exception {
		File dir = folder("1.28");
		launch(dir, freePort());
		assertTrue(output(), waitFor("Local Version:"));
		// The pause shows that the check waits on the alert instead of going on by itself.
		Thread.sleep(2000);
		assertFalse("the alert holds the check", output().contains("Server Version:"));
		Robot robot = new Robot();
		// Presses Enter every half second to dismiss the alert until the server version line
		// appears.
		for (long end = System.currentTimeMillis() + 30000; !output().contains("Server Version:") && System.currentTimeMillis() < end; Thread.sleep(500)) {
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
		}
		assertTrue(output(), waitFor("IDSWinMo started"));
		assertConf(dir, "1", "28");

		// With neither a network nor a local client, the launcher must exit once its alerts are
		// dismissed.
		launch(folder(null), freePort());
		for (long end = System.currentTimeMillis() + 30000; child.isAlive() && System.currentTimeMillis() < end; Thread.sleep(500)) {
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
		}
		assertFalse("without a client the launcher ends: " + output(), child.isAlive());
	}

	@Test
	public void handsOverToARunningIDS() throws Exception {
		File dir = folder(null);
		// Holding port 4444 mimics a running client: the launcher should send "Launch", exit with
		// 0 and leave no conf behind.
		try (ServerSocket ids = new ServerSocket(4444)) {
			// Without this timeout, accept would block forever if the launcher never connected.
			ids.setSoTimeout(30000);
			launch(dir, serverPort);
			try (Socket sock = ids.accept()) {
				assertEquals("Launch", new BufferedReader(new InputStreamReader(sock.getInputStream())).readLine());
			}
			assertTrue(child.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, child.exitValue());
		}
		assertFalse(new File(dir, "ids_winmo.conf").exists());
	}

	@Test
	public void splitsAtEachDelimiter() {
		ArrayList parts = IDSLauncher.split("1,28", ",");
		assertEquals("1", parts.get(0));
		assertEquals("28", parts.get(1));
		assertEquals(2, parts.size());
		assertEquals(3, IDSLauncher.split("a,b,c", ",").size());
	}
}
