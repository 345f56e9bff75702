package brio.server;

// A stand-in for the BQ engine, the native report engine that BQ_EXEC_PATH names, which is not part
// of the project (stubs/bin/bqengine runs this class). It is no report engine: it answers each call
// from the request it gets (method, user, document, arguments) and from the document directory.

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Arguments as ServerProcessRep.newProcess builds them: "-daemon", then one string holding the mode
 * flag, the process name and the length-prefixed values (listen port, memory, table owner, password
 * file, OCE file, OCE path, document path, three Y/N flags). It listens on a port of its own,
 * registers it through ProcessRegistry.registerProcess at localhost:listen port, and serves each
 * connection in its own thread:
 * exitProcess ends it; NukeQuery interrupts the calls running (they answer 1024; 2018 when none);
 * authenticateUser accepts a non-blank user and password and returns the password as login does
 * (changePassword likewise returns the new one, which Request.setNewUserPassword keeps as the
 * database password);
 * getAccessibleDocuments, getAccessibleLiteDocs, getFolderDocs (of the folder in stringVal) and
 * getAccessibleSearchDocs (names holding stringVal) return a DocumentInfo for each .bqy file;
 * getDocument returns the file name of the document named by name or unique id (1001 when absent);
 * getQueryList returns an SDocQueryInfo for each "query=" line of the document. Every other call
 * writes its description (method, user, document, arguments) to the request's output file and
 * names it in stringValue, or returns it in stringArray when the request names no output file. An
 * argument holding "wait=<seconds>" makes a call take that long first, so that it can be cancelled.
 * The sample documents are text files of "description=", "oce=" and "query=" lines.
 */
public class BQEngineServer
{
	private File m_documentDirectory = null;

	// threads of the calls now running
	private Vector m_runningCalls = new Vector();

	public static void main(String args[]) throws Exception
	{
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < args.length; i++)
			if (!args[i].equals("-daemon"))
				line.append(args[i]).append(' ');
		Vector values = parseArguments(line.toString());

		new ObjectRepositoryImpl();
		ProcessFactoryServer.setTranslationBundle(new File((String)values.elementAt(5)).getParent());
		final BQEngineServer engine = new BQEngineServer();
		engine.m_documentDirectory = new File((String)values.elementAt(8));

		ServerSocket serverSocket = new ServerSocket(0, 50, SystemEnvironment.getLocalHost());
		ProcessInfo processInfo = new ProcessInfo();
		processInfo.m_processName = (String)values.elementAt(1);
		processInfo.m_portNum = serverSocket.getLocalPort();
		Message registration = new Message();
		registration.setInterfaceName("ProcessRegistry");
		registration.setMethodName("registerProcess");
		registration.setArgument(processInfo);
		RemoteCommunication communication = new RemoteCommunication(InetAddress.getByName("localhost"),
			Integer.parseInt((String)values.elementAt(2)));
		communication.sendRecv(registration, 0, true);
		communication.close();

		while (true)
		{
			final Socket socket = serverSocket.accept();
			new Thread()
			{
				public void run()
				{
					engine.serve(socket);
				}
			}.start();
		}
	}

	// the mode flag and the name, then values written as "<length>=<value> "
	private static Vector parseArguments(String line)
	{
		Vector values = new Vector();
		int index = 0;
		while (index < line.length())
		{
			int end;
			if (line.charAt(index) == ' ')
				end = index + 1;
			else if (values.size() < 2)
			{
				end = line.indexOf(' ', index);
				values.addElement(line.substring(index, end));
			}
			else
			{
				int equals = line.indexOf('=', index);
				end = equals + 1 + Integer.parseInt(line.substring(index, equals));
				values.addElement(line.substring(equals + 1, end));
			}
			index = end;
		}
		return values;
	}

	private void serve(Socket socket)
	{
		try
		{
			ObjectSerialization serializer = new ObjectSerialization();
			serializer.setInputStream(socket.getInputStream());
			serializer.setOutputStream(socket.getOutputStream());
			Message call = (Message)serializer.deserialize();
			String method = call.getMethodName();
			Result result = new Result();

			if (method.equals("exitProcess"))
				System.exit(0);
			else if (method.equals("NukeQuery"))
			{
				Object[] calls = m_runningCalls.toArray();
				if (calls.length == 0)
					result.setErrorCode(ErrorCode.SERVER_CANT_CANCEL_QUERY);
				for (int i = 0; i < calls.length; i++)
					((Thread)calls[i]).interrupt();
			}
			else
			{
				m_runningCalls.addElement(Thread.currentThread());
				try
				{
					answer(method, call, result);
				}
				catch (InterruptedException e)
				{
					result.setErrorCode(ErrorCode.SERVER_QUERY_ABORTED);
				}
				finally
				{
					m_runningCalls.removeElement(Thread.currentThread());
				}
			}

			Message reply = new Message();
			reply.setReturnValue(result);
			serializer.serialize(reply);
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

	private void answer(String method, Message call, Result result) throws Exception
	{
		Object request = (call.getTotalArguments() > 0) ? call.getArgument(0) : null;
		String user = get(request, "getUsername");
		String document = get(request, "getDocumentName");
		String value = get(request, "getStringVal");

		if (method.equals("authenticateUser") || method.equals("changePassword"))
		{
			String password = get(request, method.equals("authenticateUser") ? "getPassword" : "getDatabasePassword");
			if (user == null || user.trim().length() == 0 || password == null || password.trim().length() == 0)
				result.setErrorCode(ErrorCode.SERVER_INVALID_USER);
			else
				result.setStringValue(URLEncoder.encode(BrioStringEncryption.encrypt(password)));
		}
		else if (method.equals("getAccessibleDocuments") || method.equals("getAccessibleLiteDocs"))
			result.setObjectArray(listDocuments(m_documentDirectory, null));
		else if (method.equals("getAccessibleSearchDocs"))
			result.setObjectArray(listDocuments(m_documentDirectory, value));
		else if (method.equals("getFolderDocs"))
			result.setObjectArray(listDocuments((value == null) ? m_documentDirectory : new File(m_documentDirectory, value), null));
		else if (method.equals("getDocument"))
		{
			Object[] documents = listDocuments(m_documentDirectory, null);
			for (int i = 0; i < documents.length; i++)
			{
				DocumentInfo info = (DocumentInfo)documents[i];
				if (info.getDocumentName().equals(document) ||
					(SystemEnvironment.getUniqueIdPrefix() + info.getDocUniqueId()).equals(document))
					result.setStringValue(info.getDocumentFile());
			}
			if (result.getStringValue() == null)
				result.setErrorCode(ErrorCode.SERVER_CANT_FIND_DOCUMENT);
		}
		else if (method.equals("getQueryList"))
		{
			Vector queries = values(new File(document), "query=");
			Object[] queryInfos = new Object[queries.size()];
			for (int i = 0; i < queryInfos.length; i++)
			{
				ObjectDescription fields = new ObjectDescription();
				fields.setField((String)queries.elementAt(i));
				fields.setField((String)null);
				fields.setField(0);
				SDocQueryInfo queryInfo = new SDocQueryInfo();
				queryInfo.setMembers(fields);
				queryInfos[i] = queryInfo;
			}
			result.setObjectArray(queryInfos);
		}
		else
		{
			Vector description = new Vector();
			description.addElement("method=" + method);
			description.addElement("user=" + user);
			description.addElement("document=" + document);
			for (int i = 1; i < call.getTotalArguments(); i++)
			{
				Object argument = call.getArgument(i);
				String text = (argument instanceof String) ? (String)argument : argument.getClass().getName();
				description.addElement("argument=" + text);
				int start = text.indexOf("wait=") + "wait=".length(), end = start;
				while (start >= "wait=".length() && end < text.length() && Character.isDigit(text.charAt(end)))
					end++;
				if (end > start)
					Thread.sleep(1000L * Integer.parseInt(text.substring(start, end)));
			}

			String outputFileName = get(request, "getOutputFileName");
			if (outputFileName == null)
				result.setStringArray((String[])description.toArray(new String[0]));
			else
			{
				PrintWriter writer = new PrintWriter(new FileWriter(outputFileName));
				for (int i = 0; i < description.size(); i++)
					writer.println(description.elementAt(i));
				writer.close();
				result.setStringValue(outputFileName);
			}
		}
	}

	// a DocumentInfo for each .bqy file of the directory whose name holds the search text, if any
	private static Object[] listDocuments(File directory, String search)
	{
		String[] names = directory.list();
		Vector documents = new Vector();
		if (names != null)
		{
			Arrays.sort(names);
			for (int i = 0; i < names.length; i++)
			{
				if (!names[i].endsWith(".bqy") ||
					(search != null && names[i].toLowerCase().indexOf(search.toLowerCase()) < 0))
					continue;
				File file = new File(directory, names[i]);
				ObjectDescription fields = new ObjectDescription();
				fields.setField(names[i]);
				fields.setField(names[i].substring(0, names[i].length() - 4));
				fields.setField(first(file, "oce="));
				fields.setField(names[i]);
				fields.setField(file.canWrite() ? 5 : 1);
				fields.setField(0);
				fields.setField(first(file, "description="));
				fields.setField((String)null);
				fields.setField(0);
				fields.setField(0);
				fields.setField(new Date(file.lastModified()).toString());
				// the unique id stays the same as long as the name does
				fields.setField((names[i].hashCode() & 0xfffffff) + 1);
				DocumentInfo info = new DocumentInfo();
				info.setMembers(fields);
				documents.addElement(info);
			}
		}
		return documents.toArray();
	}

	private static String first(File file, String key)
	{
		Vector values = values(file, key);
		return values.isEmpty() ? null : (String)values.firstElement();
	}

	// the values of the file's lines that start with the key
	private static Vector values(File file, String key)
	{
		Vector values = new Vector();
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			for (String line = reader.readLine(); line != null; line = reader.readLine())
				if (line.startsWith(key))
					values.addElement(line.substring(key.length()));
			reader.close();
		}
		catch (Exception e)
		{
		}
		return values;
	}

	// a String property of the request, whatever its class; null when it has none
	private static String get(Object request, String getter)
	{
		try
		{
			return (String)request.getClass().getMethod(getter).invoke(request);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
