/*
 * JUnit runner for the screen tests. It makes sure the travel service process answers before a
 * test class runs. It also keeps org.apache.http out of Robolectric's class loading, so the app
 * uses those classes from the test classpath. The process starts at most once per JVM, and
 * anything already answering on port 443 is taken to be the service.
 */
package de.zensavan.rcreisen;

import java.io.File;
import java.net.Socket;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app under Robolectric with the real org.apache.http classes (android-all holds only a
 * few of them) and starts the travel service stand-in, stubs/TravelService.java, once per JVM in
 * its own process when nothing answers on its port yet.
 */
public class TravelTestRunner extends RobolectricTestRunner {
	/**
	 * Set once under the class lock; the shutdown hook destroys it when the JVM exits.
	 */
	private static Process service;

	public TravelTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		startService();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquirePackage keeps Robolectric's instrumenting loader from taking over classes in
		// this package.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}

	private static synchronized void startService() throws InitializationError {
		if (service != null || answers())
			return;
		try {
			service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TravelService.java")
					.redirectErrorStream(true).redirectOutput(new File("target/travelservice.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					service.destroy();
				}
			});
			// Polls up to 300 times at 100 ms, about 30 seconds, for the port to accept a
			// connection.
			for (int i = 0; i < 300 && !answers(); i++)
				Thread.sleep(100);
		} catch (Exception e) {
			throw new InitializationError(e);
		}
		if (!answers())
			throw new InitializationError("The travel service stand-in did not start: see target/travelservice.log");
	}

	private static boolean answers() {
		// Any connection that opens counts as an answer; nothing is sent. Only port 443 is probed.
		try (Socket s = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
