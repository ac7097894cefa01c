package deviceUIControllerInterface;

import IOCommand.CmdStruct;

/**
 * Where the rest of the program sends device commands; the reply lines land in the command's response.
 */
public interface DeviceCommandInterface
{
	void executeCommand(CmdStruct cmd);
}
