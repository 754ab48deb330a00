package oz.scheduler.repository;

import com.forcs.log4oz.OZLog;

import java.lang.reflect.Method;

import oz.framework.log.OZLogManager;
import oz.util.FallbackClassFactory;

// schedules periodic repository file cleanup
public class RepositoryFileCleanHandler {
	/**
	 * Expiry period in minutes, passed on to each RepositoryFileCleanTask.
	 */
	private int retentionMinutes ; // retention time in minutes
	Class schedulerClass = null; // scheduler class for java1.5 
	Object executor = null; // executor object
	private OZLog logger = OZLogManager.getLogger("RepositoryFileCleanHandler"); // logger

	/**
	 * repository file clean handler Constructor
	 * <p>
	 * 
	 * @param retentionMinutes
	 *            :retention time in minutes
	 */
	public RepositoryFileCleanHandler(int retentionMinutes) {
		this.retentionMinutes = retentionMinutes;
		
		// Executors is reached only by reflection, so this class still loads on a JRE without
		// java.util.concurrent. Any failure leaves executor and schedulerClass null and only logs
		// a warning.
		try {
			// scheduler class for java1.5 
			Class executors = Class.forName("java.util.concurrent.Executors");
			Method method = executors.getDeclaredMethod( "newScheduledThreadPool", new Class[] { int.class });
			// executor object
			if(method!=null){
				// Pool of two threads. The static method is invoked with the class as target,
				// which invoke ignores for static methods.
				executor = method.invoke(executors,new Object[] { new Integer(2)});
				schedulerClass =Class.forName("java.util.concurrent.ScheduledExecutorService");
				logger.debug("Repository clean service init.");
			}
		} catch (Throwable e) {
			logger.warn("The Delete Repository File function is available in JRE 1.5 or later."+"The current JRE version is "+FallbackClassFactory.javaVersion+".");
		}
	}

	/**
	 * repository cleanup schedule<br>
	 * save time : Get by MINUTES unit. Start process every 60 seconds.
	 * 
	 */
	public void scheduleCleanup() {
		Object sec = null;
		Method method=null;
		try {
			Class tc = Class.forName("java.util.concurrent.TimeUnit");

			Class enumType = Class.forName("java.lang.Enum");

			// Enum.valueOf(TimeUnit.class, "SECONDS") gives TimeUnit.SECONDS without a
			// compile-time reference to TimeUnit.
			sec = enumType.getDeclaredMethod(
					"valueOf",
					new Class[] { Class.class, String.class }).invoke(enumType,
					new Object[] { tc, "SECONDS" });

			 // If the constructor failed, schedulerClass is null, the lookup ends in the catch
			 // block, method stays null and nothing is scheduled.
			 Method[] methods=schedulerClass.getDeclaredMethods();
			 for(int i=0; i<methods.length;i++){
				 if(methods[i].getName().equalsIgnoreCase("scheduleAtFixedRate")){
					 method=methods[i];
					 break;
				 }
			 }
			
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
		
		// repository file delete task
		RepositoryFileCleanTask rcThread = new RepositoryFileCleanTask(retentionMinutes);
		
		try {
			// The first run is after 1 second, then every 60 seconds. Reflection widens the
			// Integer arguments to the long parameters.
			if(method!=null){
				method.invoke(this.executor, 
						new Object[] {
						rcThread,
						// start time 
						new Integer(1),
						// start period
						new Integer(60),
						sec });
			}
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
		
	}
	/**
	 * Shut down the cleanup executor.
	 * 
	 */
	public void stopCleanup() {
		try {
			// shutdown is looked up on the executor's superclass. When the constructor failed,
			// executor is null and the call ends in the catch block.
			Method shutdown=executor.getClass().getSuperclass().getDeclaredMethod("shutdown", null);
			if (shutdown!=null){
				shutdown.invoke(executor);
			}
		}catch(Throwable th){
			th.printStackTrace();
		}
	}
}
