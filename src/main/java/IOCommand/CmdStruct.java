package IOCommand;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One command to QIS and what came back: text reply lines, or the block of a bulk command.
 */
public class CmdStruct
{
	public String command;
	public final List<String> response = new ArrayList<>();
	public ByteBuffer bBuffer;

	public void addReplyStr(String reply)
	{
		response.add(reply);
	}
}
