package jp.co.brivetor.smacame;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Runs the simulated cloud recorders (stubs/recorder/SimRecorder) of a settings file in the recorders' network
 * namespace that build/recorder-net.sh made (RECORDER_NETNS), while this JVM runs in the app's namespace.
 */
class RecorderHost implements AutoCloseable {
	private final Process process;

	/** Refuses to run anywhere but in the app's namespace, where the app's search can reach only the recorders. */
	static void checkNetwork() throws SocketException {
		if (System.getenv("RECORDER_NETNS") == null)
			throw new IllegalStateException("run this in the run's own network: bash build/recorder-net.sh mvn -o ...");
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			if (!ni.isLoopback() && !ni.getName().equals("veth-app"))
				throw new IllegalStateException("not in the run's own network: " + ni.getName());
	}

	/** The recorders of the settings file, or those of them named. */
	RecorderHost(String settings, String... names) throws Exception {
		checkNetwork();
		List<String> command = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", System.getenv("RECORDER_NETNS"),
				System.getProperty("java.home") + "/bin/java", "-cp",
				jar("recorder/SimRecorder.class") + File.pathSeparator + jar("com/google/gson/Gson.class"),
				"recorder.SimRecorder", settings));
		command.addAll(Arrays.asList(names));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.equals("ready")) System.out.println("   [recorder] " + line);
		if (line == null) throw new IllegalStateException("the simulated recorders did not start");
		Thread echo = new Thread(() -> {
			try {
				for (String l; (l = out.readLine()) != null; ) System.out.println("   [recorder] " + l);
			} catch (Exception e) {
				// ended with the recorders
			}
		});
		echo.setDaemon(true);
		echo.start();
	}

	/** The class path entry that holds a resource: a folder or a jar. */
	private static String jar(String resource) throws Exception {
		URL url = ClassLoader.getSystemResource(resource);
		String path = url.getPath().replaceFirst("^file:", "").replaceFirst("!/.*$", "");
		return new File(path.substring(0, path.length() - (url.getProtocol().equals("jar") ? 0 : resource.length()))).getPath();
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
