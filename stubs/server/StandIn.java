/*
 * StandIn: the database server stand-in for the driver's tests (test scaffolding, not driver code).
 *
 * It accepts the driver's connections (LISTEN_HOST:PORT, default 127.0.0.1:54321), speaks the driver's
 * dialect of the wire protocol (protocol 3.0 to 3.3) and hands everything on to a real PostgreSQL 15
 * server (PG_HOST:PG_PORT, default 127.0.0.1:5432) over protocol 3.0, one PostgreSQL connection per
 * driver connection. It translates only where the dialects differ:
 * - startup: drops keys PostgreSQL rejects (auto_shutdown=1 stops the stand-in when that connection
 *   ends), relays md5 and cleartext authentication only, reports server_version 7.1.2;
 * - SSLRequest: 'S' and TLS when STANDIN_KEYSTORE names a key store (password
 *   STANDIN_KEYSTORE_PASSWORD, default "changeit"), else 'N'; CancelRequest goes on to PostgreSQL;
 * - RowDescription: one more Int8 per field at minor version >= 1 and always for a Describe of a
 *   statement; ParameterDescription: Int32 size (-1) and Int8 nullable (2) after each type oid;
 *   the oids of the types blob and clob (setup.sql) become 90 and 91;
 * - DataRow: bytea text values lose PostgreSQL's leading \x (the driver reads bare hex);
 * - Bind at minor 3 carries a row count: one Bind + Execute per row, their replies merged into one;
 * - FunctionCall: the fastpath ids PostgreSQL lacks become the oids of the setup.sql functions;
 * - "call f(...)" on a function (not a procedure) becomes "select * from f(...)";
 * - NotificationResponse: 'A', Int32 pid, channel name (no length word, no payload).
 * Started by stubs/start-server.sh; arguments [PORT [PG_PORT]] override the environment.
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StandIn
{
	/** Bytes pass through strings unchanged in ISO-8859-1. */
	static final Charset L1 = StandardCharsets.ISO_8859_1;
	static final int SSL_REQUEST = 80877103, GSS_REQUEST = 80877104, CANCEL_REQUEST = 80877102;

	/**
	 * Fastpath ids of the driver (Fastpath.java) that PostgreSQL lacks: a number is the oid of a
	 * PostgreSQL built-in, a name a function of setup.sql in sys_catalog. The CLOB functions work on the
	 * bytes of the text like the BLOB ones; the DBLINK ones are the local ones.
	 */
	static final Object[][] FASTPATH = {
		{8506, "blob_truncate"}, {8507, "blob_position"}, {8508, "blob_positionlob"},
		{8750, "blob_directread"}, {8763, "blob_length"},
		{8510, 956}, {8511, 958}, {8512, 954}, {8513, 955}, {8514, "blob_truncate"},
		{8515, "blob_position"}, {8516, "blob_positionlob"}, {8764, "blob_length"}, {9201, "blob_directread"},
		{8820, 952}, {8823, 953}, {8822, 954}, {8824, 956}, {8825, 958}, {8826, "blob_directread"},
		{8827, "blob_length"}, {8828, 956}, {8829, 958}, {8821, 954}, {8831, "blob_directread"},
		{8830, "blob_length"}};

	static final Pattern CALL = Pattern.compile(
		"^\\s*call\\s+((?:\"[^\"]*\"|[^\\s.(\"]+)(?:\\s*\\.\\s*(?:\"[^\"]*\"|[^\\s.(\"]+))*)\\s*\\(",
		Pattern.CASE_INSENSITIVE);

	static String pgHost;
	static int pgPort;
	static SSLContext ssl;

	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args.length > 0 ? args[0] : env("PORT", "54321"));
		pgPort = Integer.parseInt(args.length > 1 ? args[1] : env("PG_PORT", "5432"));
		pgHost = env("PG_HOST", "127.0.0.1");
		String keyStore = env("STANDIN_KEYSTORE", "");
		if (!keyStore.isEmpty())
		{
			char[] pw = env("STANDIN_KEYSTORE_PASSWORD", "changeit").toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(new File(keyStore), pw), pw);
			ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(env("LISTEN_HOST", "127.0.0.1")));
		log("listening on " + server.getLocalSocketAddress() + ", PostgreSQL at " + pgHost + ":" + pgPort
			+ (ssl != null ? ", TLS with " + keyStore : ""));
		while (true)
		{
			Socket s = server.accept();
			new Thread(new Relay(s)).start();
		}
	}

	static String env(String name, String dflt)
	{
		String v = System.getenv(name);
		return v == null || v.isEmpty() ? dflt : v;
	}

	static void log(String s)
	{
		System.out.println(new Date() + " " + s);
	}

	/** One protocol message: type byte and body (without the length word). */
	static final class Msg
	{
		int type;
		byte[] body;

		Msg(int type, byte[] body)
		{
			this.type = type;
			this.body = body;
		}
	}

	/** A DataOutputStream that collects a message body. */
	static final class Buf extends DataOutputStream
	{
		Buf()
		{
			super(new ByteArrayOutputStream());
		}

		byte[] bytes()
		{
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	static Msg read(DataInputStream in) throws IOException
	{
		int type = in.read();
		if (type < 0)
			return null;
		byte[] body = new byte[in.readInt() - 4];
		in.readFully(body);
		return new Msg(type, body);
	}

	static void write(DataOutputStream out, int type, byte[] body) throws IOException
	{
		out.write(type);
		out.writeInt(body.length + 4);
		out.write(body);
	}

	static DataInputStream in(byte[] b)
	{
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	static String cstr(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) > 0; )
			b.write(c);
		return new String(b.toByteArray(), L1);
	}

	static void cstr(DataOutputStream out, String s) throws IOException
	{
		out.write(s.getBytes(L1));
		out.write(0);
	}

	static byte[] cstrBody(String s) throws IOException
	{
		Buf b = new Buf();
		cstr(b, s);
		return b.bytes();
	}

	static void error(DataOutputStream out, String code, String text) throws IOException
	{
		Buf b = new Buf();
		b.write('S');
		cstr(b, "FATAL");
		b.write('C');
		cstr(b, code);
		b.write('M');
		cstr(b, text);
		b.write(0);
		write(out, 'E', b.bytes());
		out.flush();
	}

	static void close(Socket s)
	{
		try
		{
			if (s != null)
				s.close();
		}
		catch (IOException e)
		{
		}
	}

	/** Reply tokens, queued by the client side in message order and taken by the server side. */
	static final Object DESCRIBE_STATEMENT = "DS", DESCRIBE_PORTAL = "DP", READY = "Z";

	/** The extra rows of a multi-row Bind: their BindComplete/CloseComplete are swallowed, counts summed. */
	static final class Batch
	{
		int left;
		long count;
		boolean seenComplete;

		Batch(int left)
		{
			this.left = left;
		}
	}

	/** A query of the stand-in's own on the relayed connection: its replies go here, not to the driver. */
	static final class Lookup
	{
		final CompletableFuture<String> done = new CompletableFuture<>();
		String value;
	}

	static final class Relay implements Runnable
	{
		Socket cs, ps;
		DataInputStream cin, pin;
		DataOutputStream cout, pout;
		int minor;
		boolean autoShutdown;
		String who = "";
		int blobOid = -1, clobOid = -1;
		final Map<Integer, Integer> fastpathIds = new HashMap<>();
		final ConcurrentLinkedQueue<Object> tokens = new ConcurrentLinkedQueue<>();
		/** Types and formats of the last RowDescription, for the DataRows that follow. */
		int[] colTypes = new int[0], colFormats = new int[0];
		/** Portal and Bind bodies of rows 2.. of the last multi-row Bind. */
		String batchPortal;
		List<byte[]> batchRows;

		Relay(Socket s)
		{
			cs = s;
		}

		public void run()
		{
			try
			{
				if (startup())
				{
					log("connected " + who);
					Thread t = new Thread(this::fromServer);
					t.start();
					fromClient();
					t.join();
				}
			}
			catch (Exception e)
			{
				if (!who.isEmpty() || !(e instanceof EOFException))
					log("connection " + who + ": " + e);
			}
			finally
			{
				close(cs);
				close(ps);
				if (!who.isEmpty())
					log("closed " + who);
				if (autoShutdown)
				{
					log("auto_shutdown: stopping");
					System.exit(0);
				}
			}
		}

		/** SSL, cancel, startup and authentication. True when the connection is ready for queries. */
		boolean startup() throws Exception
		{
			cs.setTcpNoDelay(true);
			cin = new DataInputStream(new BufferedInputStream(cs.getInputStream()));
			cout = new DataOutputStream(new BufferedOutputStream(cs.getOutputStream()));
			int len = cin.readInt(), code = cin.readInt();
			while (code == SSL_REQUEST || code == GSS_REQUEST)
			{
				if (code == SSL_REQUEST && ssl != null)
				{
					cout.write('S');
					cout.flush();
					SSLSocket t = (SSLSocket) ssl.getSocketFactory().createSocket(cs, null, cs.getPort(), true);
					t.setUseClientMode(false);
					t.startHandshake();
					cs = t;
					cin = new DataInputStream(new BufferedInputStream(t.getInputStream()));
					cout = new DataOutputStream(new BufferedOutputStream(t.getOutputStream()));
				}
				else
				{
					cout.write('N');
					cout.flush();
				}
				len = cin.readInt();
				code = cin.readInt();
			}
			if (code == CANCEL_REQUEST)
			{
				int pid = cin.readInt(), key = cin.readInt();
				try (Socket c = new Socket(pgHost, pgPort))
				{
					DataOutputStream o = new DataOutputStream(c.getOutputStream());
					o.writeInt(16);
					o.writeInt(CANCEL_REQUEST);
					o.writeInt(pid);
					o.writeInt(key);
					o.flush();
				}
				log("cancel request for backend " + pid);
				return false;
			}
			byte[] rest = new byte[len - 8];
			cin.readFully(rest);
			if (code >> 16 != 3 || (code & 0xFFFF) > 3)
			{
				error(cout, "08P01", "unsupported frontend protocol " + (code >> 16) + "." + (code & 0xFFFF)
					+ ": the stand-in speaks 3.0 to 3.3");
				return false;
			}
			minor = code & 0xFFFF;
			// PostgreSQL gets protocol 3.0 and the keys it knows
			Buf sp = new Buf();
			sp.writeInt(0);
			sp.writeInt(3 << 16);
			DataInputStream in = in(rest);
			for (String k; !(k = cstr(in)).isEmpty(); )
			{
				String v = cstr(in);
				if (k.equals("auto_shutdown"))
					autoShutdown = v.equals("1");
				else if (k.equals("user") || k.equals("database") || k.equals("application_name"))
				{
					cstr(sp, k);
					cstr(sp, v);
					who += k + "=" + v + " ";
				}
			}
			who += "protocol 3." + minor;
			sp.write(0);
			byte[] b = sp.bytes();
			ByteBuffer.wrap(b).putInt(0, b.length);
			ps = new Socket(pgHost, pgPort);
			ps.setTcpNoDelay(true);
			pin = new DataInputStream(new BufferedInputStream(ps.getInputStream()));
			pout = new DataOutputStream(new BufferedOutputStream(ps.getOutputStream()));
			pout.write(b);
			pout.flush();
			// authentication: md5 (5) and cleartext (3) are relayed, nothing else
			while (true)
			{
				Msg m = read(pin);
				if (m == null)
					return false;
				if (m.type == 'R')
				{
					int type = in(m.body).readInt();
					if (type != 0 && type != 3 && type != 5)
					{
						error(cout, "28000", "authentication request " + type
							+ " is not relayed by the stand-in (pg_hba.conf must say md5 or password)");
						return false;
					}
					write(cout, m.type, m.body);
					cout.flush();
					if (type == 0)
						break;
					Msg p = read(cin);
					if (p == null)
						return false;
					write(pout, p.type, p.body);
					pout.flush();
				}
				else
				{
					write(cout, m.type, m.body);
					cout.flush();
					if (m.type == 'E')
						return false;
				}
			}
			while (true)
			{
				Msg m = read(pin);
				if (m == null)
					return false;
				if (m.type == 'Z')
					lookUpIds();
				else if (m.type == 'S')
					parameterStatus(m);
				write(cout, m.type, m.body);
				cout.flush();
				if (m.type == 'E')
					return false;
				if (m.type == 'Z')
					return true;
			}
		}

		/** Once per connection: the oids of the setup.sql functions and of the types blob and clob. */
		void lookUpIds() throws IOException
		{
			write(pout, 'Q', cstrBody("select 'f' || proname, oid::int from pg_proc"
				+ " where pronamespace = to_regnamespace('sys_catalog')"
				+ " union all select 't' || typname, oid::int from pg_type"
				+ " where typnamespace = to_regnamespace('sys_catalog') and typname in ('blob', 'clob')"));
			pout.flush();
			Map<String, Integer> found = new HashMap<>();
			for (Msg m; (m = read(pin)) != null && m.type != 'Z'; )
			{
				if (m.type != 'D')
					continue;
				DataInputStream in = in(m.body);
				in.readShort();
				String name = new String(in.readNBytes(in.readInt()), L1);
				found.put(name, Integer.valueOf(new String(in.readNBytes(in.readInt()), L1)));
			}
			blobOid = found.getOrDefault("tblob", -1);
			clobOid = found.getOrDefault("tclob", -1);
			for (Object[] f : FASTPATH)
			{
				Integer to = f[1] instanceof Integer ? (Integer) f[1] : found.get("f" + f[1]);
				if (to != null)
					fastpathIds.put((Integer) f[0], to);
			}
		}

		/** Driver to PostgreSQL. */
		void fromClient()
		{
			try
			{
				for (Msg m; (m = read(cin)) != null; )
				{
					switch (m.type)
					{
						case 'Q':
							m.body = cstrBody(callToSelect(cstr(in(m.body))));
							tokens.add(READY);
							break;
						case 'P':
						{
							DataInputStream in = in(m.body);
							String name = cstr(in), sql = cstr(in), sql2 = callToSelect(sql);
							if (sql2 != sql)
							{
								Buf b = new Buf();
								cstr(b, name);
								cstr(b, sql2);
								b.write(in.readAllBytes());
								m.body = b.bytes();
							}
							break;
						}
						case 'B':
							if (minor >= 3)
								m.body = bind(m.body);
							break;
						case 'D':
							tokens.add(m.body[0] == 'S' ? DESCRIBE_STATEMENT : DESCRIBE_PORTAL);
							break;
						case 'E':
							if (batchRows != null && cstr(in(m.body)).equals(batchPortal))
							{
								// the rows after the first: close the portal, bind it anew, execute
								tokens.add(new Batch(batchRows.size()));
								write(pout, m.type, m.body);
								Buf close = new Buf();
								close.write('P');
								cstr(close, batchPortal);
								for (byte[] row : batchRows)
								{
									write(pout, 'C', close.bytes());
									write(pout, 'B', row);
									write(pout, 'E', m.body);
								}
								batchRows = null;
								m = null;
							}
							break;
						case 'F':
						{
							Integer to = fastpathIds.get(ByteBuffer.wrap(m.body).getInt(0));
							if (to != null)
								ByteBuffer.wrap(m.body).putInt(0, to);
							tokens.add(READY);
							break;
						}
						case 'S':
							tokens.add(READY);
							break;
					}
					if (m != null)
						write(pout, m.type, m.body);
					if (cin.available() == 0)
						pout.flush();
				}
			}
			catch (IOException e)
			{
			}
			finally
			{
				close(ps);
			}
		}

		/**
		 * Bind at minor 3: after the parameter format codes an Int32 row count, then that many rows of
		 * values. Returns the Bind of the first row; keeps those of the other rows for the Execute.
		 */
		byte[] bind(byte[] body) throws IOException
		{
			DataInputStream in = in(body);
			String portal = cstr(in), stmt = cstr(in);
			short nf = in.readShort();
			byte[] formats = in.readNBytes(nf * 2);
			int rows = Math.max(in.readInt(), 1);
			short np = in.readShort();
			List<Buf> bufs = new ArrayList<>();
			for (int r = 0; r < rows; r++)
			{
				Buf b = new Buf();
				cstr(b, portal);
				cstr(b, stmt);
				b.writeShort(nf);
				b.write(formats);
				b.writeShort(np);
				for (int i = 0; i < np; i++)
				{
					int l = in.readInt();
					b.writeInt(l);
					if (l > 0)
						b.write(in.readNBytes(l));
				}
				bufs.add(b);
			}
			byte[] resultFormats = in.readAllBytes();
			List<byte[]> bodies = new ArrayList<>();
			for (Buf b : bufs)
			{
				b.write(resultFormats);
				bodies.add(b.bytes());
			}
			batchPortal = portal;
			batchRows = rows > 1 ? bodies.subList(1, rows) : null;
			return bodies.get(0);
		}

		/** "call f(...)" on a function (not a procedure) becomes "select * from f(...)". */
		String callToSelect(String sql) throws IOException
		{
			Matcher m = CALL.matcher(sql);
			if (!m.find())
				return sql;
			List<String> parts = new ArrayList<>();
			Matcher p = Pattern.compile("\"([^\"]*)\"|([^\\s.]+)").matcher(m.group(1));
			while (p.find())
				parts.add(p.group(1) != null ? p.group(1) : p.group(2).toLowerCase());
			String q = "select coalesce(bool_and(prokind <> 'p'), false) from pg_proc where proname = "
				+ literal(parts.get(parts.size() - 1));
			if (parts.size() > 1)
				q += " and pronamespace in (select oid from pg_namespace where nspname = "
					+ literal(parts.get(parts.size() - 2)) + ")";
			if (!"t".equals(lookUp(q)))
				return sql;
			return "select * from " + sql.substring(m.start(1));
		}

		static String literal(String s)
		{
			return "'" + s.replace("'", "''") + "'";
		}

		/** Runs a one-value query of the stand-in's own between the driver's messages. */
		String lookUp(String sql) throws IOException
		{
			Lookup l = new Lookup();
			tokens.add(l);
			write(pout, 'Q', cstrBody(sql));
			pout.flush();
			try
			{
				return l.done.get(30, TimeUnit.SECONDS);
			}
			catch (Exception e)
			{
				return null;
			}
		}

		/** PostgreSQL to driver. */
		void fromServer()
		{
			try
			{
				for (Msg m; (m = read(pin)) != null; )
				{
					Object head = tokens.peek();
					if (head instanceof Lookup && m.type != 'A' && m.type != 'N' && m.type != 'S')
					{
						Lookup l = (Lookup) head;
						if (m.type == 'D')
						{
							DataInputStream in = in(m.body);
							in.readShort();
							int len = in.readInt();
							l.value = len < 0 ? null : new String(in.readNBytes(len), L1);
						}
						else if (m.type == 'Z')
						{
							tokens.poll();
							l.done.complete(l.value);
						}
						continue;
					}
					switch (m.type)
					{
						case 'T':
							if (head == DESCRIBE_STATEMENT || head == DESCRIBE_PORTAL)
								tokens.poll();
							m.body = rowDescription(m.body, minor >= 1 || head == DESCRIBE_STATEMENT);
							break;
						case 'n':
							if (head == DESCRIBE_STATEMENT || head == DESCRIBE_PORTAL)
								tokens.poll();
							break;
						case 't':
							m.body = parameterDescription(m.body);
							break;
						case 'D':
							m.body = dataRow(m.body);
							break;
						case 'A':
						{
							DataInputStream in = in(m.body);
							cout.write('A');
							cout.writeInt(in.readInt());
							cstr(cout, cstr(in));
							m = null;
							break;
						}
						case 'S':
							parameterStatus(m);
							break;
						case '2':
						case '3':
							if (head instanceof Batch && ((Batch) head).seenComplete)
								m = null;
							break;
						case 'C':
							if (head instanceof Batch)
								m = batchComplete((Batch) head, m);
							break;
						case 'Z':
							// the replies to a Sync, Query or FunctionCall end here
							for (Object t; (t = tokens.peek()) != null && !(t instanceof Lookup); )
							{
								tokens.poll();
								if (t == READY)
									break;
							}
							break;
					}
					if (m != null)
						write(cout, m.type, m.body);
					if (pin.available() == 0)
						cout.flush();
				}
			}
			catch (IOException e)
			{
			}
			finally
			{
				close(cs);
			}
		}

		int typeOut(int oid)
		{
			return oid == blobOid ? 90 : oid == clobOid ? 91 : oid;
		}

		void parameterStatus(Msg m) throws IOException
		{
			if (cstr(in(m.body)).equals("server_version"))
			{
				Buf b = new Buf();
				cstr(b, "server_version");
				cstr(b, "7.1.2");
				m.body = b.bytes();
			}
		}

		byte[] rowDescription(byte[] body, boolean extraByte) throws IOException
		{
			DataInputStream in = in(body);
			Buf b = new Buf();
			int n = in.readShort();
			b.writeShort(n);
			colTypes = new int[n];
			colFormats = new int[n];
			for (int i = 0; i < n; i++)
			{
				cstr(b, cstr(in));
				b.writeInt(in.readInt());
				b.writeShort(in.readShort());
				colTypes[i] = in.readInt();
				b.writeInt(typeOut(colTypes[i]));
				b.writeShort(in.readShort());
				b.writeInt(in.readInt());
				if (extraByte)
					b.write(0);
				b.writeShort(colFormats[i] = in.readShort());
			}
			return b.bytes();
		}

		byte[] parameterDescription(byte[] body) throws IOException
		{
			DataInputStream in = in(body);
			Buf b = new Buf();
			int n = in.readShort();
			b.writeShort(n);
			for (int i = 0; i < n; i++)
			{
				b.writeInt(typeOut(in.readInt()));
				b.writeInt(-1);
				b.write(2);
			}
			return b.bytes();
		}

		/** Text values of bytea columns: bare hex, without PostgreSQL's leading \x. */
		byte[] dataRow(byte[] body) throws IOException
		{
			boolean bytea = false;
			for (int i = 0; i < colTypes.length; i++)
				bytea |= colTypes[i] == 17 && colFormats[i] == 0;
			if (!bytea)
				return body;
			DataInputStream in = in(body);
			Buf b = new Buf();
			int n = in.readShort();
			b.writeShort(n);
			for (int i = 0; i < n; i++)
			{
				int l = in.readInt();
				byte[] v = l > 0 ? in.readNBytes(l) : new byte[0];
				if (i < colTypes.length && colTypes[i] == 17 && colFormats[i] == 0 && l >= 2 && v[0] == '\\' && v[1] == 'x')
				{
					v = Arrays.copyOfRange(v, 2, l);
					l -= 2;
				}
				b.writeInt(l);
				b.write(v);
			}
			return b.bytes();
		}

		/** CommandComplete of a multi-row Bind: the rows' counts summed into the last one. */
		Msg batchComplete(Batch batch, Msg m) throws IOException
		{
			String tag = cstr(in(m.body));
			int sp = tag.lastIndexOf(' ');
			try
			{
				batch.count += Long.parseLong(tag.substring(sp + 1));
			}
			catch (NumberFormatException e)
			{
			}
			batch.seenComplete = true;
			if (batch.left-- > 0)
				return null;
			tokens.poll();
			if (sp > 0 && tag.substring(sp + 1).matches("\\d+"))
				m.body = cstrBody(tag.substring(0, sp + 1) + batch.count);
			return m;
		}
	}
}
