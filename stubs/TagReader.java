/*
 * Stand-in for the RFID reader and its serial forwarder, a device. It listens on the port given
 * as its first argument; for each connection it answers the version handshake, then sends the
 * next tag typed on standard input as one packet, laid out as PortListener reads it. It ends at
 * the end of its input.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TagReader
{
	public static final String READER_ID = "01";

	public static void main(String args[]) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try(ServerSocket server = new ServerSocket(Integer.parseInt(args[0])))
		{
			while(true)
			{
				try(Socket sock = server.accept())
				{
					InputStream is = sock.getInputStream();
					OutputStream os = sock.getOutputStream();
					is.readNBytes(2);
					os.write(new byte[] {'T',' '});
					String tag = in.readLine();
					if(tag == null)
						return;
					byte[] packet = new byte[29];
					packet[0] = 28;
					System.arraycopy(READER_ID.getBytes(StandardCharsets.US_ASCII), 0, packet, 1+6, 2);
					byte[] id = String.format("%-16.16s", tag).getBytes(StandardCharsets.US_ASCII);
					System.arraycopy(id, 0, packet, 1+12, 16);
					os.write(packet);
					System.out.println("Sent tag \"" + new String(id, StandardCharsets.US_ASCII) + "\" from reader " + READER_ID);
				}
			}
		}
	}
}
