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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
  private static final String usageText;
  private static final DerbyWrapper derbyWrapper;
  private static final HibernateWrapper hibernateWrapper;
  private static final JettyWrapper jettyWrapper;
  private static final TaskSchedulerWrapper taskSchedulerWrapper;
  private static final DiskSafeWrapper diskSafeWrapper;
  private static final ServiceWrapper serviceWrapper;
  private static final StorageCacheWrapper storageCacheWrapper;
  private String[] requiredOptions;
  private String[] extraArgs;
  private Options cliOptions;
  private static final List<Wrapper> wrappers;
  private static final Logger log;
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
  private static String[] serverArgs;
  public static boolean abortFlag;
  private static final String[] decodedStrings;
  
  public static Main getInstance()
  {
    boolean bool = abortFlag;Main localMain = mainInstance;
    if (!bool) {
      if (localMain == null)
        mainInstance = new Main();
      localMain = mainInstance;
    }
    return localMain;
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
    new Main(args).start();
  }
  
  public void noOp()
  {
  }
  
  @Override
  public void run()
  {
	    boolean bool = abortFlag;
	    Object localObject = null;
	    parseArguments(serverArgs);
	    runServer(serverArgs);
	    if (ActivationException.counter != 0)
	      abortFlag = (bool ? false : true);
  }
  
  private void initOptions()
  {
	    this.requiredOptions = new String[] { decodedStrings[1] };
	    this.extraArgs = new String[0];
	    Option localOption = new Option("", decodedStrings[1], false, decodedStrings[0]);
	    this.cliOptions = new Options();
	    this.cliOptions.addOption(localOption);
  }
  
  private CommandLine parseArguments(String[] args)
  {
    CommandLine localCommandLine = null;
    initOptions();
    try
    {
      CommandLineParser localPosixParser = new PosixParser();
      try
      {
        localCommandLine = localPosixParser.parse(this.cliOptions, args);
      }
      catch (ParseException localParseException)
      {
        System.err.println(decodedStrings[2] + localParseException.getMessage());
        throw localParseException;
      }
      ServerOptions.processOptions(localCommandLine, this.cliOptions, this.requiredOptions, this.extraArgs, usageText);
    }
    catch (Exception localException)
    {
      System.exit(1);
    }
    return localCommandLine;
  }
  
  public static void runServer(String[] args)
  {
	    boolean bool = abortFlag;
	    try
	    {
	    	try
	    	{
	    		try
	    		{
	    			configureLogging();
	    		}
	    		catch (LocalizedException localLocalizedException)
	    		{
	    			throw new StartupException(localLocalizedException,  msgLoggingInitFailed);
	    		}
	    		configureServer();
	    		logSystemInfo();
	    		startWrappers();
	    		ensureDefaultAgent();
	    		assignDefaultAgentIfNeeded();
	    		log.info(msgCdpServerStarted, Main.decodedStrings[7]);
	    		try
	    		{
	    			Monitor.monitor(mainInstance);
	    			while (true) {
	    				Thread.sleep(Long.MAX_VALUE);
	    			}
	    		}
	    		catch (InterruptedException localInterruptedException1)
	    		{
	    			log.error(msgServerInterrupted, localInterruptedException1);
	    		}
	    		catch (Exception localException)
	    		{
	    			log.error(msgServerInterrupted, localException);
	    		}
	    	}
	    	catch (StartupException localStartupException)
	    	{
	    		log.error(localStartupException, msgErrorStartingUp, new Object[0]);
	    	}
	    } catch (Throwable localThrowable){
	    	throw localThrowable;
	    }
	    if (bool)
		      ActivationException.counter += 1;
  }
  
  private static void startWrappers()
    throws StartupException
  {
    boolean bool = abortFlag;
    Iterator localIterator = wrappers.iterator();
    try
    {
      while (localIterator.hasNext())
      {
        Wrapper localWrapper = (Wrapper)localIterator.next();
        localWrapper.start();
        log.info(msgServiceStarted, localWrapper.getName());
        if (bool) {
          break;
        }
      }
    }
    finally
    {
      // Also after a failed start, so that the wrappers already started are shut down
      ShutDownService localShutDownService = new ShutDownService();
      localShutDownService.setWrappers(wrappers);
      Runtime.getRuntime().addShutdownHook(new Thread(localShutDownService));
    }
  }
  
  private static void configureServer()
    throws StartupException
  {
	    boolean bool = abortFlag;
	    Msg.setBundleBaseNameDefault(GlobalConstants.BUNDLE_BASE_NAME);
	    Logger.setDumpLogKeys(false);
	    Logger.setDumpStackTraces(true);
	    LoggerFactory.resetLoggerType(LoggerFactory.LoggerType.LOG4J);
	    log.info(msgStartingCdpServer, Main.decodedStrings[7]);
	    ServiceRegistry.register(new GeneralServiceImpl());
	    try
	    {
	      NativeLibManager.load();
	    }
	    catch (Exception localException1)
	    {
	      throw new StartupException(localException1, msgNativeLibLoadFailed);
	    }
	    Security.addProvider(new BouncyCastleProvider());
	    try
	    {
	      ServerControl.initializePrivateKeyFile(new File(GlobalUtil.configDir));
	    }
	    catch (ActivationException localActivationException)
	    {
	      throw new StartupException(localActivationException, msgPrivateKeyInitFailed);
	    }
	    catch (SecurityException localSecurityException)
	    {
	      throw new StartupException(localSecurityException, msgPrivateKeyInitFailed);
	    }
	    catch (Exception localException2)
	    {
	      throw new StartupException(localException2, msgPrivateKeyInitFailed);
	    }
	    String str = System.getProperty(Main.decodedStrings[18]);
	    if (!bool) {
	      if (str == null)
	        str = Main.decodedStrings[17];
	      derbyWrapper.setDataPath(str);
	      str = System.getProperty(Main.decodedStrings[5]);
	    }
	    if (!bool) {
	      if (str == null)
	        str = Main.decodedStrings[16];
	      else
	        str = str + "" + Main.decodedStrings[20];
	    }
	    jettyWrapper.setConfigFilePath(str);
	    serviceWrapper.setConfigDir(GlobalUtil.configDir);
	    hibernateWrapper.setConfigFilePath(Main.decodedStrings[19]);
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
	    boolean bool = abortFlag;
	    String str1 = System.getProperty(Main.decodedStrings[5]);
	    if (!bool) {
			str1 = str1 == null ? Main.decodedStrings[13] : str1;
			str1 = str1 + "" + Main.decodedStrings[12];
	    }
	    String localObject1 = str1;
	    Properties localProperties = new Properties();
	    try
	    {
	      try (FileInputStream localFileInputStream = new FileInputStream(localObject1)) {
	        localProperties.load(localFileInputStream);
	      }
	      
	      localProperties.setProperty(logAppenderKey, RollingFileAppender.class.getName());
	      localProperties.setProperty(logLayoutKey, PatternLayout.class.getName());
	      localProperties.setProperty(logRootKey, logRootLevelValue);
	      str1 = localProperties.getProperty(Main.decodedStrings[10]);
	      localProperties.setProperty(Main.decodedStrings[10], str1 + "" + logFileName);
	 	 
	      str1 = System.getProperty(Main.decodedStrings[14]);
		  if (!bool) {
		 			if (str1 == null)
		 				str1 = Main.decodedStrings[15];
		 		}
		 
		 File localFile = new File(str1);
		 boolean bool2 = localFile.exists();
		 if (!bool) {
		 			if (!bool2) {
		 				throw new LocalizedException(msgLogPathMissing);
		 			}
		 			bool2 = localFile.exists();
		 		}
		 
		 if (bool || bool2) {
		 			if (!bool)
		 				bool2 = localFile.isDirectory();
		

		 			if (!bool2) {
		 				throw new LocalizedException(msgLogPathNotDirectory);
		 			}
		 		}
		 
		 	     str1 = str1 + "" + Main.decodedStrings[9];
		  localProperties.setProperty(logDirectoryKey, str1);
		
		 
		 			str1 = System.getProperty(logLevelProperty);
		 			if (!bool) {
		 	      str1 = str1 == null ? Main.decodedStrings[11] : str1;
		 	      localProperties.setProperty(logLevelKey, str1);
		 	      str1 = System.getProperty(logOutputProperty);
		 		}
	      if (!bool) {
	        str1 = str1 == null ? Main.decodedStrings[8] : str1;
	        localProperties.setProperty(logOptionKey, str1);
	      }
	      
	      PropertyConfigurator.configure(localProperties);
	    }
	    catch (FileNotFoundException localFileNotFoundException)
	    {
	      throw new LocalizedException(localFileNotFoundException, msgLog4jFileNotFound);
	    }
	    catch (IOException localIOException1)
	    {
	      throw new LocalizedException(localIOException1, msgLog4jReadFailed);
	    }
  }
  
  private static void ensureDefaultAgent()
    throws StartupException
  {
	    boolean bool = abortFlag;
	    if (ServerLicense.getConfiguredInstance().isCapped())
	    {
	      Agent localAgent = EntityManagerFacade.getDefaultAgent();
	      if ((!bool) && (localAgent == null))
	      {
	        log.info(msgCreatingDefaultAgent, new Object[0]);
	        localAgent = new Agent(decodedStrings[26], GlobalConstants.DEFAULT_AGENT_HOST);
	        localAgent.setDescription(decodedStrings[25]);
	        String str = System.getProperty(decodedStrings[21]);
	        localAgent.setAgentOSType(str.matches(decodedStrings[24]) ? Agent.AgentOSType.WINDOWS : Agent.AgentOSType.LINUX);
	        try
	        {
	          EntityManagerFacade.persist(localAgent);
	        }
	        catch (PersistenceException localPersistenceException)
	        {
	          throw new StartupException(localPersistenceException, msgDefaultAgentCreateFailed);
	        }
	      }
	      if ((bool || ((localAgent != null) && (localAgent.getDescription() == null))) && (!bool))
	      {
	        localAgent.setDescription(decodedStrings[25]);
	        try
	        {
	          EntityManagerFacade.merge(localAgent);
	        }
	        catch (PersistenceException localPersistenceException1)
	        {
	          throw new StartupException(localPersistenceException1, msgAgentDescriptionSetFailed);
	        }
	      }
	    }
	    createAdminUser();
	    List localList = EntityManagerFacade.findAll(User.class);
	    if (localList.size() == 0) {
	      throw new StartupException(msgNoUsersFound);
	    }
  }
  
  private static void createAdminUser()
    throws StartupException
  {
    boolean bool = abortFlag;
    Properties localProperties = new Properties();
    String str1 = System.getProperty(decodedStrings[5]);
    if (!bool) {
      if (str1 == null)
        str1 = decodedStrings[4];
      else
        str1 = str1 + "" + decodedStrings[3];
    }
    File localFile = new File(str1);
    if (!localFile.exists()) {
      return;
    }
    try
    {
      FileInputStream localFileInputStream = new FileInputStream(localFile);
      try
      {
        localProperties.load(localFileInputStream);
      }
      finally
      {
        localFileInputStream.close();
      }
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      return;
    }
    catch (IOException localIOException1)
    {
      throw new StartupException(localIOException1, msgPropertiesOpenFailed);
    }
    catch (Exception localException1)
    {
      throw new StartupException(localException1, msgPropertiesReadFailed);
    }
    String str2 = localProperties.getProperty(usernameProperty);
    String str3 = localProperties.getProperty(passwordProperty);
    String str4 = str2;
    if (!bool) {
      if (str2 == null) {
        return;
      }
      str4 = str3;
    }
    if (str4 != null)
    {
      Map localMap = new HashMap();
      localMap.put(decodedStrings[6], str2);
      QueryParameter localQueryParameter = new QueryParameter(decodedStrings[6], decodedStrings[6], str2, QueryComparisonOperator.EQUAL);
      User localUser = (User)EntityManagerFacade.getSingleResultForQueryParameter(User.class, localQueryParameter);
      if (!bool) {
        if (localUser == null) {
          localUser = new User();
        }
        localUser.setUsername(str2);
        localUser.setPassword(UserFacade.hashPassword(str3));
      }
      localUser.setEnabled(true);
      List localList = new ArrayList();
      localList.add(new Authority(localUser, Authority.AllowedAuthority.ADMIN.getRoleName()));
      localUser.setGrantedAuthorities(localList);
      try
      {
        EntityManagerFacade.merge(localUser);
      }
      catch (PersistenceException localPersistenceException)
      {
        throw new StartupException(localPersistenceException, msgAdminPasswordResetFailed);
      }
      localFile.delete();
    }
  }
  
  private static void logSystemInfo()
  {
    log.info(msgOperatingSystem, System.getProperty(decodedStrings[21]));
    log.info(msgArchitecture, System.getProperty(decodedStrings[22]));
    log.info(msgOsVersion, System.getProperty(decodedStrings[23]));
    Runtime localRuntime = Runtime.getRuntime();
    log.info(msgProcessorCount, Integer.toString(localRuntime.availableProcessors()));
    log.info(msgMaxHeapMemory, NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(localRuntime.maxMemory())));
    OperatingSystemMXBean localOperatingSystemMXBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
    
    log.info(msgTotalPhysicalMemory, NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(localOperatingSystemMXBean.getTotalPhysicalMemorySize())));
    log.info(msgFreePhysicalMemory, NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(localOperatingSystemMXBean.getFreePhysicalMemorySize())));
  }
  
  private static void assignDefaultAgentIfNeeded()
    throws StartupException
  {
    if (ServerLicense.getConfiguredInstance().isCapped()) {
      assignDefaultAgentToTasks();
    }
  }
  
  private static void assignDefaultAgentToTasks()
    throws StartupException
  {
    boolean bool = abortFlag;
    Agent localAgent = EntityManagerFacade.getDefaultAgent();
    if (localAgent == null) {
      throw new StartupException(msgDefaultAgentMissing);
    }
    List localList1 = new ArrayList();
    localList1.add(DataProtectionPolicyTask.class);
    localList1.add(FileRestoreTask.class);
    localList1.add(MergeRecoveryPointsTask.class);
    QueryParameter localQueryParameter = new QueryParameter(decodedStrings[27], decodedStrings[27], localList1, QueryComparisonOperator.IN);
    List localList2 = EntityManagerFacade.findByQueryParameter(TaskExecutionContext.class, localQueryParameter);
    ArrayList localArrayList = new ArrayList();
    Iterator localIterator = localList2.iterator();
    while (localIterator.hasNext())
    {
      if (bool) {
        return;
      }
      TaskExecutionContext localTaskExecutionContext = (TaskExecutionContext)localIterator.next();
      if ((!bool) && (localTaskExecutionContext.getAgent() == null))
      {
        localTaskExecutionContext.setAgent(localAgent);
        localArrayList.add(localTaskExecutionContext);
      }
      if (bool) {
        break;
      }
    }
    if ((!bool) && (!localArrayList.isEmpty())) {
      try
      {
        EntityManagerFacade.mergeAll(localArrayList);
      }
      catch (PersistenceException localPersistenceException)
      {
        throw new StartupException(localPersistenceException, msgTaskContextAgentSetFailed);
      }
    }
  }
  
  // Strings are stored masked with a repeating five-value XOR key.
  private static String decode(String encoded)
  {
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
    return new String(chars).intern();
  }
  
  static
  {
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

	    String[] encodedStrings = {
	        "", "", "", "", "", "", "", "", "", "",
	        "", "", "", "", "", "", "", "", "", "",
	        "", "", "", "", "", "", "", ""
	    };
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
	    
	    wrappers = new ArrayList<Wrapper>();
	    
	    log = LoggerFactory.getLogger(Main.class);
	    mainInstance = null;
  }
  
  private static class ShutDownService
    implements Runnable
  {
    List<Wrapper> wrappers;
    
    public void setWrappers(List<Wrapper> wrappers)
    {
      this.wrappers = wrappers;
    }
    
    @Override
    public void run()
    {
      Main.log.info("", new Object[0]);
      Collections.reverse(this.wrappers);
      Iterator localIterator = this.wrappers.iterator();
      while (localIterator.hasNext())
      {
        Wrapper localWrapper = (Wrapper)localIterator.next();
        if (localWrapper.isStarted())
        {
          try
          {
            localWrapper.shutdown();
            Main.log.info("", localWrapper.getName());
          }
          catch (ShutdownException localShutdownException)
          {
            Main.log.error(localShutdownException, "", new Object[] { localWrapper.getName() });
          }
        }
      }
    }
  }
}
