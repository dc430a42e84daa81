/*
 * Runs a separate nats-server with JetStream on a free port and a temporary store directory. Once
 * one report is stored, the test stops and restarts that server on the same port and store. A
 * report published after the restart must also be stored. The service reaches this server only
 * through the settings file, which is rewritten with its URL.
 */
package com.selvirio.stratusphere.data.inspection.processor.copy;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ReconnectTest {

	private static Process natsServer(int port, Path storeDir) throws Exception {
		Process process = new ProcessBuilder("nats-server", "-js", "-a", "127.0.0.1", "-p", Integer.toString(port),
				"-sd", storeDir.toString()).redirectErrorStream(true).redirectOutput(storeDir.resolve("log").toFile()).start();
		// Ready once a TCP connection to the port succeeds, polled every 200 ms for up to 20 s.
		TestService.waitUntil(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 20);
		return process;
	}

	@Test
	@Timeout(value = 240, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void reportsAreTakenAgainAfterTheNatsServerComesBack() throws Exception {
		int port;
		// Port 0 lets the system pick a free port. The socket is closed at once so nats-server can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path storeDir = Files.createTempDirectory("nats-store");
		Process server = natsServer(port, storeDir);
		try (TestService service = new TestService(1, 3600)) {
			service.natsUrl = "nats://127.0.0.1:" + port;
			// The constructor wrote the default URL, so the file must be written again after
			// natsUrl changes.
			service.writeSettings(1, 3600);
			service.publish(TestService.sampleReport(), true);
			service.start();
			TestService.waitUntil(() -> service.count("summaryreports") == 1, 60);

			server.destroy();
			server.waitFor();
			// longer than the watchdog's 10 s period, so that it checks while the server is away
			Thread.sleep(12000);
			server = natsServer(port, storeDir);
			service.publish(TestService.sampleReport(), true);
			TestService.waitUntil(() -> service.count("summaryreports") == 2, 120);
		} finally {
			// server names whichever process was started last.
			server.destroy();
			server.waitFor();
			FileUtils.deleteDirectory(storeDir.toFile());
		}
	}
}
