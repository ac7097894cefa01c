/*
 * A stand-in for the QIS server, not QIS itself: just enough of its TCP protocol for the library and
 * its example to run here. Devices are names in a text file, one a line, read at each request, so
 * editing the file plugs and unplugs them. Run: java stubs/QISStandIn.java <port> <devices file>
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class QISStandIn
{
	private static Path devicesFile;
	private static volatile boolean terminalShowing = false;

	public static void main(String[] args) throws IOException
	{
		devicesFile = Path.of(args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("QIS stand-in listening on port " + server.getLocalPort());
		while(true)
		{
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	private static void serve(Socket socket)
	{
		try(socket)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = socket.getOutputStream();
			out.write("QIS stand-in ready\r\n".getBytes(StandardCharsets.US_ASCII));
			String line;
			while((line = in.readLine()) != null)
			{
				String command = line.trim();
				// One write a reply, so the client reads it whole
				out.write(reply(command));
				if(command.equals("$shutdown"))
				{
					System.out.println("Shutting down");
					System.exit(0);
				}
			}
		}
		catch(IOException e)
		{
			System.out.println("Connection ended: " + e.getMessage());
		}
	}

	private static byte[] reply(String command) throws IOException
	{
		List<String> devices = Files.readAllLines(devicesFile).stream().map(String::trim).filter(s -> !s.isEmpty()).toList();
		String[] words = command.split("\\s+");
		if(command.equals("$list details"))
		{
			return text(devices.toArray(String[]::new));
		}
		if(words[0].equals("$showterminal") || words[0].equals("$hideterminal"))
		{
			terminalShowing = words[0].equals("$showterminal");
			System.out.println("Terminal " + (terminalShowing ? "shown " + command.substring(words[0].length()).trim() : "hidden"));
			return text("OK");
		}
		if(command.equals("$isterminalshowing"))
		{
			return text(terminalShowing ? "YES" : "NO");
		}
		if(command.equals("$shutdown"))
		{
			return text("OK");
		}
		if(command.startsWith("$"))
		{
			return text("FAIL: unknown command");
		}
		if(!devices.contains(words[0]))
		{
			return text("FAIL: Device Communication Fault: " + words[0] + " does not answer");
		}
		if(words.length == 4 && words[1].equals("stream"))
		{
			return stripedBlock(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
		}
		if(words.length == 3 && words[1].equals("stream"))
		{
			return plainBlock(Integer.parseInt(words[2]));
		}
		return text("OK");
	}

	private static byte[] text(String... lines)
	{
		StringBuilder reply = new StringBuilder();
		for(String line : lines)
		{
			reply.append(line).append("\r\n");
		}
		return reply.append(">").toString().getBytes(StandardCharsets.US_ASCII);
	}

	// Little-endian header of 4 ints (header size, per stripe, stripes, flags), then the ints 0, 1, 2...
	private static byte[] stripedBlock(int perStripe, int numStripes)
	{
		ByteBuffer block = ByteBuffer.allocate(16 + perStripe * numStripes * 4).order(ByteOrder.LITTLE_ENDIAN);
		block.putInt(4).putInt(perStripe).putInt(numStripes).putInt(0);
		for(int i = 0; i < perStripe * numStripes; i++)
		{
			block.putInt(i);
		}
		return block.array();
	}

	// Big-endian header of 2 ints (a first int that is not 4, the total length), then the bytes 0, 1, 2...
	private static byte[] plainBlock(int length)
	{
		ByteBuffer block = ByteBuffer.allocate(8 + length);
		block.putInt(0).putInt(8 + length);
		for(int i = 0; i < length; i++)
		{
			block.put((byte) i);
		}
		return block.array();
	}
}
