/*
 * Keeps one TCP session to a QIS server on a non-blocking SocketChannel and runs commands over it
 * one at a time. executeCommand and executeBulkDataCommand each take the fair cmdLock and reopen
 * the channel through openSocket when it is not connected. They then hand off to doTextCommand,
 * which collects prompt-terminated text lines into cmd.response, or to doBulkDataCommand, which
 * reads one size-prefixed binary block into readByteBuffer and exposes it as cmd.bBuffer.
 * openSocket reads a greeting string after connecting and sets valid only when that string is
 * non-empty. Read waits are bounded by maximumReadAttemptsPerOperation, and each empty read costs
 * about one millisecond.
 */
package qis;

import IOCommand.CmdStruct;

import application.userMessages.UserMessageDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QISConnection
{
    private static final Logger LOGGER = LoggerFactory.getLogger(QISConnection.class);
    /**
     * Separate logger that records each sent command with its text reply, at trace level, after
     * the lock has been released.
     */
    private static final Logger CMD_LOGGER = LoggerFactory.getLogger("CommandResponseLogger");

	/**
	 * Sizes both the socket receive buffer and readByteBuffer, so a bulk block larger than 128 KiB
	 * cannot be held.
	 */
	private static final int RECEIVE_BUFFER_SIZE = 128 * 1024;

	/**
	 * How long a caller waits for cmdLock before its command is dropped with only a log entry.
	 */
	private static final int LOCK_TIMEOUT_MILLIS = 500;
	/**
	 * Multiplied by the attempt index in openSocket, giving pauses of 0, 500 and 1000 ms after the
	 * first three failed attempts.
	 */
	private static final int RECONNECT_PAUSE_STEP_MILLIS = 500;
	/**
	 * Sleep between checks while a connect is pending; eight of these, 2000 ms in all, bound the
	 * wait for each attempt.
	 */
	public static final int CONNECTION_COMPLETE_WAIT_MILLIS = 250;
	/**
	 * Park time after an empty read in readOrWait, so N read attempts span roughly N milliseconds.
	 */
	private static final int READ_WAIT_MILLIS = 1;

	/**
	 * A single fair permit: at most one command uses the channel and readByteBuffer at a time, and
	 * waiting callers are served in arrival order.
	 */
	private final Semaphore cmdLock = new Semaphore(1, true);

	private final String host;
	private final int port;

	private volatile SocketChannel socketChannel;

	/**
	 * Caps the read calls made by each readTCP or bulk read. With READ_WAIT_MILLIS of 1 it works
	 * as a timeout in milliseconds; for example, 500 gives about half a second for a reply to
	 * start.
	 */
	private final int maximumReadAttemptsPerOperation;
	/**
	 * Direct buffer reused by every bulk read and cleared at the start of each one, so the buffer
	 * handed to an earlier caller is overwritten by the next bulk command.
	 */
	private final ByteBuffer readByteBuffer = ByteBuffer.allocateDirect(RECEIVE_BUFFER_SIZE);

	/**
	 * Set only by openSocket: false whenever a reconnect starts, and true once a non-empty
	 * greeting has been read.
	 */
	private boolean valid = false;

	public QISConnection(String host, int port, int maximumReadAttemptsPerOperation)
	{
		this.host = host;
		this.port = port;
		this.maximumReadAttemptsPerOperation = maximumReadAttemptsPerOperation;
	}

	/**
	 * Opens without the reconnection dialog. It returns true when already connected, or when the
	 * socket connects even if no greeting arrived, so isValid must be checked separately.
	 */
	public boolean connect()
	{
		return openSocket(false);
	}

	/**
	 * Closes the channel and sets it to null. An IOException on close is only logged, so a caller
	 * ends with socketChannel null either way.
	 */
	public void forceClose()
	{
        LOGGER.debug("Closing QIS socket");
		if(socketChannel != null)
		{
			try
			{
				socketChannel.close();
			}
			catch(IOException e)
			{
                LOGGER.error("Error while closing socket", e);
			}
		}
		socketChannel = null;
	}

	public boolean socketIsOpen()
	{
		return socketChannel != null && socketChannel.isConnected();
	}

	/**
	 * Runs a text command whose result lines land in cmd.response. On a lock timeout, an
	 * interruption or a failed reconnect it returns with the response untouched.
	 */
	public void executeCommand(CmdStruct cmd)
	{
		boolean acquiredLock;
		try
		{
			acquiredLock = cmdLock.tryAcquire(LOCK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		}
		catch(InterruptedException e)
		{
            LOGGER.error("Failed to acquire command lock for cmd " + cmd.command, e);
			return;
		}

		if(!acquiredLock)
		{
            LOGGER.error("Failed to acquire command lock for cmd " + cmd.command);
			return;
		}

		try
		{
			boolean socketIsOpen = openSocket(true);
			if(!socketIsOpen)
			{
				return;
			}

            try
            {
                doTextCommand(cmd);

                // An empty response means no usable reply came back, so the channel is closed and
                // the next command reconnects.
                if(cmd.response.isEmpty())
                {
                    LOGGER.error("Error: Send Packet 0 Length Response (" + cmd.command + ")");
                    forceClose();
                }
            }
            catch(IOException e)
            {
                LOGGER.error("Error: Send Packet Fail (" + cmd.command + ")", e);
                forceClose();
            }
		}
		catch(NotYetConnectedException | NullPointerException e)
		{
            // Reached when the channel is null or not connected at the moment it is used.
            LOGGER.error("Failed to execute cmd " + cmd.command, e);
		}
		finally
		{
			cmdLock.release();
		}

        // Logging happens outside the lock so that trace output does not hold up the next command.
        if(!cmd.response.isEmpty())
        {
            CMD_LOGGER.trace("\nSent:\n{}\nReceived:\n{}", cmd.command, String.join("\n", cmd.response));
        }
	}

	/**
	 * Sends a command whose reply is a binary block. On success cmd.bBuffer is set; on a write
	 * IOException a failure line and a '>' prompt are added to cmd.response instead. Unlike
	 * executeCommand, an empty reply does not close the channel.
	 */
	public void executeBulkDataCommand(CmdStruct cmd)
	{
		boolean acquiredLock;
		try
		{
			acquiredLock = cmdLock.tryAcquire(LOCK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		}
		catch(InterruptedException e)
		{
            LOGGER.error("Failed to acquire command lock for cmd " + cmd.command, e);
			return;
		}

		if(!acquiredLock)
		{
            LOGGER.error("Failed to acquire command lock for cmd " + cmd.command);
			return;
		}

		try
		{
			boolean socketIsOpen = openSocket(true);
			if(!socketIsOpen)
			{
				return;
			}

            try
            {
                doBulkDataCommand(cmd);
            }
            catch(IOException e)
            {
                LOGGER.error("Send Packet Fail (" + cmd.command + ")", e);
                cmd.addReplyStr("Send Packet Fail\n\r");
                cmd.addReplyStr(">");
                forceClose();
            }
        }
        finally
        {
            cmdLock.release();
        }
	}

    /**
     * Returns true at once if connected; otherwise it makes up to four attempts, each on a fresh
     * channel. warnOnReconnect shows a dialog after success, which the command paths request
     * because a reopen there means the session had dropped.
     */
    private boolean openSocket(boolean warnOnReconnect)
    {
        if(socketIsOpen())
        {
            return true;
        }

        // Cleared before reconnecting, so isValid reports false until the new greeting has been
        // read.
        valid = false;

        LOGGER.info("Opening QIS socket");
        List<Exception> connectionExceptions = new ArrayList<>();
        int maxAttempts = 4;
        for(int attempt=0; attempt < maxAttempts; attempt++)
        {
            try
            {
                // The channel of a failed attempt is closed, not left open
                forceClose();
                socketChannel = SocketChannel.open();
                // Non-blocking mode makes connect return immediately and lets the read helpers
                // poll instead of block.
                socketChannel.configureBlocking(false);
                socketChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
                socketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
                socketChannel.setOption(StandardSocketOptions.SO_RCVBUF, RECEIVE_BUFFER_SIZE);

                InetAddress address = InetAddress.getByName(host);
                // Returns true only if the connection completed at once; otherwise finishConnect
                // is polled below.
                boolean open = socketChannel.connect(new InetSocketAddress(address, port));

                if(!open)
                {
                    //Give a while for the connection to open
                    long connectStartMillis = System.currentTimeMillis();
                    // The loop ends when finishConnect succeeds or 2000 ms have passed. A refused
                    // connection makes finishConnect throw, which ends this attempt through the
                    // catch.
                    do
                    {
                        LOGGER.info("Waiting for QIS connection to complete...");

                        try
                        {
                            Thread.sleep(CONNECTION_COMPLETE_WAIT_MILLIS);
                        }
                        catch(InterruptedException e)
                        {
                            LOGGER.error("Interrupted while waiting for QIS connection to complete", e);
                        }
                    } while(!socketChannel.finishConnect() && !socketChannel.isConnected() && System.currentTimeMillis() - connectStartMillis < CONNECTION_COMPLETE_WAIT_MILLIS * 8);
                }
                else
                {
                    LOGGER.info("QIS socket connected immediately");
                    socketChannel.finishConnect();
                }
            }
            catch(IOException e)
            {
                LOGGER.warn("Exception while attempting to connect to QIS on attempt " + attempt);
                connectionExceptions.add(e);
            }


            // Checked even after an exception, so a failed attempt falls through to the pause and
            // then to the next attempt.
            if(socketChannel.isConnected())
            {
                try
                {
                    // The server sends a greeting first; reading it here keeps it out of the first
                    // command's reply.
                    byte[] bytes = readTCP();
                    if(bytes != null)
                    {
                        String firstString = parseString(bytes).trim();
                        LOGGER.info("Handshake string from QIS " + firstString);

                        // An empty or missing greeting leaves valid false but still returns true
                        // below: the socket counts as open, yet isValid is false.
                        if(!firstString.isEmpty())
                        {
                            valid = true;
                        }
                    }
                }
                catch(IOException e)
                {
                    LOGGER.error("Failed to read handshake from QIS", e);
                    // End of stream during the greeting ends all attempts at once rather than
                    // retrying.
                    return false;
                }

                LOGGER.debug("Successfully connected to QIS");

                if(warnOnReconnect)
                {
                    LOGGER.warn("A reconnection to QIS was required when a connection was expected to already be open");

                    String content = "The QIS connection was lost and reestablished.";
                    content += "\n";
                    content += "This may have caused QPS to not accurately reflect the device state.";
                    content += "\n";
                    content += "You may want to consider restarting Sample Meter Suite.";

                    UserMessageDialog.showWarning("QIS Reconnection", content);
                }

                return true;
            }
            else
            {
                LOGGER.warn("QIS connection attempt " + attempt + " failed");
            }

            //Wait a while before the next attempt
            if(attempt < maxAttempts - 1)
            {
                LOGGER.info("Waiting " + attempt * RECONNECT_PAUSE_STEP_MILLIS + " ms before next QIS connection attempt");
                try
                {
                    Thread.sleep(attempt * RECONNECT_PAUSE_STEP_MILLIS);
                }
                catch(InterruptedException e)
                {
                    LOGGER.error("Interrupted while waiting between QIS connection attempts", e);
                }
            }
        }

        // Exceptions are kept for each attempt and logged only after the last attempt fails.
        LOGGER.error("Failed to open connection to QIS on all attempts");

        for(Exception connectionException : connectionExceptions)
        {
            LOGGER.error("Exception caught during connection attempts", connectionException);
        }

        return false;
    }

	//Low level function for writing an array of bytes via TCP
	private void writeTCP(byte[] buff) throws IOException, NotYetConnectedException
	{
		ByteBuffer bBuffer = ByteBuffer.wrap(buff);
		socketChannel.write(bBuffer);
	}

	//Method for reading from the socket into byte array
	private byte[] readTCP() throws IOException
	{
		// Returns the whole 4096-byte array, in which the bytes past the data stay zero;
		// parseString relies on this to find the end. A longer reply fills the array, and
		// doTextCommand fetches the rest with its next call.
		byte[] bytes = new byte[4096];
		int remainingLength = bytes.length;
		int offset = 0;


		int totalBytesRead = 0;
		int readOperationsCountdown = maximumReadAttemptsPerOperation;
		// Example: with 500 attempts and nothing arriving, about 500 one-millisecond waits pass
		// and null is returned. If data arrives after 20 ms, the first empty plain read afterwards
		// ends the loop.
		while(remainingLength > 0 && readOperationsCountdown-- > 0)
		{
			ByteBuffer bBuffer = ByteBuffer.wrap(bytes, offset, remainingLength);

			// Once data has come in, an empty read ends the call at once, with no pause
			int bytesRead = totalBytesRead > 0 ? socketChannel.read(bBuffer) : readOrWait(bBuffer);
			if(bytesRead > 0)
			{
				offset += bytesRead;
				remainingLength -= bytesRead;
				totalBytesRead += bytesRead;
			}
			else if(totalBytesRead > 0)
			{
				break;
			}
			else if(bytesRead < 0)
			{
				// End of stream: QIS closed the link, which the check below reports
				totalBytesRead = bytesRead;
				break;
			}
		}

		// Only an end of stream before any data gets here; it is turned into an exception so
		// callers treat a closed link as a failure.
		if(totalBytesRead < 0)
		{
			throw new IOException("Timeout");
		}

		if(totalBytesRead > 0)
			return bytes;

		return null;
	}

	//A non-blocking read returns at once, so an empty one pauses: read attempts then span time
	private int readOrWait(ByteBuffer buffer) throws IOException
	{
		int bytesRead = socketChannel.read(buffer);
		if(bytesRead == 0)
		{
			LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(READ_WAIT_MILLIS));
		}
		return bytesRead;
	}

	//Method to send data command (over TCP)
	private void doBulkDataCommand(CmdStruct cmd) throws IOException
	{
		//Strip any embedded newlines and terminate with \r\n
		String command = cmd.command.replaceAll("\\R", "") + "\r\n";
		// Uses the platform default charset and a single write call for the whole command.
		writeTCP(command.getBytes());
		ByteBuffer byteBuffer = readStreamDataToByteBuffer();

		if(byteBuffer != null)
		{
			// Rewind sets the position back to 0 and keeps the limit at the bytes read. The caller
			// gets a duplicate with its own position and limit but the same content. A duplicate
			// starts big-endian, so it is given the block's order.
			byteBuffer.rewind();
			cmd.bBuffer = byteBuffer.duplicate().order(byteBuffer.order());
		}
	}

	//Called when we are in stream mode to retrieve the stream data
	private ByteBuffer readStreamDataToByteBuffer()
	{
		int bytesRead = 0;

		// clear resets the position and limit left by the previous bulk read. The order goes back
		// to little-endian because the non-striped format below switches it to big-endian.
		readByteBuffer.clear();
		readByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		long readStartMillis = System.currentTimeMillis();
		try
		{
			//Try to read at least 8 bytes
			while(bytesRead < 8 && System.currentTimeMillis() - readStartMillis < 2000)
			{
				// This loop polls without pausing, for up to 2000 ms, until the 8-byte prefix has
				// arrived.
				bytesRead += socketChannel.read(readByteBuffer);
			}

			if(bytesRead > 0)
			{
				int readOperationsCountdown = maximumReadAttemptsPerOperation; // limit this so we don't try forever

				int expectedData;
				// Absolute getInt reads leave the position at bytesRead, so later reads append
				// after the data already received.
				int firstInt = readByteBuffer.getInt(0);
				// A first int of 4, read little-endian, marks the striped format. Any other value
				// means the expected byte count is the big-endian int at offset 4.
				if(firstInt != 4)
				{
					readByteBuffer.order(ByteOrder.BIG_ENDIAN);
					expectedData = readByteBuffer.getInt(4);
				}
				else
				{
					// Header of headerSize ints: size, per-stripe count, stripe count, flags
					int headerSize = firstInt;
					int perStripe = readByteBuffer.getInt(4);
					int numStripes = readByteBuffer.getInt(8);
					// Example: perStripe 3 and numStripes 100 give 4*4 + 3*100*4 = 1216 bytes,
					// header included.
					expectedData = (headerSize * Integer.BYTES) + (perStripe * numStripes * Integer.BYTES);
				}

				if(bytesRead < expectedData)
				{
					//Limit the buffer to the data we are expecting
					readByteBuffer.limit(expectedData);
					//Try to read the rest of the expected data
					while(bytesRead < expectedData && readOperationsCountdown-- > 0)
					{
						bytesRead += readOrWait(readByteBuffer);
					}
				}

				while(bytesRead < expectedData && readOperationsCountdown-- > 0)
				{
					bytesRead += readOrWait(readByteBuffer);
				}
			}

			// The limit marks the bytes actually received; if the countdown ran out first, the
			// block is returned short rather than discarded.
			readByteBuffer.limit(bytesRead);
		}
		catch(Exception e)
		{
			LOGGER.error("Exception during read stream", e);
			bytesRead = 0;
		}

		// A timeout with no data, or any exception, gives null, which leaves cmd.bBuffer
		// unchanged.
		if(bytesRead == 0)
		{
			return null;
		}

		return readByteBuffer;
	}

	//Function to call for command that is intended to get text responses from QIS
	private void doTextCommand(CmdStruct cmd) throws IOException, NotYetConnectedException
	{
		//Strip any embedded newlines and terminate with \r\n
		String command = cmd.command.replaceAll("\\R", "") + "\r\n";

		boolean replyDone = false;
		byte[] buff;
		String str;
		String[] replyLines;
		StringBuilder replyText = new StringBuilder();

		// Sent once; the loop below may read several batches until a prompt line is seen.
		writeTCP(command.getBytes());

		do
		{
			try
			{
				// Each pass handles one batch, because lines from earlier passes are already
				// stored in cmd.response.
				replyText.setLength(0);

				//Keep reading until a chunk ends with the prompt or a line end, or nothing more comes
				while(true)
				{
					buff = readTCP();
					if(buff != null)
					{
						str = parseString(buff);
						replyText.append(str);
						if(str.endsWith(">") || str.endsWith("\r\n"))
						{
							break;
						}
					}
					else
					{
						// Also reached when a reply stops mid-line for the full read budget; the
						// catch ends the command with whatever lines were already stored.
						throw new IOException("No reply from QIS");
					}
				}
			}
			catch(IOException e)
			{
				LOGGER.error("Exception during doTextCommand", e);
				replyDone = true;
			}

			if(!replyDone)
			{
				// split drops trailing empty strings, so a batch ending in \r\n yields no empty
				// last line. Example: 'OK\r\n>' gives 'OK' and '>', both are stored, and the '>'
				// ends the command.
				replyLines = replyText.toString().split("\\R");

				if(replyLines.length == 0)
				{
					replyDone = true;
				}
				else
				{
					for(String s : replyLines)
					{
						// Blank lines are skipped only until the first line is stored, which trims
						// leading blank lines while keeping blank lines inside the reply.
						if(!cmd.response.isEmpty() || !s.isEmpty())
						{
							cmd.addReplyStr(s);
						}

						// The prompt line itself is stored as the last entry, and any lines after
						// it in the batch are dropped.
						if(s.startsWith(">"))
						{
							replyDone = true;
							break;
						}
					}
				}
			}
		} while(!replyDone);
	}

	//Low level function to convert byte array to string
	private static String parseString(byte[] bytes)
	{
		//Search array for \0 character and use that to make string
		int dataLength = bytes.length;

		// Stops at the first zero byte; with no zero byte the whole array is used. The conversion
		// uses the platform default charset.
		for(int i = 0; i < bytes.length; i++)
		{
			if(bytes[i] == 0)
			{
				dataLength = i;
				break;
			}
		}

		return new String(bytes, 0, dataLength);
	}

	/**
	 * Reports the greeting flag only; QISIOServer also checks socketIsOpen.
	 */
	public boolean isValid()
	{
		return valid;
	}
}
