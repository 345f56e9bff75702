package brio.server;

// A stand-in for the process factory, a native program that is not part of the project. It starts
// the node JVMs the dispatcher asks for and the BQ engine processes the nodes ask for, and ends them.

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Usage: ProcessFactoryServer installedDirectory portNumber dispatcherHost dispatcherPort
 * <p>
 * Registers with the dispatcher (op 4) and serves, one connection per thread, the requests that
 * ProcessFactory and ServerProcessRep.createProcess send: op 19 name, op 17 alive, op 6 start a
 * node, op 15 end a node, a Message starting an engine, op 21 end an engine, op 22 forget engine
 * handles, op 18 register again, op 3 end everything and stop. An engine's handle is its pid; it
 * gets this JVM's class path in CLASSPATH, for the engine launcher.
 */
public class ProcessFactoryServer
{
	private String m_installedDirectory = null;
	private int m_portNum = 0;
	private String m_dispatcherHostName = null;
	private int m_dispatcherPortNum = 0;
	private String m_factoryName = null;

	// node processes by service name
	private Hashtable m_nodes = new Hashtable();

	// engine processes, and the service that asked for each, by handle
	private Hashtable m_engines = new Hashtable();
	private Hashtable m_engineServices = new Hashtable();

	public static void main(String args[]) throws Exception
	{
		new ObjectRepositoryImpl();
		setTranslationBundle(args[0]);

		final ProcessFactoryServer factory = new ProcessFactoryServer();
		factory.m_installedDirectory = args[0];
		factory.m_portNum = Integer.parseInt(args[1]);
		factory.m_dispatcherHostName = args[2];
		factory.m_dispatcherPortNum = Integer.parseInt(args[3]);

		ServerSocket serverSocket = new ServerSocket(factory.m_portNum);
		factory.register();
		while (true)
		{
			final Socket socket = serverSocket.accept();
			new Thread()
			{
				public void run()
				{
					factory.serve(socket);
				}
			}.start();
		}
	}

	/**
	 * Sets the translation bundle (it fixes the string encoding on the wire) from BQ_LANGUAGE and
	 * BQ_COUNTRY of the installation's ODS.ini, as AdminImpl does.
	 */
	static void setTranslationBundle(String installedDirectory)
	{
		InitFile iniFile = new InitFile();
		iniFile.readProperties(iniFile.getinitProperties(), new File(installedDirectory, "ODS.ini"), null);
		String language = iniFile.getIniProperty("BQ_LANGUAGE");
		String country = iniFile.getIniProperty("BQ_COUNTRY");
		SystemEnvironment.setTranslationBundle(new Translation(installedDirectory + File.separator + "messages" + File.separator + "odsi18n",
			new Locale(language == null ? "" : language, country == null ? "" : country)));
	}

	// sends op 4 from a thread of its own: the dispatcher calls back before it is done with it
	private void register()
	{
		new Thread()
		{
			public void run()
			{
				RemoteCommunication communication = null;
				try
				{
					SimpleMessage msg = new SimpleMessage();
					msg.m_opCode = SimpleMessage.REGISTER_PROCESS_FACTORY;
					msg.m_intArg = m_portNum;
					communication = new RemoteCommunication(InetAddress.getByName(m_dispatcherHostName), m_dispatcherPortNum);
					communication.sendObject(msg);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (communication != null)
						communication.close();
				}
			}
		}.start();
	}

	private void serve(Socket socket)
	{
		try
		{
			ObjectSerialization serializer = new ObjectSerialization();
			serializer.setInputStream(socket.getInputStream());
			serializer.setOutputStream(socket.getOutputStream());
			Object request = serializer.deserialize();
			SimpleResult result = new SimpleResult();

			if (request instanceof Message)
			{
				result.m_intValue = startEngine((Message)request);
				serializer.serialize(result);
				return;
			}

			SimpleMessage msg = (SimpleMessage)request;
			switch (msg.m_opCode)
			{
			case SimpleMessage.ASSIGN_FACTORY_IDENTITY:
				m_factoryName = msg.m_strArg;
				break;
			case SimpleMessage.IS_ALIVE:
				result.m_strValue = m_factoryName;
				break;
			case SimpleMessage.NEW_JAVA_SERVICE:
				startNode(msg.m_strArg);
				return;
			case SimpleMessage.CLEANUP_JRE_RESOURCES:
				endNode(msg.m_str1Arg);
				return;
			case SimpleMessage.KILL_BQ_PROCESS:
				end(forget(new Integer(msg.m_intArg)));
				return;
			case SimpleMessage.REMOVE_PID_LIST:
				for (StringTokenizer handles = new StringTokenizer(msg.m_strArg, ","); handles.hasMoreTokens(); )
					forget(Integer.valueOf(handles.nextToken().trim()));
				return;
			case SimpleMessage.REREGISTER:
				register();
				return;
			case SimpleMessage.SHUT_DOWN_SYSTEM:
				for (Enumeration names = m_nodes.keys(); names.hasMoreElements(); )
					endNode((String)names.nextElement());
				for (Enumeration engines = m_engines.elements(); engines.hasMoreElements(); )
					end((Process)engines.nextElement());
				serializer.serialize(result);
				socket.close();
				System.exit(0);
			}
			serializer.serialize(result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	private void startNode(String name) throws Exception
	{
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty("java.class.path"), "brio.server.ServerMain", m_installedDirectory, "slave",
			Integer.toString(m_portNum), m_dispatcherHostName, Integer.toString(m_dispatcherPortNum), name);
		m_nodes.put(name, builder.inheritIO().start());
	}

	// arguments: executable, argument string, service name [, debug directory]; 0 when it fails
	private int startEngine(Message msg)
	{
		try
		{
			ProcessBuilder builder = new ProcessBuilder((String)msg.getArgument(0), "-daemon", (String)msg.getArgument(1)).inheritIO();
			builder.environment().put("CLASSPATH", System.getProperty("java.class.path"));
			if (msg.getTotalArguments() > 3)
			{
				File debugDirectory = new File((String)msg.getArgument(3));
				debugDirectory.mkdirs();
				builder.redirectErrorStream(true).redirectOutput(new File(debugDirectory, "output.txt"));
			}
			Process process = builder.start();
			Integer handle = new Integer((int)process.pid());
			m_engines.put(handle, process);
			m_engineServices.put(handle, msg.getArgument(2));
			return handle.intValue();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 0;
		}
	}

	// ends a node and the engines it asked for
	private void endNode(String name)
	{
		end((Process)m_nodes.remove(name));
		for (Enumeration handles = m_engineServices.keys(); handles.hasMoreElements(); )
		{
			Object handle = handles.nextElement();
			if (name.equals(m_engineServices.get(handle)))
				end(forget(handle));
		}
	}

	private Process forget(Object handle)
	{
		m_engineServices.remove(handle);
		return (Process)m_engines.remove(handle);
	}

	private static void end(Process process)
	{
		if (process == null)
			return;
		try
		{
			process.destroy();
			if (!process.waitFor(10, TimeUnit.SECONDS))
				process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
		}
	}
}
