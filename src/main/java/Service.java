/*
 * Speaks product details aloud for scanned RFID tags. At startup it plays a clip, opens a SQLite
 * product database, caches a few fixed word clips and starts a PortListener, which calls back into
 * serveScan. serveScan looks each scan up in the product table and turns the row into a string of
 * space-prefixed mp3 paths, built by the clip and parse methods. That string is appended to a
 * madplay command line. A special mode tag cycles what is spoken: all parts, brand and name, or
 * price only. Scans are served one after another, because each listener starts the next only once
 * its scan is done.
 */
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Service
{
	public static final String mp3_dir = "/mp3/";
	public static final String mp3_sfx = ".mp3";
	public static final String mode_id = "E00781BCC1956C22";
	/**
	 * Clip paths start with a space because they are appended straight onto the madplay command
	 * string, which Runtime.exec splits on whitespace into separate file arguments.
	 */
	public static final String startup_clip = " /mp3/startup-00.mp3";
	public static final String err_clip = " /mp3/error-00.mp3";
	public static final String no_clip = " /mp3/error-01.mp3";
	/**
	 * Indexed by mode_state, and the MODE_ constants below match these indices; toggleMode returns
	 * the entry for the new mode, which becomes the clip name spoken.
	 */
	public static final String[] modes = {"mode-00","mode-01","mode-02"};
	public static final int MODE_ALL = 0;
	public static final int MODE_NAME = 1;
	public static final int MODE_PRICE = 2;

	Connection con;
	/**
	 * Each table gets its own Statement. Running a query on a Statement closes the ResultSet it
	 * last returned, so separate Statements keep one table's open rows readable while another
	 * table is queried.
	 */
	Statement statement_product;
	Statement statement_measure;
	Statement statement_brand;
	Statement statement_sale;
	Statement statement_alphanum;
	Statement statement_numeric;
	int port;
	String host;
	/**
	 * Fixed word clips, stored by the constructor as ready " /mp3/<clip>.mp3" paths and reused in
	 * every spoken price.
	 */
	String per_clip;
	String ea_clip;
	String for_clip;
	String dollars_clip;
	String dollar_clip;
	String cent_clip;
	String and_clip;
	String thousand_clip;
	String hundred_clip;
	PortListener listener;
	/**
	 * Index into modes, starting at MODE_ALL and cycling 0, 1, 2.
	 */
	int mode_state;

	public static void main(String args[])
	{
		Service server;
		int port = 4444;
		String host = "localhost";

		// The constructor starts a non-daemon listener thread, which keeps the process alive after
		// main returns.
		server = new Service(port,host);
	}

	Service(int port, String host)
	{
		this.port = port;
		this.host = host;

		System.out.println("Playing startup file " + startup_clip);
		try
		{
			// The startup clip is not waited on, so it may still be playing while the database
			// opens.
			Runtime.getRuntime().exec("madplay -Q --no-tty-control" +
											  startup_clip );
		}
		catch(IOException ioe)
		{
			System.out.println("Exception Starting up:");
			ioe.printStackTrace();
		}
		try
		{
			ResultSet rs;

			Class.forName("SQLite.JDBCDriver");
			con = DriverManager.getConnection("jdbc:sqlite://mnt/local/root/db/product.db");
			mode_state = MODE_ALL;
			if(con != null)
			{
				statement_product = con.createStatement();
				statement_measure = con.createStatement();
				statement_brand = con.createStatement();
				statement_sale = con.createStatement();
				statement_alphanum = con.createStatement();
				statement_numeric = con.createStatement();

				// Set clips
				rs = statement_measure.executeQuery("SELECT * FROM measure WHERE id = 7;");
				if(rs.next())
				{
					per_clip = rs.getString("measure.clip");
					per_clip = " " + mp3_dir + per_clip + mp3_sfx;
				}
				rs.close();
				rs = statement_measure.executeQuery("SELECT * FROM measure WHERE id = 4;");
				if(rs.next())
				{
					ea_clip = rs.getString("measure.clip");
					ea_clip = " " + mp3_dir + ea_clip + mp3_sfx;
				}
				rs.close();
				rs = statement_measure.executeQuery("SELECT * FROM measure WHERE id = 8;");
				if(rs.next())
				{
					for_clip = rs.getString("measure.clip");
					for_clip = " " + mp3_dir + for_clip + mp3_sfx;
				}
				rs.close();
				rs = statement_measure.executeQuery("SELECT * FROM measure WHERE id = 9;");
				if(rs.next())
				{
					dollar_clip = rs.getString("measure.clip");
					dollar_clip = " " + mp3_dir + dollar_clip + mp3_sfx;
				}
				rs.close();
				rs = statement_alphanum.executeQuery("SELECT * FROM alphanum WHERE char = '$';");
				if(rs.next())
				{
					dollars_clip = rs.getString("alphanum.clip");
					dollars_clip = " " + mp3_dir + dollars_clip + mp3_sfx;
				}
				rs.close();
				rs = statement_alphanum.executeQuery("SELECT * FROM alphanum WHERE char = '*';");
				if(rs.next())
				{
					cent_clip = rs.getString("alphanum.clip");
					cent_clip = " " + mp3_dir + cent_clip + mp3_sfx;
				}
				rs.close();
				rs = statement_alphanum.executeQuery("SELECT * FROM alphanum WHERE char = '&';");
				if(rs.next())
				{
					and_clip = rs.getString("alphanum.clip");
					and_clip = " " + mp3_dir + and_clip + mp3_sfx;
				}
				rs.close();
				rs = statement_numeric.executeQuery("SELECT * FROM numeric WHERE num = '1000';");
				if(rs.next())
				{
					thousand_clip = rs.getString("numeric.clip");
					thousand_clip = " " + mp3_dir + thousand_clip + mp3_sfx;
				}
				rs.close();
				rs = statement_numeric.executeQuery("SELECT * FROM numeric WHERE num = '100';");
				if(rs.next())
				{
					hundred_clip = rs.getString("numeric.clip");
					hundred_clip = " " + mp3_dir + hundred_clip + mp3_sfx;
				}
				rs.close();
			}
			else
			{
				// A null connection, a missing driver class or an SQL error all exit with status
				// 0, so no listener is started.
				System.out.println("Database connection null");
				System.exit(0);
			}

		}
		catch(ClassNotFoundException cnfe)
		{
			System.out.println("Sqlite db driver not found:" + cnfe);
			System.exit(0);
		}
		catch(SQLException se)
		{
			System.out.println("Cannot connect to db:" + se);
			System.exit(0);
		}

		// The listener starts only after the clip fields are set, since serving a scan reads them.
		listener = new PortListener(this,host,port);
		Thread t = new Thread(listener);
		t.start();
	}


	/**
	 * Runs on the listener thread. The mode tag switches mode instead of being looked up. A new
	 * listener is started after the clip has been played, or when there is none to play.
	 */
	public void serveScan(String data, String reader_id)
	{
		System.out.println(reader_id + ": " + data);
		String audio_file = null;
		if(checkModeScan(data))
		{
			audio_file = " " + mp3_dir + toggleMode() + mp3_sfx;
		}
		else
		{
			try
			{
				// The tag text is bound as a parameter. An unknown tag plays no_clip and an SQL
				// error plays err_clip.
				PreparedStatement ps_product = con.prepareStatement("SELECT * FROM product WHERE rfid = ?;");
				ps_product.setString(1, data);
				ResultSet rs = ps_product.executeQuery();
				if (rs.next())
				{
					audio_file = getAudioClip(rs);
				}
				else
				{
					System.out.println("No result set found in database for tag:" + data);
					audio_file = no_clip;
				}
				rs.close();
				ps_product.close();
			}
			catch(SQLException e)
			{
				System.out.println("SQL Error looking up RFID tag:");
				e.printStackTrace();
				audio_file = err_clip;
			}
		}
		try
		{
			// An empty string, returned when every product part yields nothing, only logs a
			// message.
			if(audio_file != null && !audio_file.equals(""))
			{
				System.out.println("Playing audio file:" + audio_file);
				Process proc = Runtime.getRuntime().exec("madplay -Q --no-tty-control" + audio_file);
				// waitFor blocks this listener thread until playback ends, so the next listener,
				// and with it the next scan, waits for the clip.
				proc.waitFor();
			}
			else
			{
				System.out.println("Audio clip was not properly constructed");
			}
		}
		catch(IOException e)
		{
			System.out.println("Error calling external audio player:");
			e.printStackTrace();
		}
		catch(InterruptedException e)
		{
			System.out.println("Interrupted exception waiting for external player");
			e.printStackTrace();
		}
		// the listener thread ends after one scan, start a new one:
		listener = new PortListener(this,host,port);
		Thread t = new Thread(listener);
		t.start();
	}

	public boolean checkModeScan(String id)
	{
		// An exact comparison of the full 16-character tag text.
		return id.equals(mode_id);
	}

	public String toggleMode()
	{
		// toggle mode state:
		mode_state = (mode_state + 1) % modes.length;
		return modes[mode_state];
	}

	public String getAudioClip(ResultSet rs)
		throws SQLException
	{
		String clip = "";

		// MODE_NAME speaks brand then name, MODE_PRICE only the price, and MODE_ALL brand, name
		// and price in that order. The parts are concatenated, and the result may be empty.
		if(mode_state == MODE_ALL || mode_state == MODE_NAME)
		{
			String brand = getBrandClip(rs);
			if(brand != null)
			{
				clip += brand;
			}
		}
		if(mode_state == MODE_ALL || mode_state == MODE_NAME)
		{
			String name = getNameClip(rs);
			if(name != null)
			{
				clip += name;
			}
		}
		if(mode_state == MODE_ALL || mode_state == MODE_PRICE)
		{
			String price = getPriceClip(rs);
			if(price != null)
			{
				clip += price;
			}
		}

		return clip;
	}

	public String getPriceClip(ResultSet rs)
		throws SQLException
	{
		String price_clip = "";
		try
		{
			// Variables:
			String quantity = rs.getString("product.price_quantity");
			String base_price = rs.getString("product.price");
			String price_unit_id = rs.getString("product.price_unit_id");
			String sale_type_str = rs.getString("product.sale_type");
			int sale_type = 0;
			// The regular price is built first and is returned as is when sale_type is empty or
			// not a number.
			price_clip = parsePriceInfo(quantity,base_price,price_unit_id);
			if(sale_type_str != null && !sale_type_str.equals(""))
			{
				sale_type = Integer.parseInt(sale_type_str);
			}
			else
			{
				return price_clip;
			}
			// Types 0 and 2 append the sale clip after the regular price. Types 1 and 3 replace
			// the regular price with the sale clip and then add the sale price; type 3 also adds
			// the sale quantity and the regular unit. If the sale row has no clip under type 1 or
			// 3, the regular price stays and the sale part follows it.
			ResultSet rs_price =
			statement_sale.executeQuery(new StringBuffer("SELECT * FROM sale WHERE id = ")
				  .append(sale_type).append(";").toString());
			if(sale_type == 0)
			{
				if(rs_price.next())
				{
					String sale_info = rs_price.getString("sale.clip");
					if(sale_info != null && !sale_info.equals(""))
					{
						String sale_clip = " " + mp3_dir + sale_info + mp3_sfx;
						price_clip += sale_clip;
					}

				}
				rs_price.close();
			}
			else if(sale_type == 1)
			{
				if(rs_price.next())
				{
					String sale_info = rs_price.getString("sale.clip");
					if(sale_info != null && !sale_info.equals(""))
					{
						String sale_clip = " " + mp3_dir + sale_info + mp3_sfx;
						price_clip = sale_clip;
					}
				}
				rs_price.close();
				String sale_price = rs.getString("product.sale_price");
				if(sale_price != null && !sale_price.equals(""))
				{
					price_clip += parsePrice(sale_price);
				}
			}
			else if(sale_type == 2)
			{
				if(rs_price.next())
				{
					String sale_info = rs_price.getString("sale.clip");
					if(sale_info != null && !sale_info.equals(""))
					{
						String sale_clip = " " + mp3_dir + sale_info + mp3_sfx;
						price_clip += sale_clip;
					}
				}
				rs_price.close();
			}
			else if(sale_type == 3)
			{
				if(rs_price.next())
				{
					String sale_info = rs_price.getString("sale.clip");
					if(sale_info != null && !sale_info.equals(""))
					{
						String sale_clip = " " + mp3_dir + sale_info + mp3_sfx;
						price_clip = sale_clip;
					}
				}
				rs_price.close();
				String sale_quantity = rs.getString("product.sale_quantity");
				String sale_price = rs.getString("product.sale_price");
				price_clip += parsePriceInfo(sale_quantity,sale_price,price_unit_id);
			}
		}
		catch (NumberFormatException e)
		{
		}

		return price_clip;
	}


	public String getBrandClip(ResultSet rs)
		throws SQLException
	{
		String brand_clip = "";

		try
		{
			// Variables:
			String id_str = rs.getString("product.brand_id");
			// A null or non-numeric brand_id throws NumberFormatException, which is caught below
			// and leaves the brand part empty.
			int id = Integer.parseInt(id_str);

			ResultSet rs_brand =
			statement_brand.executeQuery(new StringBuffer("SELECT * FROM brand WHERE id = ")
				  .append(id).append(";").toString());
			if(rs_brand.next())
			{
				String brand = rs_brand.getString("brand.clip");
				if(brand != null && !brand.equals(""))
				{
					brand_clip = " " + mp3_dir + brand + mp3_sfx;
				}
			}
			rs_brand.close();
		}
		catch (NumberFormatException nfe)
		{
			System.out.println("Invalid brand ID");
		}

		return brand_clip;
	}

	public String getNameClip(ResultSet rs)
		throws SQLException
	{
		String name_clip = "";

		// Variables:
		String name = rs.getString("product.clip");

		if(name != null && !name.equals(""))
		{
			name_clip = " " + mp3_dir + name + mp3_sfx;
		}

		return name_clip;
	}

	public String parsePriceInfo(String quantity,String price,String price_unit_id)
		throws SQLException
	{
		String clip = "";
		String price_clip = "";
		String quantity_clip = "";
		String unit_clip = "";
		// First price:
		price_clip = parsePrice(price);
		// Prepend quantity:
		if(quantity != null && !quantity.equals(""))
		{
			quantity_clip += parseQuantity(quantity);
			quantity_clip += for_clip;
		}
		// Add units:
		if(price_unit_id != null && !price_unit_id.equals(""))
		{
			try
			{
				int unit_id = Integer.parseInt(price_unit_id);
				ResultSet rs_unit =
				statement_measure.executeQuery(new StringBuffer("SELECT * FROM measure WHERE id = ")
					  .append(unit_id).append(";").toString());
				if(rs_unit.next())
				{
					String unit = rs_unit.getString("measure.clip");
					if(unit != null && !unit.equals(""))
					{
						// Unit id 0 is preceded by per_clip; any other unit id is spoken alone.
						if(unit_id == 0)
						{
							unit_clip += per_clip;
						}
						unit_clip += " " + mp3_dir + unit + mp3_sfx;
					}
				}
				rs_unit.close();
			}
			catch(NumberFormatException nfe)
			{
				System.out.println("Number exception getting units: ");
				nfe.printStackTrace();
			}
		}

		// Parts are joined as quantity, price, unit. For example, quantity "3" with price "2"
		// gives the clip for '3', for_clip, the clips for two dollars, then any unit clip.
		clip = quantity_clip + price_clip + unit_clip;

		return clip;
	}

	public String parsePrice(String price)
		throws SQLException
	{
		String clip = "";

		price = fixUpPrice(price);


		// After fixing, a price lacks a point only when the input was null or empty.
		if(price.indexOf('.') < 0)
		{
			System.out.println("Bad fixed-up price in parsePrice(): "+price);
			return err_clip;
		}
		String dollar_string = price.substring(0,price.indexOf('.'));
		String cent_string = price.substring(price.indexOf('.')+1);
		int dollars = 0;
		int cents = 0;

		try
		{
			// An empty dollar part, as from ".5", or one too long for an int fails here and yields
			// err_clip.
			dollars = Integer.parseInt(dollar_string);
			cents = Integer.parseInt(cent_string);
		}
		catch(NumberFormatException nfe)
		{
			System.out.println("Bad portion of price: dollars: " + dollar_string + ", cents: " + cent_string);
			return err_clip;
		}

		// Dollars:
		if(dollars > 1000)
		{
			// verbal stream of numbers followed by dollars
			if(price.indexOf('.') > 0 && (price.substring(price.indexOf('.')).equals(".00")))
			{
				// pay dollars
				for(int x = 0; x < price.indexOf('.'); x++)
				{
					// Amounts over 1000 dollars are read one character at a time through the
					// alphanum table, then dollars_clip. Cents other than .00 follow the same way,
					// then cent_clip. For example, 1234.05 speaks 1, 2, 3, 4, dollars, 0, 5,
					// cents.
					clip += parseAlphanum(price.charAt(x));
				}
				clip += dollars_clip;
				return clip;
			}
			else // pay dollars and cents
			{
				for(int x = 0; x < price.indexOf('.'); x++)
				{
					clip += parseAlphanum(price.charAt(x));
				}
				clip += dollars_clip;
				// And finnally, rest of audio clips are for cents
				for(int x = price.indexOf('.')+1; x < price.length(); x++)
				{
					clip += parseAlphanum(price.charAt(x));
				}
				clip += cent_clip;
				return clip;
			}
		}
		else
		{
			// Up to 1000 dollars the amount is spoken in words. This test is true only for exactly
			// 1000, since larger amounts took the branch above.
			if(dollars >= 1000)
			{
				clip += getThousandsClip(dollar_string);
			}
			if(dollars % 1000 >= 100)
			{
				// Worked example, 345.07: '3' plus hundred_clip, then 45 as numeric '40' plus
				// alphanum '5', then dollars_clip and and_clip. The cents "07" are read as 7
				// through alphanum, then cent_clip follows.
				clip += getHundredsClip(dollar_string);
			}
			if(dollars % 100 >= 1)
			{
				clip += getTensClip(Integer.toString(dollars % 100));
			}

			// Dollars:
			if(dollars > 0)
			{
				if(dollars == 1)
				{
					// Exactly one dollar takes the singular clip. Zero dollars adds no dollar word
					// and no "and", so 0.25 speaks only numeric '20', '5' and cent_clip.
					clip += dollar_clip;
				}
				else
				{
					clip += dollars_clip;
				}
			}

			// Cents:
			if(cents > 0)
			{
				// add and at the end
				if(dollars > 0)
				{
					clip += and_clip;
				}

				// parse by tens
				clip += getTensClip(cent_string);
				clip += cent_clip;
			}
		}

		return clip;
	}

	/**
	 * Drops leading zeros but keeps a single 0 before the point. It always leaves exactly two
	 * decimals, truncated rather than rounded. For example, "007.5" gives "7.50", "000" gives
	 * "0.00", "12" gives "12.00" and "3.456" gives "3.45". ".5" gives ".50" with an empty dollar
	 * part. A null or empty price gives "", which parsePrice rejects.
	 */
	private String fixUpPrice(String price)
	{
		String fixed_price = "";

		// use 2 digits after decimal point
		// size of fixed_price = price up to decimal
		// plus decimal
		// plus 2
		int x = 0;

		if(price == null || price.equals(""))
		{
			return fixed_price;
		}
		// first leftmost non-zero number
		// or decimal point
		while(price.charAt(x) == '0')
		{
			x++;
			if(x == price.length()) // number is like 00000
			{
				fixed_price = "0.00";
				return fixed_price;
			}
			if(price.charAt(x) == '.')
			{
				// keep a single zero before the decimal point
				fixed_price += '0';
				break;
			}
		}

		do
		{
			if(price.charAt(x) == '.')
			{
				// insert decimal point at fixed_price
				fixed_price += '.';
				x++; // skip past decimal
				// Now, insert the next two digits:
				for(int y = x; y < (x+2); y++)
				{
					if(y >= price.length())
					{
						fixed_price += '0';
					}
					else
					{
						fixed_price += price.charAt(y);
					}
				}
				return fixed_price;
			}
			fixed_price += price.charAt(x);
			x++;
		}
		while(x != price.length());

		// Only number, no decimal point, put .00 on end:
		fixed_price += ".00";

		return fixed_price;
	}

	private String getThousandsClip(String dollar_string)
		throws SQLException
	{
		String clip = "";
		// Counting from the right, the fourth character is the thousands digit; this needs a
		// string of at least four characters, which "1000" provides.
		char thou_char = dollar_string.charAt(dollar_string.length()-4);
		clip += parseAlphanum(thou_char);
		clip += thousand_clip;
		return clip;
	}

	private String getHundredsClip(String dollar_string)
		throws SQLException
	{
		String clip = "";
		// The third character from the right is the hundreds digit, for example '3' in "345".
		char hun_char = dollar_string.charAt(dollar_string.length()-3);
		clip += parseAlphanum(hun_char);
		clip += hundred_clip;
		return clip;
	}

	private String getTensClip(String price)
		throws SQLException
	{
		return parseNumberUnder100(price);
	}

	public String parseQuantity(String quantity)
		throws SQLException
	{
		String clip = "";

		// Each character is spoken on its own through the alphanum table, so "12" gives the clips
		// for '1' then '2'.
		for(int x = 0; x < quantity.length(); x++)
		{
			clip += parseAlphanum(quantity.charAt(x));
		}

		return clip;
	}

	public String parseNumberUnder100(String number)
		throws SQLException
	{
		String clip = "";
		int test_int = 0;

		try
		{
			test_int = Integer.parseInt(number);
			// Round-tripping through parseInt drops leading zeros, so "07" becomes "7" and takes
			// the single-digit branch.
			number = Integer.toString(test_int);
		}
		catch(NumberFormatException nfe)
		{
			System.out.println("Bad number given to parseNumberUnder100: " + number);
			return err_clip;
		}

		if(test_int >= 100)
		{
			System.out.println("Number too big in parseNumberUnder100: " + number);
			return err_clip;
		}

		// There are three ranges: 20 to 99 are built from a tens word plus a digit, 10 to 19 have
		// a numeric row each, and 0 to 9, including 0, come from the alphanum table by their
		// digit.
		if(test_int >= 20)
		{
			// tens first:
			String query_num = number.charAt(0) + "0";
			// The tens word is found by the tens digit followed by '0', for example "40" for 45. A
			// units digit of '0' adds nothing, so 50 speaks only "50".
			ResultSet rs_an = statement_numeric.executeQuery(new StringBuffer("SELECT * FROM numeric WHERE num = '").append(query_num).append("';").toString());
			if(rs_an.next())
			{
				String t_clip = rs_an.getString("numeric.clip");
				if(t_clip != null && !t_clip.equals(""))
				{
					clip = " " + mp3_dir + t_clip + mp3_sfx;
				}
			}
			rs_an.close();
			// units:
			if(number.charAt(1) != '0')
			{
				clip += parseAlphanum(number.charAt(1));
			}
		}
		else if(test_int >= 10 && test_int < 20)
		{
			// use the whole number:
			ResultSet rs_an = statement_numeric.executeQuery(new StringBuffer("SELECT * FROM numeric WHERE num = '").append(number).append("';").toString());
			// The whole number, such as "13", is the lookup key.
			if(rs_an.next())
			{
				String t_clip = rs_an.getString("numeric.clip");
				if(t_clip != null && !t_clip.equals(""))
				{
					clip = " " + mp3_dir + t_clip + mp3_sfx;
				}
			}
			rs_an.close();
		}
		else
		{
			// only a digit:
			clip += parseAlphanum(number.charAt(0));
		}

		return clip;
	}

	public String parseAlphanum(char alphanum)
		throws SQLException
	{
		String clip = "";

		// Letters are upper-cased so a lowercase character finds the same row. A character with no
		// row, or one with an empty clip, adds nothing.
		char an = Character.toUpperCase(alphanum);

		ResultSet rs_an =
		statement_alphanum.executeQuery(new StringBuffer("SELECT * FROM alphanum WHERE char = '").append(an).append("';").toString());
		if(rs_an.next())
		{
			String t_clip = rs_an.getString("alphanum.clip");
			if(t_clip != null && !t_clip.equals(""))
			{
				clip = " " + mp3_dir + t_clip + mp3_sfx;
			}
		}
		rs_an.close();

		return clip;
	}

}
