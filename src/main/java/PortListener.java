/*
 * Acts as a client: it connects to a scanner feed at a host and port, swaps a two-byte version
 * greeting, then reads one length-prefixed packet. It passes the packet's tag text and reader id
 * to Service.serveScan. Each instance serves one connection. The next listener is started by
 * serveScan, or here when the read is a CRC error.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class PortListener implements Runnable
{
	public static final int ID_LEN = 16;
	static final byte[] VERSION = new byte[] {'T',' '};
	public static final String BAD_READ_STR = "CRC Error";
	private Socket client;
	private Service service;
	private String scan_data;
	private String addr;
	private InputStream is;
	private OutputStream os;
	private int port;

	PortListener(Service service, String addr, int port)
	{
		this.service = service;
		this.addr = addr;
		this.port = port;
	}

	public void run()
	{
		Socket sock = null;
		InetAddress iaddr = null;

		try
		{
			iaddr = InetAddress.getByName(addr);
		}
		catch(UnknownHostException uhe)
		{
			System.out.println(uhe);
			return;
		}

		try
		{
			sock = new Socket(iaddr,port);
		}
		catch(IOException e)
		{
			System.out.println("Failed to connect on: "+port+"\n");
			return;
		}

		try
		{
			handleConnection(sock);
		}
		catch(IOException e)
		{
			System.out.println("Socket connection screwed up\n");
		}
		finally
		{
			try
			{
				sock.close();
			}
			catch(IOException ioe)
			{
				System.out.println("IOE closing socket: "+ioe);
			}

		}
	}

	protected void openSource() throws IOException
	{
		os.write(VERSION);
		byte[] received = readN(2);
		// The reply's first byte must match. Its second byte, read unsigned, must be at least
		// ours, so a newer peer also passes.
		if (received[0] != VERSION[0] || (received[1]&0xff) < (VERSION[1]&0xff))
			throw new IOException("Protocol Error");
	}

	public void handleConnection(Socket sock) throws IOException
	{
		String data = null;
		String reader_id = null;

		is = sock.getInputStream();
		os = sock.getOutputStream();

		openSource();
		byte[] bbuff = readSourcePacket();
		// The packet must hold at least 28 bytes: the 16-byte tag text sits at offsets 12 to 27
		// and the reader id at 6 and 7.
		data = new String(bbuff, 12, ID_LEN);
		reader_id = new String(bbuff, 6, 2);

		// A read whose tag text starts with the CRC error string is dropped without a lookup, and a
		// new listener takes the next scan.
		if (data!= null && !data.startsWith(BAD_READ_STR))
			service.serveScan(data, reader_id);
		else
			new Thread(new PortListener(service, addr, port)).start();
	}

	protected byte[] readSourcePacket() throws IOException
	{
		byte[] size= readN(1);
		// The length byte is read unsigned, so a packet holds 0 to 255 bytes.
		return readN(size[0]&0xff);
	}

	protected byte[] readN(int n) throws IOException
	{
		byte[] data = new byte[n];
		for(int offset=0; offset<n;)
		{
			// read may return fewer bytes than asked, so the loop keeps filling from offset until
			// n bytes arrive; an n of 0 returns an empty array.
			int count = is.read(data, offset, n-offset);
			if (count == -1)
				throw new IOException("End-Of-Stream");
			offset += count;
		}
		return data;
	}
}
