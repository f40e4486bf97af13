/*
 * Tests Service end to end against a fresh SQLite database and a server socket that plays the tag
 * reader. makeDatabase rebuilds the database from the schema, inserts rows that cover brands, each
 * sale type and missing fields, and redirects System.out into the shared buffer out. Socket tests
 * start a Service on the socket's port; scan then answers one connection and returns only what was
 * printed after its mark, and played cuts the clip list from that text. Other tests call
 * parsePrice, parsePriceInfo and getAudioClip directly on a Service whose listener has no reader
 * to reach.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs Service against a database made from db/product.sql at the path the code opens (it is
 * replaced), with a server socket of the test's own in the reader's place.
 */
class ServiceTest
{
	static final Path DB = Path.of("/mnt/local/root/db/product.db");
	/**
	 * Sixteen characters each, because scan copies exactly 16 tag bytes into the packet.
	 */
	static final String CEREAL = "E0078000AAAA0001";
	static final String BARE = "E0078000AAAA0002";
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeAll
	static void makeDatabase() throws Exception
	{
		Files.createDirectories(DB.getParent());
		Files.deleteIfExists(DB);
		try(Connection con = DriverManager.getConnection("jdbc:sqlite:" + DB); Statement st = con.createStatement())
		{
			st.executeUpdate(Files.readString(Path.of("db/product.sql")));
			// Only measure id 0 exists, so a price_unit_id of 4 matches no unit and the expected
			// speech ends in "each". SOAP's non-numeric brand_id and the four SALE rows, alike
			// except for sale fields, exercise the branches of getAudioClip.
			st.executeUpdate("INSERT INTO brand VALUES (1,'acme');"
				+ "INSERT INTO measure VALUES (0,'pound');"
				+ "INSERT INTO sale VALUES (0,'sale'), (1,'now'), (2,'clearance'), (3,'special');"
				+ "INSERT INTO product (rfid, brand_id, clip, price, price_unit_id, sale_type, sale_price, sale_quantity) VALUES"
				+ " ('" + CEREAL + "', 1, 'cereal', '3.49', 4, NULL, NULL, NULL),"
				+ " ('" + BARE + "', NULL, NULL, NULL, NULL, NULL, NULL, NULL),"
				+ " ('SOAP', 'x', 'soap', '1', NULL, NULL, NULL, NULL),"
				+ " ('SALE0', NULL, NULL, '2', NULL, 0, NULL, NULL),"
				+ " ('SALE1', NULL, NULL, '2', NULL, 1, '1.5', NULL),"
				+ " ('SALE2', NULL, NULL, '2', NULL, 2, NULL, NULL),"
				+ " ('SALE3', NULL, NULL, '2', 4, 3, '5', '3');");
		}
		// Autoflush is on, so each println reaches the buffer before scan reads it.
		System.setOut(new PrintStream(out, true));
	}

	/**
	 * Each name becomes " /mp3/<name>.mp3" with a leading space; for example, ("one", "dollar")
	 * gives " /mp3/one.mp3 /mp3/dollar.mp3", the same form played extracts.
	 */
	static String clips(String... names)
	{
		StringBuilder clip = new StringBuilder();
		for(String name : names)
			clip.append(" /mp3/").append(name).append(".mp3");
		return clip.toString();
	}

	/** Plays the reader for one connection: handshake answer, one packet, then waits for the close. */
	static String scan(ServerSocket reader, byte answer, String tag) throws IOException
	{
		// Taken before accept, so the returned text covers only this connection.
		int mark = out.size();
		try(Socket sock = reader.accept())
		{
			// Consumes the two handshake bytes Service sends before it expects the answer.
			sock.getInputStream().readNBytes(2);
			// Byte 0 holds 28, bytes 7 and 8 hold reader id "01", and bytes 13 to 28 hold the tag;
			// a tag shorter than 16 bytes makes arraycopy throw.
			byte[] packet = new byte[29];
			packet[0] = 28;
			packet[7] = '0';
			packet[8] = '1';
			System.arraycopy(tag.getBytes(), 0, packet, 13, 16);
			// 'T' accepts the handshake; badReadsAreDroppedWithoutLookup sends 'X' to see it
			// refused.
			sock.getOutputStream().write(new byte[] {answer,' '});
			sock.getOutputStream().write(packet);
			// Blocks until Service closes the connection, so everything it printed for this packet
			// is already in the buffer.
			sock.getInputStream().read();
		}
		return out.toString().substring(mark);
	}

	/** The clips that the scan played, or "" when nothing was played. */
	static String played(ServerSocket reader, String tag) throws IOException
	{
		String printed = scan(reader, (byte)'T', tag);
		int at = printed.indexOf("Playing audio file:");
		// 19 is the length of "Playing audio file:", so the result keeps the leading space that
		// clips produces.
		return at < 0 ? "" : printed.substring(at + 19, printed.indexOf('\n', at));
	}

	/** A Service as main makes it, whose listener finds no reader and ends. */
	static Service idleService() throws IOException
	{
		int port;
		// The port is free once this socket closes, so the Service's listener finds nothing there.
		try(ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		return new Service(port, "localhost");
	}

	static String spoken(Service service, String rfid) throws SQLException
	{
		try(PreparedStatement ps = service.con.prepareStatement("SELECT * FROM product WHERE rfid = ?"))
		{
			ps.setString(1, rfid);
			ResultSet rs = ps.executeQuery();
			// The result of next is not checked, so the rfid must be one of the inserted rows.
			rs.next();
			return service.getAudioClip(rs);
		}
	}

	@Test
	void scanSpeaksBrandNameAndPriceThenConnectsAgain() throws Exception
	{
		try(ServerSocket reader = new ServerSocket(0))
		{
			new Service(reader.getLocalPort(), "localhost");
			reader.setSoTimeout(10000);
			assertEquals(clips("acme", "cereal", "three", "dollars", "and", "forty", "nine", "cents", "each"), played(reader, CEREAL));
			assertEquals(Service.err_clip, played(reader, BARE));
			// A third accept shows that Service connected again after the two scans.
			reader.accept().close();
		}
	}

	@Test
	void modeTagCyclesWhatIsSpoken() throws Exception
	{
		try(ServerSocket reader = new ServerSocket(0))
		{
			new Service(reader.getLocalPort(), "localhost");
			reader.setSoTimeout(10000);
			// Each mode tag moves the mode forward: 01 speaks brand and clip only, so BARE plays
			// nothing; 02 speaks price only; 00 speaks all of it again.
			assertEquals(clips("mode-01"), played(reader, Service.mode_id));
			assertEquals(clips("acme", "cereal"), played(reader, CEREAL));
			assertEquals("", played(reader, BARE));
			assertEquals(clips("mode-02"), played(reader, Service.mode_id));
			assertEquals(clips("three", "dollars", "and", "forty", "nine", "cents", "each"), played(reader, CEREAL));
			assertEquals(clips("mode-00"), played(reader, Service.mode_id));
			assertEquals(clips("acme", "cereal", "three", "dollars", "and", "forty", "nine", "cents", "each"), played(reader, CEREAL));
		}
	}

	@Test
	void unknownTagPlaysNoClip() throws Exception
	{
		try(ServerSocket reader = new ServerSocket(0))
		{
			new Service(reader.getLocalPort(), "localhost");
			assertEquals(Service.no_clip, played(reader, "0000000000000000"));
		}
	}

	@Test
	void badReadsAreDroppedWithoutLookup() throws Exception
	{
		try(ServerSocket reader = new ServerSocket(0))
		{
			new Service(reader.getLocalPort(), "localhost");
			reader.setSoTimeout(10000);
			// This tag text counts as a failed read: no lookup line and no playback follow, and
			// the next scan is still answered normally.
			String printed = scan(reader, (byte)'T', "CRC Error 000000");
			assertFalse(printed.contains("01: ") || printed.contains("Playing audio file:"), printed);
			assertEquals(Service.no_clip, played(reader, "0000000000000000"));
		}
		try(ServerSocket reader = new ServerSocket(0))
		{
			new Service(reader.getLocalPort(), "localhost");
			String printed = scan(reader, (byte)'X', CEREAL);
			assertFalse(printed.contains("01: ") || printed.contains("Playing audio file:"), printed);
		}
	}

	@Test
	void pricesAreSpokenAsNumberWords() throws Exception
	{
		Service service = idleService();
		assertEquals(clips("ninety", "nine", "cents"), service.parsePrice("0.99"));
		assertEquals(clips("one", "dollar"), service.parsePrice("1"));
		assertEquals(clips("twelve", "dollars", "and", "fifty", "cents"), service.parsePrice("12.5"));
		assertEquals(clips("one", "hundred", "fifty", "dollars"), service.parsePrice("150"));
		assertEquals(clips("two", "hundred", "dollars"), service.parsePrice("200"));
		assertEquals(clips("one", "thousand", "dollars"), service.parsePrice("1000"));
		// From four dollar digits up, each digit is spoken alone, and so are the cents ("five",
		// "zero").
		assertEquals(clips("one", "two", "three", "four", "dollars", "five", "zero", "cents"), service.parsePrice("1234.5"));
		assertEquals(Service.err_clip, service.parsePrice("abc"));
	}

	@Test
	void quantityAndUnitAreSpokenAroundThePrice() throws Exception
	{
		Service service = idleService();
		// Quantity "2", price "5" and unit "0" give "two for five dollars per pound"; a null
		// quantity and the unmatched unit "x" leave just the price.
		assertEquals(clips("two", "for", "five", "dollars", "per", "pound"), service.parsePriceInfo("2", "5", "0"));
		assertEquals(clips("five", "dollars"), service.parsePriceInfo(null, "5", "x"));
	}

	@Test
	void salesAndBadBrandsChangeWhatIsSpoken() throws Exception
	{
		Service service = idleService();
		assertEquals(clips("two", "dollars", "sale"), spoken(service, "SALE0"));
		assertEquals(clips("two", "dollars", "clearance"), spoken(service, "SALE2"));
		assertEquals(clips("now", "one", "dollar", "and", "fifty", "cents"), spoken(service, "SALE1"));
		assertEquals(clips("special", "three", "for", "five", "dollars", "each"), spoken(service, "SALE3"));
		assertEquals(clips("soap", "one", "dollar"), spoken(service, "SOAP"));
		// With sale id 1 gone, SALE1 speaks its regular price and then the sale price, with no
		// label.
		service.con.createStatement().executeUpdate("DELETE FROM sale WHERE id = 1;");
		assertEquals(clips("two", "dollars", "one", "dollar", "and", "fifty", "cents"), spoken(service, "SALE1"));
	}
}
