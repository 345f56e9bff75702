package brio.server;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.stream.Stream;

/**
 * Test helper: a copy of install/ in a temporary directory, on free ports of this machine, with the
 * dispatcher and the process factory stand-in started from it as separate JVMs; ready once node
 * ODSJRE_1 is registered. close() sends the dispatcher op 20 and ends whatever is left.
 */
class OdsCluster implements AutoCloseable
{
	/**
	 * The address this machine's name resolves to (127.0.0.1 here): the dispatcher shuts down the
	 * process factory whose address is its own local host's, so the factory must reach it there.
	 */
	static final String HOST = SystemEnvironment.getLocalHost().getHostAddress();

	final File m_directory;
	final int m_port;
	private final List<Process> m_processes = new ArrayList<Process>();
	private int m_calls = 0;

	/**
	 * @param iniLines lines added to the copy's ODS.ini, e.g. "BQ_PORTAL_SERVICE=true"; a later
	 * line of a key wins over an earlier one
	 */
	OdsCluster(String... iniLines) throws Exception
	{
		if (ObjectRepositoryImpl.getObjectRepository() == null)
			new ObjectRepositoryImpl();
		m_directory = Files.createTempDirectory("ods").toFile();
		Path source = new File("install").toPath();
		try (Stream<Path> paths = Files.walk(source))
		{
			for (Path path : (Iterable<Path>)paths::iterator)
				Files.copy(path, m_directory.toPath().resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		SystemEnvironment.setTranslationBundle(new Translation(new File(m_directory, "messages/odsi18n").getPath(), new Locale("en", "US")));

		int port;
		do
			port = freePort();
		while (!isFree(port + 1));	// the node listens on BQ_PORT_NUM + 1
		m_port = port;
		File ini = new File(m_directory, "ODS.ini");
		Files.writeString(ini.toPath(), Files.readString(ini.toPath())
			.replaceAll("BQ_PORT_NUM=.*", "BQ_PORT_NUM=" + m_port)
			.replaceAll("BQ_EXEC_PATH=.*", "BQ_EXEC_PATH=" + Matcher.quoteReplacement(new File("stubs/bin/bqengine").getAbsolutePath()))
			+ String.join("\n", iniLines) + "\n");

		try
		{
			start("dispatcher", "brio.server.ServerMain", ".");
			long deadline = System.currentTimeMillis() + 30000;
			while (send(HOST, m_port, op(9)) == null)
			{
				if (System.currentTimeMillis() > deadline)
					throw new IllegalStateException("the dispatcher did not start");
				Thread.sleep(200);
			}
			start("factory", "brio.server.ProcessFactoryServer", ".", Integer.toString(freePort()), HOST, Integer.toString(m_port));
			deadline = System.currentTimeMillis() + 120000;
			SimpleResult node;
			while ((node = node()) == null || node.m_intValue == 0)
			{
				if (System.currentTimeMillis() > deadline)
					throw new IllegalStateException("node ODSJRE_1 did not register");
				Thread.sleep(500);
			}
			SimpleResult name = (SimpleResult)send(node.m_strValue, node.m_intValue, op(17));
			if (!"ODSJRE_1".equals(name.m_strValue))
				throw new IllegalStateException("the node registered as " + name.m_strValue);
		}
		catch (Exception e)
		{
			close();
			throw e;
		}
	}

	static SimpleMessage op(int opCode)
	{
		SimpleMessage msg = new SimpleMessage();
		msg.m_opCode = opCode;
		return msg;
	}

	/**
	 * Dispatcher op 1: the node's host (m_strValue), port (m_intValue) and a message id (m_intValue1).
	 */
	SimpleResult node()
	{
		return (SimpleResult)send(HOST, m_port, op(1));
	}

	/**
	 * Sends one object (a SimpleMessage or a Message) and returns the reply, null when none came.
	 */
	static Object send(String host, int port, Object... objects)
	{
		try (Socket socket = new Socket(host, port))
		{
			socket.setSoTimeout(150000);
			ObjectSerialization serializer = new ObjectSerialization();
			serializer.setOutputStream(socket.getOutputStream());
			serializer.setInputStream(socket.getInputStream());
			for (Object object : objects)
				serializer.serialize(object);
			return serializer.deserialize();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Calls interfaceName.methodName on the node with a fresh message id (op 12) as its last argument
	 * and returns the call's return value.
	 */
	Object call(SimpleResult node, String interfaceName, String methodName, Object... arguments)
	{
		SimpleMessage messageId = op(12);
		messageId.m_intArg = node.m_intValue1 + m_calls++;
		return returnValue(send(node.m_strValue, node.m_intValue, messageId, message(interfaceName, methodName, arguments)));
	}

	/**
	 * Sends interfaceName.methodName as a plain Message (no message id) to host:port and returns the
	 * call's return value, null when no reply came.
	 */
	static Object returned(String host, int port, String interfaceName, String methodName, Object... arguments)
	{
		return returnValue(send(host, port, message(interfaceName, methodName, arguments)));
	}

	static Message message(String interfaceName, String methodName, Object... arguments)
	{
		Message msg = new Message();
		msg.setInterfaceName(interfaceName);
		msg.setMethodName(methodName);
		for (Object argument : arguments)
			msg.setArgument(argument);
		return msg;
	}

	static Object returnValue(Object reply)
	{
		return (reply == null) ? null : ((Message)reply).getReturnValue();
	}

	static byte[] bytes(ByteBlob blob)
	{
		byte[] bytes = new byte[blob.getSize()];
		blob.readBytes(bytes, bytes.length);
		return bytes;
	}

	/**
	 * The dispatcher, the factory and every process they started that is still running.
	 */
	List<ProcessHandle> processes()
	{
		List<ProcessHandle> handles = new ArrayList<ProcessHandle>();
		for (Process process : m_processes)
		{
			handles.add(process.toHandle());
			process.descendants().forEach(handles::add);
		}
		return handles;
	}

	public void close() throws Exception
	{
		List<ProcessHandle> handles = processes();
		send(HOST, m_port, op(20));
		long deadline = System.currentTimeMillis() + 30000;
		for (ProcessHandle handle : handles)
			if (!ends(handle, deadline))
				handle.destroyForcibly();
		try (Stream<Path> paths = Files.walk(m_directory.toPath()))
		{
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	/**
	 * Waits until the process has ended or the deadline has passed; true when it has ended.
	 */
	static boolean ends(ProcessHandle handle, long deadline)
	{
		try
		{
			handle.onExit().get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			return true;
		}
		catch (Exception e)
		{
			return !handle.isAlive();
		}
	}

	private void start(String name, String... mainAndArguments) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.addAll(List.of(mainAndArguments));
		ProcessBuilder builder = new ProcessBuilder(command).directory(m_directory).redirectErrorStream(true)
			.redirectOutput(new File(m_directory, name + ".out"));
		builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
		m_processes.add(builder.start());
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST)))
		{
			return socket.getLocalPort();
		}
	}

	private static boolean isFree(int port)
	{
		try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName(HOST)))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
