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
 * - Bind: text values X'hex' of bytea parameters (setBytes, parameter type unknown) become \xhex;
 * - Parse "DECLARE c CURSOR FOR ...; FETCH FORWARD n FROM c" (a cursor read; PostgreSQL takes one
 *   command per Parse): the DECLARE is parsed, and its Execute is followed by the FETCH, described and
 *   run in the unnamed portal;
 * - FunctionCall: the fastpath ids PostgreSQL lacks become the oids of the setup.sql functions;
 * - SQL names JDBC_STATEMENT_n (SQL PREPARE, EXECUTE, DEALLOCATE) are quoted: the server folds them to
 *   the upper case that the driver's Bind messages use;
 * - "call f(...)" on a function (not a procedure) becomes "select * from f(...)" without the arguments
 *   of mode OUT; the Bind values of the parameters in those are dropped;
 * - CommandComplete of ROLLBACK TO [SAVEPOINT] in a Query: tag "ROLLBACK TO SAVEPOINT", not "ROLLBACK";
 * - NotificationResponse: 'A', Int32 pid, channel name (no length word, no payload);
 * - OS login (the driver's OSAuth sends user "\"): asks for authentication 7 and logs in to PostgreSQL as
 *   the operating-system account of the answer, upper-cased, with the password OSAUTH_PASSWORD (default
 *   "osauth"; setup.sql gives role "ROOT" that one);
 * - "set comm_compress_encrypt=N" (UseCompress) is answered by the stand-in: 0..19 (level N % 10, XOR
 *   encryption from 10) is accepted and from then on both ways travel in the frames of the driver's
 *   KB_Stream_Tcpip (see FrameIn), anything else is refused.
 * DATA_DIR: listen on the Unix-domain socket DATA_DIR/shm.sock instead of TCP, the other end of the kci
 * stand-in's shared-memory channel (stubs/kci/kci.c); such connections are never compressed.
 * Started by stubs/start-server.sh; arguments [PORT [PG_PORT]] override the environment.
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayDeque;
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
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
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
	 * PostgreSQL built-in, a name a function of setup.sql in sys_catalog. The CLOB functions count
	 * characters, the BLOB ones bytes; the DBLINK ones are the local ones.
	 */
	static final Object[][] FASTPATH = {
		{8506, "blob_truncate"}, {8507, "blob_position"}, {8508, "blob_positionlob"},
		{8750, "blob_directread"}, {8763, "blob_length"},
		{8510, "clob_lseek"}, {8511, "clob_tell"}, {8512, "clob_read"}, {8513, "clob_write"},
		{8514, "clob_truncate"}, {8515, "clob_position"}, {8516, "clob_positionlob"}, {8764, "clob_length"},
		{9201, "clob_directread"},
		{8820, 952}, {8823, 953}, {8822, 954}, {8824, 956}, {8825, 958}, {8826, "blob_directread"},
		{8827, "blob_length"}, {8828, "clob_lseek"}, {8829, "clob_tell"}, {8821, "clob_read"},
		{8831, "clob_directread"}, {8830, "blob_length"}};

	static final Pattern CALL = Pattern.compile(
		"^\\s*call\\s+((?:\"[^\"]*\"|[^\\s.(\"]+)(?:\\s*\\.\\s*(?:\"[^\"]*\"|[^\\s.(\"]+))*)\\s*\\(",
		Pattern.CASE_INSENSITIVE);

	/** A parameter $n in the SQL of a Parse. */
	static final Pattern PARAM = Pattern.compile("\\$(\\d+)");

	/** A cursor read of the driver (AbstractJdbc2Statement.transformToCursorFetch): DECLARE, then FETCH. */
	static final Pattern DECLARE_FETCH = Pattern.compile(
		"(?s)(\\s*declare\\s+(\\S+)\\s+cursor\\s+for\\s.*?)\\s*;\\s*(fetch\\s+forward\\s+\\d+\\s+from\\s+\\2)\\s*",
		Pattern.CASE_INSENSITIVE);

	/** A bytea parameter value as setBytes sends it when the parameter's type is unknown (KBbytea). */
	static final Pattern HEX_LITERAL = Pattern.compile("X'((?:[0-9A-Fa-f]{2})*)'");

	/** Statements PostgreSQL can PREPARE (to look up their parameter types). */
	static final Pattern PREPARABLE = Pattern.compile("\\s*(select|insert|update|delete|with|values)\\b",
		Pattern.CASE_INSENSITIVE);

	/** The driver's SQL PREPARE names; the server folds them to the upper case its Bind messages use. */
	static final Pattern STATEMENT_NAME = Pattern.compile("(?<![\"\\w])JDBC_STATEMENT_\\d+\\b");

	static final Pattern COMPRESS = Pattern.compile("\\s*set\\s+comm_compress_encrypt\\s*=\\s*(-?\\d{1,9})\\s*;?\\s*",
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
		String dataDir = env("DATA_DIR", "");
		if (!dataDir.isEmpty())
		{
			Path sock = Path.of(dataDir, "shm.sock");
			Files.deleteIfExists(sock);
			ServerSocketChannel unix = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
			unix.bind(UnixDomainSocketAddress.of(sock));
			sock.toFile().deleteOnExit();
			log("listening on " + sock + ", PostgreSQL at " + pgHost + ":" + pgPort);
			while (true)
				new Thread(new Relay(unix.accept())).start();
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

	static void close(Closeable s)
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

	/**
	 * The rollback statements of one Query, in order: true for ROLLBACK TO [SAVEPOINT]. PostgreSQL tags
	 * both ROLLBACK; the server tags the one that keeps the transaction open ROLLBACK TO SAVEPOINT.
	 */
	static final class Rollbacks
	{
		static final Pattern STATEMENT = Pattern.compile(
			"(?:^|;)\\s*(?:rollback|abort)\\b(?:\\s+(?:work|transaction))?(\\s+to\\b)?", Pattern.CASE_INSENSITIVE);
		final ArrayDeque<Boolean> toSavepoint = new ArrayDeque<>();

		/** Null unless the query holds a ROLLBACK TO. */
		static Rollbacks of(String sql)
		{
			Rollbacks r = new Rollbacks();
			for (Matcher m = STATEMENT.matcher(sql); m.find(); )
				r.toSavepoint.add(m.group(1) != null);
			return r.toSavepoint.contains(Boolean.TRUE) ? r : null;
		}
	}

	/** "set comm_compress_encrypt=N" of the driver, answered by the stand-in at PostgreSQL's ReadyForQuery. */
	static final class Compress
	{
		final int value;

		Compress(int value)
		{
			this.value = value;
		}
	}

	/**
	 * Compressed input, as KB_Stream_Tcpip sends it once on: frames of Int32 N, then N bytes: the data
	 * packed as the kci stand-in (stubs/kci/kci.c) packs it (Int32 length of the data, then the data
	 * compressed with zlib), with encryption XOR-ed with the key (see key()). Off until switched on.
	 */
	static final class FrameIn extends FilterInputStream
	{
		boolean on;
		byte[] key;
		byte[] frame = new byte[0];
		int pos;

		FrameIn(InputStream in)
		{
			super(new BufferedInputStream(in));
		}

		public int read() throws IOException
		{
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			if (!on)
				return in.read(b, off, len);
			while (pos == frame.length)
			{
				DataInputStream d = new DataInputStream(in);
				int n;
				try
				{
					n = d.readInt();
				}
				catch (EOFException e)
				{
					return -1;
				}
				byte[] packed = new byte[n];
				d.readFully(packed);
				frame = unpack(xor(packed, key));
				pos = 0;
			}
			int n = Math.min(len, frame.length - pos);
			System.arraycopy(frame, pos, b, off, n);
			pos += n;
			return n;
		}

		public int available() throws IOException
		{
			return on ? frame.length - pos : in.available();
		}
	}

	/** Compressed output, the same frames as FrameIn: one per write once on. */
	static final class FrameOut extends FilterOutputStream
	{
		boolean on;
		int level;
		byte[] key;

		FrameOut(OutputStream out)
		{
			super(out);
		}

		public void write(int b) throws IOException
		{
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			if (!on)
			{
				out.write(b, off, len);
				return;
			}
			Buf packed = new Buf();
			packed.writeInt(len);
			Deflater d = new Deflater(level);
			try (DeflaterOutputStream z = new DeflaterOutputStream(packed, d))
			{
				z.write(b, off, len);
			}
			d.end();
			byte[] p = xor(packed.bytes(), key);
			out.write(ByteBuffer.allocate(4 + p.length).putInt(p.length).put(p).array());
		}
	}

	/** The data of a packed frame (Int32 length, zlib data). */
	static byte[] unpack(byte[] p) throws IOException
	{
		try (InflaterInputStream z = new InflaterInputStream(new ByteArrayInputStream(p, 4, p.length - 4)))
		{
			return z.readNBytes(ByteBuffer.wrap(p).getInt());
		}
	}

	/** The encryption key of the kci stand-in's MakeEncryptKey: 8 printable characters made from a number. */
	static byte[] key(int num)
	{
		byte[] key = new byte[8];
		for (int i = 0; i < key.length; i++)
		{
			num = num * 1103515245 + 12345;
			key[i] = (byte) (33 + (num >>> 16) % 94);
		}
		return key;
	}

	/** XOR with the key over and over (no key: unchanged). */
	static byte[] xor(byte[] b, byte[] key)
	{
		for (int i = 0; key != null && i < b.length; i++)
			b[i] ^= key[i % key.length];
		return b;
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
		/** A shared-memory connection (DATA_DIR) instead of cs. */
		SocketChannel unix;
		DataInputStream cin, pin;
		DataOutputStream cout, pout;
		FrameIn frameIn;
		FrameOut frameOut;
		/** The backend pid (the encryption key of compressed frames) and, for an OS login, the role's password. */
		int backendPid;
		String osUser, osPassword;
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
		/** The FETCH of each statement and portal whose Parse was "DECLARE c ...; FETCH ... FROM c". */
		final Map<String, String> cursorFetch = new HashMap<>(), portalFetch = new HashMap<>();
		/** The SQL of each parsed statement; the last Parse, held back until the message after it. */
		final Map<String, String> statementSql = new HashMap<>();
		/** The parameters (0-based) of each statement that callToSelect left out with OUT arguments. */
		final Map<String, List<Integer>> outParams = new HashMap<>();
		byte[] heldParse;
		/** The transaction status of the last ReadyForQuery relayed: 'I', 'T' or 'E'. */
		volatile int txStatus = 'I';

		Relay(Socket s)
		{
			cs = s;
		}

		Relay(SocketChannel c)
		{
			unix = c;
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
				close(unix);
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
			if (unix != null)
				streams(new InputStream()
				{
					public int read() throws IOException
					{
						byte[] b = new byte[1];
						return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
					}

					public int read(byte[] b, int off, int len) throws IOException
					{
						return unix.read(ByteBuffer.wrap(b, off, len));
					}
				}, new OutputStream()
				{
					public void write(int b) throws IOException
					{
						write(new byte[] { (byte) b }, 0, 1);
					}

					public void write(byte[] b, int off, int len) throws IOException
					{
						for (ByteBuffer bb = ByteBuffer.wrap(b, off, len); bb.hasRemaining(); )
							unix.write(bb);
					}
				});
			else
			{
				cs.setTcpNoDelay(true);
				streams(cs.getInputStream(), cs.getOutputStream());
			}
			int len = cin.readInt(), code = cin.readInt();
			while (code == SSL_REQUEST || code == GSS_REQUEST)
			{
				if (code == SSL_REQUEST && ssl != null && unix == null)
				{
					cout.write('S');
					cout.flush();
					SSLSocket t = (SSLSocket) ssl.getSocketFactory().createSocket(cs, null, cs.getPort(), true);
					t.setUseClientMode(false);
					t.startHandshake();
					cs = t;
					streams(t.getInputStream(), t.getOutputStream());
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
					if (k.equals("user") && v.equals("\\"))
						v = osLogin();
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
					if (osPassword != null && (type == 3 || type == 5))
					{
						// an OS login: the stand-in gives the role's password itself
						write(pout, 'p', cstrBody(type == 3 ? osPassword : "md5" + md5(
							md5((osPassword + osUser).getBytes(L1)).getBytes(L1), Arrays.copyOfRange(m.body, 4, 8))));
						pout.flush();
						continue;
					}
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
				else if (m.type == 'K')
					backendPid = in(m.body).readInt();
				write(cout, m.type, m.body);
				cout.flush();
				if (m.type == 'E')
					return false;
				if (m.type == 'Z')
					return true;
			}
		}

		/** Client streams, with the framing of compressed connections below the buffers. */
		void streams(InputStream in, OutputStream out)
		{
			cin = new DataInputStream(frameIn = new FrameIn(in));
			cout = new DataOutputStream(new BufferedOutputStream(frameOut = new FrameOut(out)));
		}

		/** OS login: asks for authentication 7; the answer names the account, upper-cased the role. */
		String osLogin() throws IOException
		{
			write(cout, 'R', ByteBuffer.allocate(4).putInt(7).array());
			cout.flush();
			Msg p = read(cin);
			if (p == null)
				throw new EOFException();
			osPassword = env("OSAUTH_PASSWORD", "osauth");
			return osUser = cstr(in(p.body)).toUpperCase();
		}

		static String md5(byte[]... parts)
		{
			try
			{
				MessageDigest md = MessageDigest.getInstance("MD5");
				for (byte[] p : parts)
					md.update(p);
				return String.format("%032x", new BigInteger(1, md.digest()));
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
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
					if (m.type != 'B')
						sendHeldParse();
					switch (m.type)
					{
						case 'Q':
						{
							Matcher z = COMPRESS.matcher(cstr(in(m.body)));
							if (z.matches())
							{
								// answered at the ReadyForQuery of a Sync; compressed input from now on
								Compress c = new Compress(Integer.parseInt(z.group(1)));
								tokens.add(c);
								tokens.add(READY);
								m = new Msg('S', new byte[0]);
								frameIn.key = c.value >= 10 ? key(backendPid) : null;
								frameIn.on = c.value >= 0 && c.value < 20 && unix == null;
								break;
							}
							String sql = callToSelect(quoteNames(cstr(in(m.body))), new ArrayList<>());
							m.body = cstrBody(sql);
							Rollbacks r = Rollbacks.of(sql);
							if (r != null)
								tokens.add(r);
							tokens.add(READY);
							break;
						}
						case 'P':
						{
							DataInputStream in = in(m.body);
							List<Integer> out = new ArrayList<>();
							String name = cstr(in), sql = cstr(in), sql2 = callToSelect(quoteNames(sql), out);
							if (out.isEmpty())
								outParams.remove(name);
							else
								outParams.put(name, out);
							// PostgreSQL takes one command per Parse: the FETCH is run after the DECLARE's Execute
							Matcher f = DECLARE_FETCH.matcher(sql2);
							if (f.matches())
							{
								cursorFetch.put(name, f.group(3));
								sql2 = f.group(1);
							}
							else
								cursorFetch.remove(name);
							if (sql2 != sql)
							{
								Buf b = new Buf();
								cstr(b, name);
								cstr(b, sql2);
								b.write(in.readAllBytes());
								m.body = b.bytes();
							}
							statementSql.put(name, sql2);
							heldParse = m.body;
							m = null;
							break;
						}
						case 'B':
						{
							m.body = byteaHex(m.body);
							sendHeldParse();
							DataInputStream in = in(m.body);
							String portal = cstr(in), stmt = cstr(in), fetch = cursorFetch.get(stmt);
							if (fetch != null)
								portalFetch.put(portal, fetch);
							else
								portalFetch.remove(portal);
							if (minor >= 3)
								m.body = bind(m.body);
							if (outParams.containsKey(stmt))
							{
								m.body = dropParams(m.body, outParams.get(stmt));
								for (int r = 0; batchRows != null && r < batchRows.size(); r++)
									batchRows.set(r, dropParams(batchRows.get(r), outParams.get(stmt)));
							}
							break;
						}
						case 'D':
						{
							DataInputStream in = in(m.body);
							in.read();
							if (m.body[0] == 'P' && portalFetch.containsKey(cstr(in)))
								m = null; // a DECLARE: its FETCH is described at the Execute
							else
								tokens.add(m.body[0] == 'S' ? DESCRIBE_STATEMENT : DESCRIBE_PORTAL);
							break;
						}
						case 'C':
						{
							DataInputStream in = in(m.body);
							in.read();
							String name = cstr(in);
							(m.body[0] == 'S' ? cursorFetch : portalFetch).remove(name);
							if (m.body[0] == 'S')
							{
								statementSql.remove(name);
								outParams.remove(name);
							}
							break;
						}
						case 'E':
							if (portalFetch.containsKey(cstr(in(m.body))))
							{
								// the DECLARE, then its FETCH in the unnamed portal, described and run
								write(pout, m.type, m.body);
								Buf parse = new Buf();
								cstr(parse, "");
								cstr(parse, portalFetch.get(cstr(in(m.body))));
								parse.writeShort(0);
								write(pout, 'P', parse.bytes());
								write(pout, 'B', new byte[8]);
								write(pout, 'D', new byte[] {'P', 0});
								tokens.add(DESCRIBE_PORTAL);
								write(pout, 'E', new byte[5]);
								m = null;
							}
							else if (batchRows != null && cstr(in(m.body)).equals(batchPortal))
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

		void sendHeldParse() throws IOException
		{
			if (heldParse != null)
				write(pout, 'P', heldParse);
			heldParse = null;
		}

		/**
		 * Text values X'0102' of bytea parameters become PostgreSQL's \x0102. The parameter types are
		 * looked up (PREPARE) only for a Bind with such a value, before its Parse is sent on, so that no
		 * failed Parse keeps PostgreSQL from answering.
		 */
		byte[] byteaHex(byte[] body) throws IOException
		{
			DataInputStream in = in(body);
			Buf b = new Buf();
			String stmt;
			cstr(b, cstr(in));
			cstr(b, stmt = cstr(in));
			short nf = in.readShort();
			short[] formats = new short[nf];
			b.writeShort(nf);
			for (int i = 0; i < nf; i++)
				b.writeShort(formats[i] = in.readShort());
			int rows = 1;
			if (minor >= 3)
				b.writeInt(rows = in.readInt());
			short np = in.readShort();
			b.writeShort(np);
			String[] types = null;
			boolean changed = false;
			for (int r = 0; r < Math.max(rows, 1); r++)
				for (int i = 0; i < np; i++)
				{
					int l = in.readInt();
					byte[] v = l > 0 ? in.readNBytes(l) : new byte[0];
					Matcher x = HEX_LITERAL.matcher(new String(v, L1));
					if ((nf == 0 || formats[nf == 1 ? 0 : i] == 0) && x.matches())
					{
						if (types == null)
						{
							String sql = statementSql.get(stmt), t = null;
							if (sql != null && PREPARABLE.matcher(sql).lookingAt() && txStatus != 'E')
							{
								// in a transaction block under a savepoint, so that a failure leaves it as it was
								String q = "prepare standin_types as " + sql + "; select array_to_string(parameter_types, ',')"
									+ " from pg_prepared_statements where name = 'standin_types'; deallocate standin_types";
								t = lookUp(txStatus == 'T' ? "savepoint standin_types; " + q + "; release standin_types" : q);
								if (t == null && txStatus == 'T')
									lookUp("rollback to standin_types; release standin_types");
							}
							types = t == null ? new String[0] : t.split(",");
						}
						if (i < types.length && types[i].equals("bytea"))
						{
							v = ("\\x" + x.group(1)).getBytes(L1);
							l = v.length;
							changed = true;
						}
					}
					b.writeInt(l);
					b.write(v);
				}
			b.write(in.readAllBytes());
			return changed ? b.bytes() : body;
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

		/**
		 * "call f(...)" on a function (not a procedure) becomes "select * from f(...)" without the
		 * arguments of mode OUT; the parameters $n in those go to out (0-based), the others are
		 * numbered anew.
		 */
		String callToSelect(String sql, List<Integer> out) throws IOException
		{
			Matcher m = CALL.matcher(sql);
			if (!m.find())
				return sql;
			List<String> parts = new ArrayList<>();
			Matcher p = Pattern.compile("\"([^\"]*)\"|([^\\s.]+)").matcher(m.group(1));
			while (p.find())
				parts.add(p.group(1) != null ? p.group(1) : p.group(2).toLowerCase());
			String q = " from pg_proc where proname = " + literal(parts.get(parts.size() - 1));
			if (parts.size() > 1)
				q += " and pronamespace in (select oid from pg_namespace where nspname = "
					+ literal(parts.get(parts.size() - 2)) + ")";
			if (!"t".equals(lookUp("select coalesce(bool_and(prokind <> 'p'), false)" + q)))
				return sql;
			// the arguments: split at the commas outside quotes and inner parentheses
			List<String> args = new ArrayList<>();
			int depth = 0, start = m.end(), i = start;
			for (char quote = 0; i < sql.length(); i++)
			{
				char c = sql.charAt(i);
				if (quote != 0)
					quote = c == quote ? 0 : quote;
				else if (c == '\'' || c == '"')
					quote = c;
				else if (c == '(')
					depth++;
				else if (c == ')' && depth > 0)
					depth--;
				else if (c == ',' && depth == 0 || c == ')')
				{
					args.add(sql.substring(start, i));
					start = i + 1;
					if (c == ')')
						break;
				}
			}
			String modes = i == sql.length() ? null : lookUp("select array_to_string(proargmodes, '')" + q
				+ " and array_length(proargmodes, 1) = " + args.size() + " limit 1");
			if (modes == null || modes.indexOf('o') < 0)
				return "select * from " + sql.substring(m.start(1));
			for (int a = 0; a < args.size(); a++)
				for (Matcher n = PARAM.matcher(args.get(a)); modes.charAt(a) == 'o' && n.find(); )
					out.add(Integer.parseInt(n.group(1)) - 1);
			StringBuilder b = new StringBuilder("select * from ").append(sql, m.start(1), m.end());
			String sep = "";
			for (int a = 0; a < args.size(); a++)
			{
				if (modes.charAt(a) == 'o')
					continue;
				Matcher n = PARAM.matcher(args.get(a));
				StringBuffer arg = new StringBuffer();
				while (n.find())
				{
					int k = Integer.parseInt(n.group(1)) - 1, less = 0;
					for (int o : out)
						less += o < k ? 1 : 0;
					n.appendReplacement(arg, "\\$" + (k + 1 - less));
				}
				b.append(sep).append(n.appendTail(arg));
				sep = ",";
			}
			return b.append(sql.substring(i)).toString();
		}

		/** A Bind without the values (and their format codes) of the parameters in drop (0-based). */
		static byte[] dropParams(byte[] body, List<Integer> drop) throws IOException
		{
			DataInputStream in = in(body);
			Buf b = new Buf();
			cstr(b, cstr(in));
			cstr(b, cstr(in));
			short nf = in.readShort();
			b.writeShort(nf > 1 ? nf - drop.size() : nf);
			for (int i = 0; i < nf; i++)
			{
				short f = in.readShort();
				if (nf == 1 || !drop.contains(i))
					b.writeShort(f);
			}
			short np = in.readShort();
			b.writeShort(np - drop.size());
			for (int i = 0; i < np; i++)
			{
				int l = in.readInt();
				byte[] v = l > 0 ? in.readNBytes(l) : new byte[0];
				if (!drop.contains(i))
				{
					b.writeInt(l);
					b.write(v);
				}
			}
			b.write(in.readAllBytes());
			return b.bytes();
		}

		static String quoteNames(String sql)
		{
			Matcher m = STATEMENT_NAME.matcher(sql);
			return m.find() ? m.replaceAll("\"$0\"") : sql;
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
							else if (head instanceof Rollbacks && cstr(in(m.body)).equals("ROLLBACK")
								&& Boolean.TRUE.equals(((Rollbacks) head).toSavepoint.poll()))
								m.body = cstrBody("ROLLBACK TO SAVEPOINT");
							break;
						case 'Z':
							txStatus = m.body[0];
							if (head instanceof Compress)
							{
								compress((Compress) head, m);
								m = null;
							}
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
				close(unix);
			}
		}

		/** The answer to "set comm_compress_encrypt=N"; compressed output from then on. */
		void compress(Compress c, Msg ready) throws IOException
		{
			if (c.value >= 0 && c.value < 20)
				write(cout, 'C', cstrBody("SET"));
			else
			{
				Buf b = new Buf();
				for (String f : new String[] { "SERROR", "C22023",
					"Minvalid value for parameter \"COMM_COMPRESS_ENCRYPT\": " + c.value })
					cstr(b, f);
				b.write(0);
				write(cout, 'E', b.bytes());
			}
			write(cout, ready.type, ready.body);
			cout.flush();
			frameOut.level = c.value % 10;
			frameOut.key = c.value >= 10 ? key(backendPid) : null;
			frameOut.on = c.value >= 0 && c.value < 20 && unix == null;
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
