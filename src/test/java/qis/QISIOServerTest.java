/*
 * Tests the QIS gateway against a QISStandIn process started once for the class, or against
 * scripted sockets for replies that process never sends. The class keeps the devices file, the
 * port and the running process, and every test shares them; restore puts the devices file back and
 * hides all windows after each test. JavaFX runs for the whole class because the dialogs appear
 * there. Tests read FX state only through onFx, and waitUntil polls a condition for up to 5 s.
 */
package qis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IOCommand.CmdStruct;

import application.userMessages.UserMessageDialog;

import deviceUIControllerInterface.DeviceCommandInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the library against the QIS stand-in, started from stubs/ as its own process.
 * A separate thread per test, so a command that spins for ever fails the test instead of hanging it.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class QISIOServerTest
{
	// An empty read attempt pauses about 1 ms, so QIS has about 2 s to answer.
	private static final int READ_ATTEMPTS = 2000;
	/**
	 * Title of the error dialog that a device fault must raise; tests find the dialog by this
	 * title.
	 */
	private static final String FAULT = "Device Communication Fault";
	/**
	 * After restore the polling test expects exactly these three names, in this order, from
	 * stubs/devices.txt.
	 */
	private static final List<String> DEVICES = List.of("usb:sim-meter-01", "usb:sim-switch-02", "tcp:sim-meter-03");

	/**
	 * Static, so every test shares one directory; the copy of the devices file here can be edited
	 * without touching stubs/.
	 */
	@TempDir
	static Path dir;
	private static Path devices;
	private static int port;
	/**
	 * Replaced when a test restarts the process, so stopStandIn destroys whichever one is current.
	 */
	private static Process standIn;

	@BeforeAll
	static void startStandIn() throws Exception
	{
		Platform.startup(() -> {});
		// Without this, hiding the last dialog would end the FX thread, and later runLater calls,
		// including onFx, would never run.
		Platform.setImplicitExit(false);
		devices = dir.resolve("devices.txt");
		port = freePort();
		standIn = startStandIn(port);
	}

	@AfterAll
	static void stopStandIn()
	{
		standIn.destroy();
	}

	@AfterEach
	void restore() throws Exception
	{
		// Undoes the device edits a polling test made, so the next test starts from the full list.
		Files.copy(Path.of("stubs/devices.txt"), devices, StandardCopyOption.REPLACE_EXISTING);
		onFx(() -> {
			// Copied first because hiding a window removes it from the live list being iterated.
			// Hiding an error dialog also drops it from the open-error map, so the next fault
			// opens a new window.
			new ArrayList<>(Window.getWindows()).forEach(Window::hide);
			return null;
		});
	}

	@Test
	void connectsWithAHandshake()
	{
		QISConnection connection = new QISConnection("localhost", port, READ_ATTEMPTS);
		assertTrue(connection.connect());
		assertTrue(connection.isValid());
		assertTrue(connection.socketIsOpen());
	}

	@Test
	void withoutAWorkingQISCommandsGetTheFailLine() throws Exception
	{
		// Nothing listens on a port that was just freed, so connect fails.
		assertFalse(new QISConnection("localhost", freePort(), READ_ATTEMPTS).connect());

		// Accepts the connection but never sends a handshake, so connect succeeds while isValid is
		// false.
		try(ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			QISConnection connection = new QISConnection("localhost", silent.getLocalPort(), READ_ATTEMPTS);
			assertTrue(connection.connect());
			assertFalse(connection.isValid());

			QISIOServer server = new QISIOServer(connection);
			CmdStruct text = command("$list details");
			server.executeCommand(text);
			// The fail reply is one element holding the CRLF and the prompt, not separate lines as
			// in a normal reply.
			assertEquals(List.of("Fail: No QIS connection found\r\n>"), text.response);
			CmdStruct bulk = command("usb:sim-meter-01 stream 10");
			server.executeBulkDataCommand(bulk);
			assertEquals(List.of("Fail: No QIS connection found\r\n>"), bulk.response);
			assertNull(bulk.bBuffer);
		}
	}

	@Test
	void textCommandRepliesEndWithThePrompt()
	{
		DeviceCommandInterface gateway = connectedServer();
		CmdStruct cmd = command("usb:sim-meter-01 ping");
		gateway.executeCommand(cmd);
		// The process sends "OK\r\n>", so the reply is split into lines and the prompt is its own
		// last element.
		assertEquals(List.of("OK", ">"), cmd.response);
	}

	@Test
	void aCommandWithNoReplyEnds() throws Exception
	{
		// Sends the handshake, reads the command, then stays silent; the command must give up
		// after about 2 s with no reply lines and the socket closed.
		try(ServerSocket silent = qisAnswering())
		{
			QISConnection connection = new QISConnection("localhost", silent.getLocalPort(), READ_ATTEMPTS);
			assertTrue(connection.connect());
			CmdStruct cmd = command("usb:sim-meter-01 ping");
			new QISIOServer(connection).executeCommand(cmd);
			assertTrue(cmd.response.isEmpty());
			assertFalse(connection.socketIsOpen());
		}
	}

	@Test
	void deviceFaultReusesTheOpenDialog() throws Exception
	{
		UserMessageDialog.showError(FAULT, "an earlier fault", UserMessageDialog.DuplicateBehaviour.REPLACE,
				UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE, UserMessageDialog.NotificationBehaviour.ACTIVE);
		// usb:gone-99 is not in the devices file, so the reply is a Device Communication Fault
		// line for the dialog opened above.
		connectedServer().executeCommand(command("usb:gone-99 ping"));

		List<Stage> dialogs = windows(FAULT);
		// The fault reused the open dialog instead of opening a second window.
		assertEquals(1, dialogs.size());
		String content = onFx(() -> ((DialogPane) dialogs.getFirst().getScene().getRoot()).getContentText());
		assertTrue(content.startsWith("A fault occurred while communicating with the device."), content);
	}

	@Test
	void lostLinkEndsTheCommandAndTheNextReconnects() throws Exception
	{
		QISConnection connection = new QISConnection("localhost", port, READ_ATTEMPTS);
		assertTrue(connection.connect());
		standIn.destroy();
		standIn.waitFor();
		// Same port, fresh process: the old socket is dead, so the first command fails and closes
		// it.
		standIn = startStandIn(port);

		CmdStruct lost = command("$isterminalshowing");
		connection.executeCommand(lost);
		assertTrue(lost.response.isEmpty());
		assertFalse(connection.socketIsOpen());

		CmdStruct next = command("$isterminalshowing");
		connection.executeCommand(next);
		assertEquals(">", next.response.getLast());
		// The reconnect on the next command raised one notice.
		assertEquals(1, windows("QIS Reconnection").size());
	}

	@Test
	void bulkBlocksComeInTheirOwnByteOrder()
	{
		QISIOServer server = connectedServer();

		CmdStruct striped = command("usb:sim-meter-01 stream 3 2");
		server.executeBulkDataCommand(striped);
		ByteBuffer block = striped.bBuffer;
		assertEquals(ByteOrder.LITTLE_ENDIAN, block.order());
		assertEquals(0, block.position());
		// Trace for stream 3 2: a 16-byte header plus 3 × 2 ints of 4 bytes gives 40.
		assertEquals(16 + 3 * 2 * 4, block.limit());
		assertEquals(3, block.getInt(4));
		// Byte 36 holds the sixth int; the data counts up from 0, so it is 5.
		assertEquals(5, block.getInt(16 + 5 * 4));

		CmdStruct plain = command("usb:sim-meter-01 stream 10");
		server.executeBulkDataCommand(plain);
		block = plain.bBuffer;
		assertEquals(ByteOrder.BIG_ENDIAN, block.order());
		// Trace for stream 10: an 8-byte header plus 10 data bytes gives 18, which is also the int
		// at byte 4.
		assertEquals(18, block.limit());
		assertEquals(18, block.getInt(4));
		assertEquals(9, block.get(17));
	}

	@Test
	void aBulkBlockInTwoPiecesIsReadWhole() throws Exception
	{
		// Header 4, 10, 1, 0, then the ints 0 to 9: 56 bytes. The first piece is the header and
		// two ints; the remaining 32 bytes arrive 100 ms later.
		ByteBuffer block = ByteBuffer.allocate(16 + 10 * 4).order(ByteOrder.LITTLE_ENDIAN).putInt(4).putInt(10).putInt(1).putInt(0);
		for(int i = 0; i < 10; i++)
		{
			block.putInt(i);
		}
		try(ServerSocket qis = qisAnswering(Arrays.copyOfRange(block.array(), 0, 24), Arrays.copyOfRange(block.array(), 24, 56)))
		{
			QISConnection connection = new QISConnection("localhost", qis.getLocalPort(), READ_ATTEMPTS);
			assertTrue(connection.connect());
			CmdStruct cmd = command("usb:sim-meter-01 stream 10 1");
			new QISIOServer(connection).executeBulkDataCommand(cmd);
			assertEquals(56, cmd.bBuffer.limit());
			// The last int, at byte 52, can only be read if both pieces were joined.
			assertEquals(9, cmd.bBuffer.getInt(52));
		}
	}

	@Test
	void deviceListFollowsQISOnlyWhilePolling() throws Exception
	{
		QISIOServer server = connectedServer();
		server.enableDevicePolling(true);
		waitUntil(() -> onFx(() -> server.deviceList.equals(DEVICES)));

		// The devices file is read again at each request, so dropping a line unplugs that device.
		Files.write(devices, DEVICES.subList(0, 2));
		waitUntil(() -> onFx(() -> server.deviceList.equals(DEVICES.subList(0, 2))));

		server.enableDevicePolling(false);
		Files.write(devices, DEVICES.subList(0, 1));
		Thread.sleep(2500);
		// After polling stops, the list must still hold two names even though the file now lists
		// one.
		assertEquals(DEVICES.subList(0, 2), onFx(() -> List.copyOf(server.deviceList)));
	}

	@Test
	void terminalShowsAndHides()
	{
		QISIOServer server = connectedServer();
		server.showQISTerminal();
		assertTrue(server.isQISTerminalShowing());
		server.hideQISTerminal();
		assertFalse(server.isQISTerminalShowing());
		// The text after the command is passed along, and the terminal still reports as shown.
		server.showQISTerminal("conf");
		assertTrue(server.isQISTerminalShowing());
		server.hideQISTerminal();
	}

	@Test
	void shutdownQISStopsIt() throws Exception
	{
		int ownPort = freePort();
		// A separate process, because $shutdown makes it exit, and the shared one must survive.
		Process own = startStandIn(ownPort);
		QISConnection connection = new QISConnection("localhost", ownPort, READ_ATTEMPTS);
		assertTrue(connection.connect());
		new QISIOServer(connection).shutdownQIS();
		assertTrue(own.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	void shutdownClosesTheGateway()
	{
		QISIOServer server = connectedServer();
		server.enableDevicePolling(true);
		server.shutdown();
		assertFalse(server.isConnected());
		// The executor has ended, so polling can't be scheduled again.
		assertThrows(RejectedExecutionException.class, () -> server.enableDevicePolling(true));
	}

	private static QISIOServer connectedServer()
	{
		QISConnection connection = new QISConnection("localhost", port, READ_ATTEMPTS);
		assertTrue(connection.connect());
		return new QISIOServer(connection);
	}

	private static CmdStruct command(String text)
	{
		CmdStruct cmd = new CmdStruct();
		cmd.command = text;
		return cmd;
	}

	// Started as the README starts it, with the JDK running the tests.
	private static Process startStandIn(int port) throws IOException
	{
		Files.copy(Path.of("stubs/devices.txt"), devices, StandardCopyOption.REPLACE_EXISTING);
		String java = ProcessHandle.current().info().command().orElseThrow();
		// Errors merge into stdout, so a failed start still ends the readLine below instead of
		// blocking it.
		Process process = new ProcessBuilder(java, "stubs/QISStandIn.java", String.valueOf(port), devices.toString())
				.redirectErrorStream(true).start();
		// Its first line comes once it listens.
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		return process;
	}

	// A QIS that sends its handshake, then answers the first command with the given pieces, 100 ms apart
	private static ServerSocket qisAnswering(byte[]... pieces) throws IOException
	{
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The accept runs off the test thread, so the caller gets the socket back before the
		// client connects.
		Thread.ofVirtual().start(() -> {
			try(Socket socket = server.accept())
			{
				OutputStream out = socket.getOutputStream();
				out.write("QIS ready\r\n".getBytes());
				new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
				for(byte[] piece : pieces)
				{
					// Each piece is sent 100 ms after the one before, so the client sees them as
					// separate reads.
					Thread.sleep(100);
					out.write(piece);
				}
				// Holds the link open until the client closes it
				socket.getInputStream().read();
			}
			catch(IOException | InterruptedException e)
			{
				// The test sees what the client got
			}
		});
		return server;
	}

	private static int freePort() throws IOException
	{
		try(ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	private static List<Stage> windows(String title) throws Exception
	{
		// Window.getWindows is FX state, so it is read on the FX thread.
		return onFx(() -> Window.getWindows().stream()
				.filter(window -> window instanceof Stage stage && title.equals(stage.getTitle()))
				.map(Stage.class::cast).toList());
	}

	private static <T> T onFx(Callable<T> task) throws Exception
	{
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		// Waits at most 5 s, so a blocked FX thread fails the test instead of hanging it.
		return future.get(5, TimeUnit.SECONDS);
	}

	private static void waitUntil(Callable<Boolean> condition) throws Exception
	{
		long deadline = System.currentTimeMillis() + 5000;
		while(!condition.call())
		{
			// Checked before each sleep, so a condition that never holds fails after about 5 s.
			assertTrue(System.currentTimeMillis() < deadline, "condition not met within 5 s");
			Thread.sleep(100);
		}
	}
}
