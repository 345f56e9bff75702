/*
 * Starts either the dispatcher or a slave node from command-line arguments, builds the matching
 * admin object by class name through ObjectRepositoryImpl, configures it, and starts it if
 * initialize succeeds. Startup is logged to a mode-specific file that is deleted only after a
 * successful start.
 */
package brio.server;

import java.io.File;

public class ServerMain
{
	public static void main(String args[])
	{
		boolean runAsDispatcher = true;
		int processFactoryPortNum = 0;
		int dispatcherPortNum = 0;
		int argCount = 0;
		String installedDirectory = new String(".");
		String dispatcherHostName = new String("localhost");
		String name = null;
		// Arguments are positional: installed directory, mode, process factory port, dispatcher
		// host, dispatcher port, name. Each is read only if all before it are present; mode
		// "slave" selects a node and any other value selects the dispatcher. With no arguments the
		// defaults are directory ".", dispatcher mode, host localhost and ports 0.
		if (args.length > argCount)
		{
			installedDirectory = args[argCount++];
			if (args.length > argCount)
			{
				runAsDispatcher = !args[argCount++].equals("slave");
			}
			if (args.length > argCount)
			{
				processFactoryPortNum = Integer.parseInt(args[argCount++]);
			}
			if (args.length > argCount)
			{
				dispatcherHostName = args[argCount++];
			}
			if (args.length > argCount)
			{
				dispatcherPortNum = Integer.parseInt(args[argCount++]);
			}
			if (args.length > argCount)
			{
				name = args[argCount++];
			}
		}
		try
		{
			String logFileName = runAsDispatcher ? "ODSManagerStartup.log" : "ODSNodeStartup.log";
			Log log = new Log(logFileName, installedDirectory, Log.DEBUG_LOG_MODE);
			logFileName = log.getLogFileName();
			ObjectRepositoryImpl objectRepository = new ObjectRepositoryImpl();
			AdminImpl adminImpl;
			if (runAsDispatcher)
			{
				adminImpl = (AdminImpl)objectRepository.newInstance("brio.server.DispatcherAdminImpl", null);
				adminImpl.setServerInstalledDirectory(installedDirectory);
			}
			else
			{
				adminImpl = (AdminImpl)objectRepository.newInstance("brio.server.SlaveAdminImpl", null);
				((SlaveAdminImpl)adminImpl).setServiceName(name);
				adminImpl.setServerInstalledDirectory(installedDirectory);
				((SlaveAdminImpl)adminImpl).setProcessFactoryPortNum(processFactoryPortNum);
				((SlaveAdminImpl)adminImpl).setDispatcherHostName(dispatcherHostName);
				((SlaveAdminImpl)adminImpl).setDispatcherPortNum(dispatcherPortNum);
			}
			if (adminImpl.initialize())
			{
				adminImpl.startSystem();
				File startupLogFile = new File(logFileName);
				startupLogFile.delete();
			}
			else
			{
				// A failed initialize, like any exception, exits with status 0 and leaves the
				// startup log in place.
				System.exit(0);
			}
		}
		catch (Exception e)
		{
			Log.logException("ODS can't start up", e);
			System.exit(0);
		}
	}
}
