/*
 * Starts a private smbd for the tests. It writes an smb.conf that keeps all of the daemon's state
 * in a fresh temporary directory and shares the given folder read-only as nfa on the loopback
 * address only. It then registers the SMB user root with PASSWORD through smbpasswd, launches smbd
 * and polls its port until it accepts connections. path() gives the address callers pass on, and
 * close() stops the daemon; both rely on the constructor having returned.
 */
package com.adventnet.netflow.migration;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Debian's samba serving a folder as the share "nfa" over SMB1 (what jcifs 1.3 speaks) on
 * 127.0.0.1 and a free port, to the user root with PASSWORD.
 */
final class Samba implements AutoCloseable
{
	static final String PASSWORD = "share-secret";
	final int port;
	private final Process smbd;

	Samba(Path share) throws Exception
	{
		Path dir = Files.createTempDirectory("samba");
		port = Installs.freePort();
		String conf = dir.resolve("smb.conf").toString();
		Installs.write(dir.resolve("smb.conf"), "[global]\nserver min protocol = NT1\nserver role = standalone server\ndisable netbios = yes\n"
				+ "interfaces = 127.0.0.1\nbind interfaces only = yes\nsmb ports = " + port + "\nntlm auth = yes\n"
				+ "passdb backend = tdbsam:" + dir + "/passdb.tdb\nlog file = " + dir + "/smbd.log\n"
				+ "private dir = " + dir + "\nlock directory = " + dir + "\nstate directory = " + dir + "\ncache directory = " + dir
				+ "\npid directory = " + dir + "\n[nfa]\npath = " + share + "\nread only = yes\n");
		// With -s, smbpasswd reads the password from standard input. It is written twice, as new
		// and confirmation, and the stream is closed so smbpasswd sees end of input before waitFor
		// blocks on it.
		Process passwd = new ProcessBuilder("/usr/bin/smbpasswd", "-c", conf, "-s", "-a", "root").redirectErrorStream(true).start();
		try (OutputStream in = passwd.getOutputStream()) {
			in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes());
		}
		if (passwd.waitFor() != 0) {
			throw new IllegalStateException("smbpasswd failed: " + new String(passwd.getInputStream().readAllBytes()));
		}
		// --foreground keeps smbd itself as the child process, so isAlive and destroy act on the
		// daemon. Its output goes to out.txt so a failed start can report it.
		smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "-s", conf).redirectErrorStream(true)
				.redirectOutput(new File(dir.toFile(), "out.txt")).start();
		// Polls every 200 ms for up to 20 seconds. A refused connect is retried unless smbd has
		// already exited; either failure throws with the daemon's output.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (!smbd.isAlive() || System.currentTimeMillis() > end) {
					throw new IllegalStateException("smbd did not start: " + new String(Files.readAllBytes(dir.resolve("out.txt"))));
				}
				Thread.sleep(200);
			}
		}
	}

	/** The share as the tool takes it: <address>/<path of the shared folder>. */
	String path()
	{
		return "127.0.0.1:" + port + "/nfa";
	}

	public void close() throws Exception
	{
		smbd.destroy();
		smbd.waitFor();
	}
}
