/*
 * Boots a server process on its own thread: main builds an instance that holds the command-line
 * arguments and starts it, and run parses those arguments before runServer carries out the startup
 * sequence. That sequence configures log4j from a properties file plus system properties,
 * registers a service and a security provider, loads native code, fills the shared static wrappers
 * list in a fixed order and starts each entry, then prepares a default agent, an admin user and
 * task contexts through EntityManagerFacade. After that the thread sleeps until interrupted, while
 * a JVM shutdown hook stops the started wrappers in reverse start order. Every static string comes
 * from decode in the static initializer, and each startup method copies abortFlag into a local on
 * entry and branches on that copy.
 */
package com.dalralin;

import com.dalralin.backup.server.ServerControl;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Authority;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.nat.NativeLibManager;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.NonLocalizedByteSizeFormatter;
import com.dalralin.util.safe.ActivationException;
import com.dalralin.util.safe.ServerLicense;
import com.dalralin.util.safe.ServiceRegistry;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Main extends Thread {
	/**
	 * The message constants below are final but get their values in the static initializer through
	 * decode; the annotation carries readable text next to each field.
	 */
	@I18NMessage("Error shutting down {0}")
	public static final String msgErrorShuttingDown;
	@I18NMessage("{0} started")
	public static final String msgServiceStarted;
	@I18NMessage("Could not open properties file")
	public static final String msgPropertiesOpenFailed;
	@I18NMessage("Could not initialize logging")
	public static final String msgLoggingInitFailed;
	@I18NMessage("Starting CDP Server {0}")
	public static final String msgStartingCdpServer;
	@I18NMessage("Log4j properties file not found")
	public static final String msgLog4jFileNotFound;
	@I18NMessage("Could not reset admin password")
	public static final String msgAdminPasswordResetFailed;
	@I18NMessage("{0} shut down")
	public static final String msgServiceShutDown;
	@I18NMessage("Operating System: {0}")
	public static final String msgOperatingSystem;
	@I18NMessage("Total Physical Memory: {0}")
	public static final String msgTotalPhysicalMemory;
	@I18NMessage("Could not create default agent")
	public static final String msgDefaultAgentCreateFailed;
	@I18NMessage("CDP Server {0} Started")
	public static final String msgCdpServerStarted;
	@I18NMessage("Generic failure opening or reading properties file")
	public static final String msgPropertiesReadFailed;
	@I18NMessage("Resetting agent's public key")
	public static final String msgResettingAgentKey;
	@I18NMessage("Architecture: {0}")
	public static final String msgArchitecture;
	@I18NMessage("Default agent does not exist")
	public static final String msgDefaultAgentMissing;
	@I18NMessage("Specified path for logs is not a directory")
	public static final String msgLogPathNotDirectory;
	@I18NMessage("Specified path for logs does not exist")
	public static final String msgLogPathMissing;
	@I18NMessage("Free Physical Memory: {0}")
	public static final String msgFreePhysicalMemory;
	@I18NMessage("Processors Detected: {0}")
	public static final String msgProcessorCount;
	@I18NMessage("Main server interrupted")
	public static final String msgServerInterrupted;
	@I18NMessage("Max Configured Heap Memory: {0}")
	public static final String msgMaxHeapMemory;
	@I18NMessage("Could not read log4j properties file")
	public static final String msgLog4jReadFailed;
	@I18NMessage("Error starting up server")
	public static final String msgErrorStartingUp;
	@I18NMessage("Could not set agent on existing task contexts")
	public static final String msgTaskContextAgentSetFailed;
	@I18NMessage("Could not initialize private key")
	public static final String msgPrivateKeyInitFailed;
	@I18NMessage("Creating default agent")
	public static final String msgCreatingDefaultAgent;
	@I18NMessage("Could not load native library")
	public static final String msgNativeLibLoadFailed;
	@I18NMessage("Could not set default agent description")
	public static final String msgAgentDescriptionSetFailed;
	@I18NMessage("Could not find any users.  Please set a username and password.")
	public static final String msgNoUsersFound;
	@I18NMessage("OS Version: {0}")
	public static final String msgOsVersion;
	@I18NMessage("Could not create user")
	public static final String msgUserCreateFailed;
	@I18NMessage("Shutting down server")
	public static final String msgShuttingDownServer;
  /**
   * Handed to ServerOptions.processOptions together with the parsed command line.
   */
  private static final String usageText;
  /**
   * These singletons are fetched in the static initializer, but they join the wrappers list only
   * when configureServer runs.
   */
  private static final DerbyWrapper derbyWrapper;
  private static final HibernateWrapper hibernateWrapper;
  private static final JettyWrapper jettyWrapper;
  private static final TaskSchedulerWrapper taskSchedulerWrapper;
  private static final DiskSafeWrapper diskSafeWrapper;
  private static final ServiceWrapper serviceWrapper;
  private static final StorageCacheWrapper storageCacheWrapper;
  /**
   * Rebuilt by initOptions on every parseArguments call, so each parse starts from a fresh option
   * set.
   */
  private String[] requiredOptions;
  private String[] extraArgs;
  private Options cliOptions;
  /**
   * Order of insertion is start order; the same list object is handed to ShutDownService, which
   * reverses it in place when the JVM shuts down.
   */
  private static final List<Wrapper> wrappers;
  private static final Logger log;
  /**
   * Every constructor overwrites this, so the most recently constructed Main is the one
   * getInstance and runServer see.
   */
  private static Main mainInstance;
  public static final String usernameProperty;
  public static final String passwordProperty;
  public static final String logAppenderKey;
  public static final String logLevelProperty;
  public static final String logOutputProperty;
  public static final String logFileName;
  public static final String logDirectoryKey;
  public static final String logLevelKey;
  public static final String logOptionKey;
  public static final String logLayoutKey;
  public static final String logRootKey;
  public static final String logRootLevelValue;
  /**
   * Static, so run on any instance uses the arguments of the last array constructor; the
   * no-argument constructor leaves it unchanged, and it stays null if none ran.
   */
  private static String[] serverArgs;
  /**
   * Public and mutable; methods read it once into a local, so a change during a call does not
   * affect that call's branches.
   */
  public static boolean abortFlag;
  /**
   * Holds 28 entries that the methods address by index, so an entry's position defines its
   * meaning.
   */
  private static final String[] decodedStrings;
  
  public static Main getInstance()
  {
    // When abortFlag is false this lazily creates a Main if none exists; when it is true it
    // returns mainInstance as is, possibly null, without creating one.
    boolean aborted = abortFlag;
    Main instance = mainInstance;
    if (!aborted) {
      if (instance == null)
        mainInstance = new Main();
      instance = mainInstance;
    }
    return instance;
  }
  
  public Main()
  {
    mainInstance = this;
  }
  
  public Main(String[] args)
  {
    serverArgs = args;
    mainInstance = this;
  }
  
  public static void main(String[] args)
  {
    // start runs run on a new thread and main returns at once; that thread is non-daemon, so the
    // JVM stays up while it sleeps in runServer.
    new Main(args).start();
  }
  
  public void noOp()
  {
  }
  
  @Override
  public void run()
  {
	    boolean aborted = abortFlag;
	    // parseArguments ends the process with status 1 on any failure, so runServer is reached
	    // only with accepted arguments; the returned CommandLine is not kept.
	    parseArguments(serverArgs);
	    runServer(serverArgs);
	    // runServer returns only after a startup failure or an interruption; then a nonzero
	    // counter sets abortFlag to the negation of the value read on entry.
	    if (ActivationException.counter != 0)
	      abortFlag = !aborted;
  }
  
  private void initOptions()
  {
	    // The single option is built with an empty short name, decodedStrings[1] as long name, no
	    // argument and decodedStrings[0] as description, and it is also the only required option.
	    this.requiredOptions = new String[] { decodedStrings[1] };
	    this.extraArgs = new String[0];
	    Option option = new Option("", decodedStrings[1], false, decodedStrings[0]);
	    this.cliOptions = new Options();
	    this.cliOptions.addOption(option);
  }
  
  private CommandLine parseArguments(String[] args)
  {
    CommandLine commandLine = null;
    initOptions();
    try
    {
      CommandLineParser parser = new PosixParser();
      try
      {
        commandLine = parser.parse(this.cliOptions, args);
      }
      catch (ParseException e)
      {
        // The prefix and parser message go to stderr before rethrowing, and the outer catch turns
        // this into exit status 1.
        System.err.println(decodedStrings[2] + e.getMessage());
        throw e;
      }
      // Any exception from processOptions also falls into the catch below and exits with status 1.
      ServerOptions.processOptions(commandLine, this.cliOptions, this.requiredOptions, this.extraArgs, usageText);
    }
    catch (Exception e)
    {
      // System.exit does not return, so the return below is reached only after a successful parse.
      System.exit(1);
    }
    return commandLine;
  }
  
  public static void runServer(String[] args)
  {
	    boolean aborted = abortFlag;
	    try
	    {
	    	try
	    	{
	    		// Logging is set up first so that every later log call goes through the configured
	    		// appender; a LocalizedException here is rewrapped so one catch handles all
	    		// startup failures.
	    		configureLogging();
	    	}
	    	catch (LocalizedException e)
	    	{
	    		throw new StartupException(e,  msgLoggingInitFailed);
	    	}
	    	// configureServer must run before startWrappers, because it is what fills the wrappers
	    	// list that startWrappers iterates.
	    	configureServer();
	    	logSystemInfo();
	    	startWrappers();
	    	// assignDefaultAgentIfNeeded throws when no default agent exists, and under a capped
	    	// license ensureDefaultAgent is what creates that agent, so this order matters.
	    	ensureDefaultAgent();
	    	assignDefaultAgentIfNeeded();
	    	log.info(msgCdpServerStarted, Main.decodedStrings[7]);
	    	try
	    	{
	    		Monitor.monitor(mainInstance);
	    		// Sleeping in a loop keeps this thread alive indefinitely; only an exception
	    		// leaves the loop.
	    		while (true) {
	    			Thread.sleep(Long.MAX_VALUE);
	    		}
	    	}
	    	catch (InterruptedException e)
	    	{
	    		log.error(msgServerInterrupted, e);
	    	}
	    	catch (Exception e)
	    	{
	    		log.error(msgServerInterrupted, e);
	    	}
	    }
	    catch (StartupException e)
	    {
	    	// The failure is logged and the method returns; a shutdown hook registered by
	    	// startWrappers stays in place and will stop whatever started.
	    	log.error(e, msgErrorStartingUp);
	    }
	    // The counter grows only when abortFlag was true on entry.
	    if (aborted)
		      ActivationException.counter += 1;
  }
  
  private static void startWrappers()
    throws StartupException
  {
    boolean aborted = abortFlag;
    Iterator<Wrapper> iterator = wrappers.iterator();
    try
    {
      while (iterator.hasNext())
      {
        Wrapper wrapper = iterator.next();
        // A StartupException from start leaves the loop and propagates after the finally block, so
        // later wrappers are never started.
        wrapper.start();
        log.info(msgServiceStarted, wrapper.getName());
        // When aborted, only the first wrapper is started.
        if (aborted) {
          break;
        }
      }
    }
    finally
    {
      // Also after a failed start, so that the wrappers already started are shut down
      ShutDownService shutDownService = new ShutDownService();
      shutDownService.setWrappers(wrappers);
      // The hook receives the list by reference, so it sees whatever order the list has when the
      // JVM shuts down.
      Runtime.getRuntime().addShutdownHook(new Thread(shutDownService));
    }
  }
  
  private static void configureServer()
    throws StartupException
  {
	    boolean aborted = abortFlag;
	    // Bundle name and logger settings are fixed before the first log.info call in this method.
	    Msg.setBundleBaseNameDefault(GlobalConstants.BUNDLE_BASE_NAME);
	    Logger.setDumpLogKeys(false);
	    Logger.setDumpStackTraces(true);
	    LoggerFactory.resetLoggerType(LoggerFactory.LoggerType.LOG4J);
	    log.info(msgStartingCdpServer, Main.decodedStrings[7]);
	    // GeneralServiceImpl is registered with ServiceRegistry before native code, security and
	    // wrapper setup.
	    ServiceRegistry.register(new GeneralServiceImpl());
	    try
	    {
	      NativeLibManager.load();
	    }
	    catch (Exception e)
	    {
	      throw new StartupException(e, msgNativeLibLoadFailed);
	    }
	    // The BouncyCastle provider is added before the private key file is initialized.
	    Security.addProvider(new BouncyCastleProvider());
	    try
	    {
	      // All three catch blocks below map to the same message, so any failure initializing the
	      // key file aborts startup the same way.
	      ServerControl.initializePrivateKeyFile(new File(GlobalUtil.configDir));
	    }
	    catch (ActivationException e)
	    {
	      throw new StartupException(e, msgPrivateKeyInitFailed);
	    }
	    catch (SecurityException e)
	    {
	      throw new StartupException(e, msgPrivateKeyInitFailed);
	    }
	    catch (Exception e)
	    {
	      throw new StartupException(e, msgPrivateKeyInitFailed);
	    }
	    // Data path comes from system property decodedStrings[18], falling back to
	    // decodedStrings[17]; when aborted, the wrapper's data path is left unchanged.
	    String path = System.getProperty(Main.decodedStrings[18]);
	    if (!aborted) {
	      if (path == null)
	        path = Main.decodedStrings[17];
	      derbyWrapper.setDataPath(path);
	      // path is reused for the web config: property decodedStrings[5] is a base that gets
	      // decodedStrings[20] appended, e.g. base B gives B + decodedStrings[20], while an unset
	      // property uses decodedStrings[16] as is.
	      path = System.getProperty(Main.decodedStrings[5]);
	    }
	    if (!aborted) {
	      if (path == null)
	        path = Main.decodedStrings[16];
	      else
	        path = path + "" + Main.decodedStrings[20];
	    }
	    jettyWrapper.setConfigFilePath(path);
	    serviceWrapper.setConfigDir(GlobalUtil.configDir);
	    hibernateWrapper.setConfigFilePath(Main.decodedStrings[19]);
	    // Insertion order here is the start order used by startWrappers and the reverse of the
	    // stop order; a second call would add every wrapper again.
	    wrappers.add(derbyWrapper);
	    wrappers.add(hibernateWrapper);
	    wrappers.add(serviceWrapper);
	    wrappers.add(storageCacheWrapper);
	    wrappers.add(taskSchedulerWrapper);
	    wrappers.add(jettyWrapper);
	    wrappers.add(diskSafeWrapper);
  }
  
  private static void configureLogging()
    throws LocalizedException
  {
	    boolean aborted = abortFlag;
	    // The file read is property decodedStrings[5] or, if unset, decodedStrings[13], with
	    // decodedStrings[12] appended in both cases, e.g. base B gives B + decodedStrings[12].
	    String value = System.getProperty(Main.decodedStrings[5]);
	    if (!aborted) {
			value = value == null ? Main.decodedStrings[13] : value;
			value = value + "" + Main.decodedStrings[12];
	    }
	    Properties properties = new Properties();
	    try
	    {
	      // try-with-resources closes the stream even when load throws.
	      try (FileInputStream in = new FileInputStream(value)) {
	        properties.load(in);
	      }
	      
	      // These three keys get fixed values whatever the loaded file contains.
	      properties.setProperty(logAppenderKey, RollingFileAppender.class.getName());
	      properties.setProperty(logLayoutKey, PatternLayout.class.getName());
	      properties.setProperty(logRootKey, logRootLevelValue);
	      // The file's value for decodedStrings[10] gets logFileName appended; if the key is
	      // absent, string concatenation yields the text null followed by logFileName.
	      value = properties.getProperty(Main.decodedStrings[10]);
	      properties.setProperty(Main.decodedStrings[10], value + "" + logFileName);
	 	 
	      // Log directory comes from property decodedStrings[14], defaulting to
	      // decodedStrings[15].
	      value = System.getProperty(Main.decodedStrings[14]);
		  if (!aborted) {
		 			if (value == null)
		 				value = Main.decodedStrings[15];
		 		}
		 
		 File file = new File(value);
		 // A missing path raises msgLogPathMissing; a path that exists but is not a directory
		 // raises msgLogPathNotDirectory.
		 boolean pathValid = file.exists();
		 if (!aborted) {
		 			if (!pathValid) {
		 				throw new LocalizedException(msgLogPathMissing);
		 			}
		 			pathValid = file.exists();
		 		}
		 
		 if (aborted || pathValid) {
		 			if (!aborted)
		 				pathValid = file.isDirectory();
		

		 			if (!pathValid) {
		 				throw new LocalizedException(msgLogPathNotDirectory);
		 			}
		 		}
		 
		 	     // The validated directory gets decodedStrings[9] appended before it is stored
		 	     // under logDirectoryKey.
		 	     value = value + "" + Main.decodedStrings[9];
		  properties.setProperty(logDirectoryKey, value);
		
		 
		 			// Level comes from logLevelProperty with default decodedStrings[11]; output
		 			// from logOutputProperty with default decodedStrings[8], stored under
		 			// logOptionKey.
		 			value = System.getProperty(logLevelProperty);
		 			if (!aborted) {
		 	      value = value == null ? Main.decodedStrings[11] : value;
		 	      properties.setProperty(logLevelKey, value);
		 	      value = System.getProperty(logOutputProperty);
		 		}
	      if (!aborted) {
	        value = value == null ? Main.decodedStrings[8] : value;
	        properties.setProperty(logOptionKey, value);
	      }
	      
	      // Only this call applies the assembled properties; every override above must be set
	      // before it.
	      PropertyConfigurator.configure(properties);
	    }
	    catch (FileNotFoundException e)
	    {
	      // FileNotFoundException is a subclass of IOException, so it must be caught first to get
	      // its own message.
	      throw new LocalizedException(e, msgLog4jFileNotFound);
	    }
	    catch (IOException e)
	    {
	      throw new LocalizedException(e, msgLog4jReadFailed);
	    }
  }
  
  private static void ensureDefaultAgent()
    throws StartupException
  {
	    boolean aborted = abortFlag;
	    // Agent handling happens only under a capped license; the user check further down runs in
	    // every case.
	    if (ServerLicense.getConfiguredInstance().isCapped())
	    {
	      Agent agent = EntityManagerFacade.getDefaultAgent();
	      if ((!aborted) && (agent == null))
	      {
	        log.info(msgCreatingDefaultAgent);
	        agent = new Agent(decodedStrings[26], GlobalConstants.DEFAULT_AGENT_HOST);
	        agent.setDescription(decodedStrings[25]);
	        String osName = System.getProperty(decodedStrings[21]);
	        // System property decodedStrings[21] is matched against pattern decodedStrings[24]; a
	        // match gives WINDOWS, anything else LINUX.
	        agent.setAgentOSType(osName.matches(decodedStrings[24]) ? Agent.AgentOSType.WINDOWS : Agent.AgentOSType.LINUX);
	        try
	        {
	          EntityManagerFacade.persist(agent);
	        }
	        catch (PersistenceException e)
	        {
	          throw new StartupException(e, msgDefaultAgentCreateFailed);
	        }
	      }
	      // An existing agent with no description gets decodedStrings[25] and is merged; a newly
	      // created agent already has one and is skipped.
	      if ((aborted || ((agent != null) && (agent.getDescription() == null))) && (!aborted))
	      {
	        agent.setDescription(decodedStrings[25]);
	        try
	        {
	          EntityManagerFacade.merge(agent);
	        }
	        catch (PersistenceException e)
	        {
	          throw new StartupException(e, msgAgentDescriptionSetFailed);
	        }
	      }
	    }
	    // createAdminUser may add or update an admin, after which at least one User must exist or
	    // startup fails.
	    createAdminUser();
	    List<User> users = EntityManagerFacade.findAll(User.class);
	    if (users.size() == 0) {
	      throw new StartupException(msgNoUsersFound);
	    }
  }
  
  private static void createAdminUser()
    throws StartupException
  {
    boolean aborted = abortFlag;
    Properties properties = new Properties();
    // The file is property decodedStrings[5] plus decodedStrings[3], or decodedStrings[4] if the
    // property is unset; a missing file simply skips the admin step.
    String path = System.getProperty(decodedStrings[5]);
    if (!aborted) {
      if (path == null)
        path = decodedStrings[4];
      else
        path = path + "" + decodedStrings[3];
    }
    File file = new File(path);
    if (!file.exists()) {
      return;
    }
    try
    {
      // Closed in the finally block even when load throws.
      FileInputStream in = new FileInputStream(file);
      try
      {
        properties.load(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (FileNotFoundException e)
    {
      // The file can still be unopenable after the exists check, for example if it is removed in
      // between; that case is also skipped silently.
      return;
    }
    catch (IOException e)
    {
      throw new StartupException(e, msgPropertiesOpenFailed);
    }
    catch (Exception e)
    {
      throw new StartupException(e, msgPropertiesReadFailed);
    }
    String username = properties.getProperty(usernameProperty);
    String password = properties.getProperty(passwordProperty);
    // A missing username ends the method; otherwise a missing password means nothing is changed
    // either.
    String required = username;
    if (!aborted) {
      if (username == null) {
        return;
      }
      required = password;
    }
    if (required != null)
    {
      // Looks up a user whose decodedStrings[6] field equals the username; an existing user is
      // updated, otherwise a new one is built.
      QueryParameter query = new QueryParameter(decodedStrings[6], decodedStrings[6], username, QueryComparisonOperator.EQUAL);
      User user = EntityManagerFacade.getSingleResultForQueryParameter(User.class, query);
      if (!aborted) {
        if (user == null) {
          user = new User();
        }
        user.setUsername(username);
        // The stored password is the result of UserFacade.hashPassword, not the value read from
        // the file.
        user.setPassword(UserFacade.hashPassword(password));
      }
      user.setEnabled(true);
      List<Authority> authorities = new ArrayList<Authority>();
      // The authorities are set to a new list holding only the ADMIN role.
      authorities.add(new Authority(user, Authority.AllowedAuthority.ADMIN.getRoleName()));
      user.setGrantedAuthorities(authorities);
      try
      {
        EntityManagerFacade.merge(user);
      }
      catch (PersistenceException e)
      {
        throw new StartupException(e, msgAdminPasswordResetFailed);
      }
      // Deleting the file after a successful merge makes the reset take effect once; if the merge
      // throws, the file stays and is applied on the next start.
      file.delete();
    }
  }
  
  private static void logSystemInfo()
  {
    // System properties decodedStrings[21] to [23] are logged as OS name, architecture and
    // version.
    log.info(msgOperatingSystem, System.getProperty(decodedStrings[21]));
    log.info(msgArchitecture, System.getProperty(decodedStrings[22]));
    log.info(msgOsVersion, System.getProperty(decodedStrings[23]));
    Runtime runtime = Runtime.getRuntime();
    log.info(msgProcessorCount, Integer.toString(runtime.availableProcessors()));
    log.info(msgMaxHeapMemory, NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(runtime.maxMemory())));
    // The cast relies on the platform bean implementing the com.sun.management interface, which
    // supplies the physical memory sizes.
    OperatingSystemMXBean osBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
    
    log.info(msgTotalPhysicalMemory, NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(osBean.getTotalPhysicalMemorySize())));
    log.info(msgFreePhysicalMemory, NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(osBean.getFreePhysicalMemorySize())));
  }
  
  private static void assignDefaultAgentIfNeeded()
    throws StartupException
  {
    // Uses the same license check as ensureDefaultAgent, which is the one that guarantees the
    // default agent exists here.
    if (ServerLicense.getConfiguredInstance().isCapped()) {
      assignDefaultAgentToTasks();
    }
  }
  
  private static void assignDefaultAgentToTasks()
    throws StartupException
  {
    boolean aborted = abortFlag;
    Agent agent = EntityManagerFacade.getDefaultAgent();
    if (agent == null) {
      throw new StartupException(msgDefaultAgentMissing);
    }
    List<Class<?>> taskClasses = new ArrayList<Class<?>>();
    taskClasses.add(DataProtectionPolicyTask.class);
    taskClasses.add(FileRestoreTask.class);
    taskClasses.add(MergeRecoveryPointsTask.class);
    // Selects task contexts whose decodedStrings[27] field is IN the three task classes listed
    // above.
    QueryParameter query = new QueryParameter(decodedStrings[27], decodedStrings[27], taskClasses, QueryComparisonOperator.IN);
    List<TaskExecutionContext> contexts = EntityManagerFacade.findByQueryParameter(TaskExecutionContext.class, query);
    List<TaskExecutionContext> contextsWithoutAgent = new ArrayList<TaskExecutionContext>();
    Iterator<TaskExecutionContext> iterator = contexts.iterator();
    while (iterator.hasNext())
    {
      if (aborted) {
        return;
      }
      TaskExecutionContext context = iterator.next();
      // Only contexts with no agent get the default one; e.g. 5 matches with 2 lacking an agent
      // lead to a single mergeAll of those 2.
      if ((!aborted) && (context.getAgent() == null))
      {
        context.setAgent(agent);
        contextsWithoutAgent.add(context);
      }
      if (aborted) {
        break;
      }
    }
    // An empty list skips the database call entirely.
    if ((!aborted) && (!contextsWithoutAgent.isEmpty())) {
      try
      {
        EntityManagerFacade.mergeAll(contextsWithoutAgent);
      }
      catch (PersistenceException e)
      {
        throw new StartupException(e, msgTaskContextAgentSetFailed);
      }
    }
  }
  
  // Strings are stored masked with a repeating five-value XOR key.
  private static String decode(String encoded)
  {
    // XOR is its own inverse, so masking and unmasking use the same routine; the key is picked by
    // position mod 5, so index 7 uses the key of index 2.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 23;
        break;
      case 1:
        key = 81;
        break;
      case 2:
        key = 26;
        break;
      case 3:
        key = 8;
        break;
      default:
        key = 40;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Output length equals input length; intern makes equal results share one instance.
    return new String(chars).intern();
  }
  
  static
  {
	    // decode reads no static state, so it can be called here before any field is assigned.
	    logRootKey = decode("");
	    msgPropertiesReadFailed = decode("");
	    logOutputProperty = decode("");
	    msgServiceStarted = decode("");
	    msgCdpServerStarted = decode("");
	    msgOsVersion = decode("");
	    msgLogPathMissing = decode("");
	    msgOperatingSystem = decode("");
	    msgLogPathNotDirectory = decode("");
	    logDirectoryKey = decode("");
	    msgPropertiesOpenFailed = decode("");
	    msgDefaultAgentMissing = decode("");
	    msgResettingAgentKey = decode("");
	    msgUserCreateFailed = decode("");
	    msgAdminPasswordResetFailed = decode("");
	    msgNoUsersFound = decode("");
	    logAppenderKey = decode("");
	    msgLoggingInitFailed = decode("");
	    logLevelKey = decode("");
	    msgFreePhysicalMemory = decode("");
	    logFileName = decode("");
	    msgAgentDescriptionSetFailed = decode("");
	    logLayoutKey = decode("");
	    msgErrorShuttingDown = decode("");
	    msgProcessorCount = decode("");
	    usernameProperty = decode("");
	    logOptionKey = decode("");
	    msgArchitecture = decode("");
	    msgShuttingDownServer = decode("");
	    msgLog4jFileNotFound = decode("");
	    msgLog4jReadFailed = decode("");
	    msgDefaultAgentCreateFailed = decode("");
	    msgTaskContextAgentSetFailed = decode("");
	    msgCreatingDefaultAgent = decode("");
	    msgMaxHeapMemory = decode("");
	    passwordProperty = decode("");
	    logLevelProperty = decode("");
	    logRootLevelValue = decode("");
	    msgStartingCdpServer = decode("");
	    msgNativeLibLoadFailed = decode("");
	    msgServerInterrupted = decode("");
	    msgServiceShutDown = decode("");
	    usageText = decode("");
	    msgErrorStartingUp = decode("");
	    msgPrivateKeyInitFailed = decode("");
	    msgTotalPhysicalMemory = decode("");

	    // Position i here becomes decodedStrings[i]; the methods index by position, so reordering
	    // changes what each index means.
	    String[] encodedStrings = {
	        "", "", "", "", "", "", "", "", "", "",
	        "", "", "", "", "", "", "", "", "", "",
	        "", "", "", "", "", "", "", ""
	    };
	    // The array length must match both the table's entry count and the highest index used in
	    // the methods.
	    String[] strings = new String[28];
	    for (int i = 0; i < strings.length; i++) {
	      strings[i] = decode(encodedStrings[i]);
	    }

	    decodedStrings = strings;
	    derbyWrapper = DerbyWrapper.getInstance();
	    hibernateWrapper = HibernateWrapper.getInstance();
	    jettyWrapper = JettyWrapper.getInstance();
	    taskSchedulerWrapper = TaskSchedulerWrapper.getInstance();
	    diskSafeWrapper = DiskSafeWrapper.getInstance();
	    serviceWrapper = ServiceWrapper.getInstance();
	    storageCacheWrapper = StorageCacheWrapper.getInstance();
	    
	    // Starts empty; configureServer is what fills it.
	    wrappers = new ArrayList<Wrapper>();
	    
	    log = LoggerFactory.getLogger(Main.class);
	    // mainInstance starts null, so getInstance or a constructor must set it before it is used.
	    mainInstance = null;
  }
  
  /**
   * Registered by startWrappers as a JVM shutdown hook to stop services on exit.
   */
  private static class ShutDownService
    implements Runnable
  {
    /**
     * Holds the same list object as Main.wrappers, not a copy.
     */
    List<Wrapper> wrappers;
    
    public void setWrappers(List<Wrapper> wrappers)
    {
      this.wrappers = wrappers;
    }
    
    @Override
    public void run()
    {
      Main.log.info("");
      // Reversing in place stops the last started first: with start order derby, hibernate,
      // service, storageCache, taskScheduler, jetty, diskSafe, diskSafe stops first and derby
      // last.
      Collections.reverse(this.wrappers);
      Iterator<Wrapper> iterator = this.wrappers.iterator();
      while (iterator.hasNext())
      {
        Wrapper wrapper = iterator.next();
        // Wrappers that never started are skipped, so after a partial startup only the started
        // ones are shut down.
        if (wrapper.isStarted())
        {
          try
          {
            wrapper.shutdown();
            Main.log.info("", wrapper.getName());
          }
          catch (ShutdownException e)
          {
            // A failed shutdown is logged and the loop moves on to the remaining wrappers.
            Main.log.error(e, "", wrapper.getName());
          }
        }
      }
    }
  }
}
