package qis.example;

import IOCommand.CmdStruct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISConnection;
import qis.QISIOServer;

/**
 * Does the larger program's part: starts JavaFX, connects to QIS, prints the device list as it
 * changes and sends each typed line to QIS as a command. End of input shuts the gateway down.
 * Arguments: [host] [port], by default localhost and the stand-in's port 9722.
 */
public final class QISExample
{
	private static final Logger LOGGER = LoggerFactory.getLogger(QISExample.class);

	// An empty read attempt pauses about 1 ms, so QIS has about 2 s to answer.
	private static final int READ_ATTEMPTS = 2000;

	private static List<String> shownDevices;

	public static void main(String[] args) throws IOException
	{
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9722;

		// The dialogs and the device list live on the FX thread, which stays up with no window open.
		Platform.startup(() -> {});
		Platform.setImplicitExit(false);

		QISConnection connection = new QISConnection(host, port, READ_ATTEMPTS);
		if(!connection.connect() || !connection.isValid())
		{
			LOGGER.error("No QIS answered at " + host + ":" + port);
		}

		QISIOServer server = new QISIOServer(connection);
		// A refresh clears and refills the list, so it is printed once that has run.
		server.deviceList.addListener((ListChangeListener<String>) change -> Platform.runLater(() -> {
			if(!server.deviceList.equals(shownDevices))
			{
				shownDevices = List.copyOf(server.deviceList);
				System.out.println("Devices: " + shownDevices);
			}
		}));
		server.enableDevicePolling(true);

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = input.readLine()) != null)
		{
			if(line.isBlank())
			{
				continue;
			}
			CmdStruct cmd = new CmdStruct();
			cmd.command = line;
			server.executeCommand(cmd);
			cmd.response.forEach(System.out::println);
		}

		server.shutdown();
		Platform.exit();
	}
}
