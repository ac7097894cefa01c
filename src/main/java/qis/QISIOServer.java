/*
 * Wraps a QISConnection as the DeviceCommandInterface used by the UI. Commands are refused with a
 * fail response unless the greeting succeeded and the socket is open, so connect must already have
 * been called on the connection. Text replies are scanned for a device fault, which raises an
 * error dialog. A single-thread scheduler can poll the device list each second and mirror it into
 * deviceList on the JavaFX thread.
 */
package qis;

import IOCommand.CmdStruct;

import application.userMessages.UserMessageDialog;

import com.quarch.qc.jfxutils.JavaFXUtilities;

import deviceUIControllerInterface.DeviceCommandInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QISIOServer implements DeviceCommandInterface
{
	private static final Logger LOGGER = LoggerFactory.getLogger(QISIOServer.class);

	private final QISConnection connection;
	private final ScheduledExecutorService scheduledExecutorService;

	/**
	 * Changed only on the JavaFX thread, so UI bindings can observe it directly.
	 */
	public final ObservableList<String> deviceList = FXCollections.observableArrayList();

    /**
     * Null while polling is off; it is checked and replaced only in enableDevicePolling.
     */
    private ScheduledFuture<?> devicePollFuture;

	public QISIOServer(QISConnection connection)
	{
		this.connection = connection;
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Runs on the scheduler thread. The blocking command happens there, and only the list update
	 * is posted to the FX thread.
	 */
	private void refreshDeviceList()
	{
		if(isConnected())
		{
			CmdStruct cmd = new CmdStruct();
			cmd.command = "$list details";

			executeCommand(cmd);

			List<String> entries = new ArrayList<>(cmd.response);
			// The last line is dropped; for a normal reply from doTextCommand, that line is the
			// '>' prompt.
			if(! entries.isEmpty())
			{
				//Drop the trailing line of the response
				entries.removeLast();
			}

			JavaFXUtilities.runOnFxThread(() -> {
                // Comparing first means the list is not cleared and refilled, and no change events
                // fire, every second when nothing has changed.
                if(!deviceList.equals(entries))
                {
                    deviceList.clear();
                    deviceList.addAll(entries);
                }
            });
		}
	}

	public void showQISTerminal()
	{
		if(isConnected())
		{
			CmdStruct cmd = new CmdStruct();
			cmd.command = "$showterminal";
			executeCommand(cmd);
		}
	}

	public void showQISTerminal(String command)
	{
		if(isConnected())
		{
			CmdStruct cmd = new CmdStruct();
			cmd.command = "$showterminal " + command;
			executeCommand(cmd);
		}
	}

	public void hideQISTerminal()
	{
		if(isConnected())
		{
			CmdStruct cmd = new CmdStruct();
			cmd.command = "$hideterminal";
			executeCommand(cmd);
		}
	}

	public boolean isQISTerminalShowing()
	{
		if(isConnected())
		{
			CmdStruct cmd = new CmdStruct();
			cmd.command = "$isterminalshowing";
			executeCommand(cmd);

			// Only the first reply line is checked, case-insensitively, against YES; no connection
			// or no reply counts as not showing.
			if(cmd.response.isEmpty())
			{
				return false;
			}
			else
			{
				String response = cmd.response.getFirst();
				return response.equalsIgnoreCase("YES");
			}
		}
		else
		{
			return false;
		}
	}

	public void shutdownQIS()
	{
		if(isConnected())
		{
			CmdStruct cmd = new CmdStruct();
			cmd.command = "$shutdown";
			executeCommand(cmd);
		}
	}

	public void shutdown()
	{
		// Order matters here: polling stops before the socket closes, and the executor shuts down
		// last. After this, enabling polling again would be rejected by the executor.
		enableDevicePolling(false);
		connection.forceClose();
        scheduledExecutorService.shutdown();
	}

	public boolean isConnected()
	{
		return connection.isValid()
				&& connection.socketIsOpen();
	}

	public void enableDevicePolling(boolean enable)
	{
        // Enabling twice keeps a single schedule, and the first refresh runs immediately.
        // cancel(false) lets a refresh that is already running finish.
        if(enable)
        {
            if(devicePollFuture == null || devicePollFuture.isCancelled())
            {
                devicePollFuture = scheduledExecutorService.scheduleAtFixedRate(this::refreshDeviceList, 0, 1, TimeUnit.SECONDS);
            }
        }
        else if(devicePollFuture != null)
        {
            devicePollFuture.cancel(false);
            devicePollFuture = null;
        }
    }

	@Override
	public void executeCommand(CmdStruct cmd)
	{
		if(! isConnected())
		{
			// The synthetic reply is one entry ending in a '>' prompt, so callers see the same
			// shape as a real failed reply.
			cmd.response.add("Fail: No QIS connection found\r\n>");
			return;
		}

		connection.executeCommand(cmd);

		if(!cmd.response.isEmpty())
		{
            // Any line containing the phrase triggers the dialog, including during polling,
            // because refreshDeviceList goes through this method.
            boolean deviceCommsFault = cmd.response.stream()
                    .anyMatch(s -> s.contains("Device Communication Fault"));

            if(deviceCommsFault)
            {
                LOGGER.warn("Device Communication Fault detected in response");

                String content = "A fault occurred while communicating with the device.";
                content += "\n\n";
                content += "This may be due to a physical connection fault, a network issue or a problem with the device itself.";
                content += "\n";
                content += "QPS may no longer reflect the correct state of the device.";
                content += "\n\n";
                content += "Attempting to reconnect to the device might resolve the issue, but if the problem persists please check the device and its connections.";
                content += "\n";

                UserMessageDialog.showError("Device Communication Fault", content,
                        UserMessageDialog.DuplicateBehaviour.REPLACE,
                        UserMessageDialog.DialogShowBehaviour.SHOW_IF_NOT_DUPLICATE,
                        UserMessageDialog.NotificationBehaviour.ACTIVE);
            }
        }
	}

	public void executeBulkDataCommand(CmdStruct cmd)
	{
		// There is no fault scan here: bulk replies arrive in cmd.bBuffer, and only a write
		// failure adds text lines.
		if(! isConnected())
		{
			cmd.response.add("Fail: No QIS connection found\r\n>");
			return;
		}

		connection.executeBulkDataCommand(cmd);
	}
}
