/*
 * Runs the bridge end to end in this JVM. weblogic.Server runs as a child JVM whose standard input
 * feeds its queue, and VelriTo.main runs on a daemon thread with System.out captured. Tests type
 * lines, then poll the RabbitMQ log, the irs_response table and the queue until the expected
 * effects appear. One server and one bridge serve all the tests, so each test judges from counts
 * and offsets taken before it acts.
 */
package velrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * End to end: VelriTo.main as the program runs it, fed by the stand-in WebLogic server, against
 * the RabbitMQ and MariaDB that setup.sh starts.
 */
public class VelriToTest {

	static final PrintStream console = System.out;
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static Process server;
	static Writer typed;

	static ProcessBuilder java(String... args) {
		// The child uses this JVM's java binary and class path, so it loads the same weblogic and
		// ActiveMQ classes.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	static void await(Callable<Boolean> what) throws Exception {
		// Polls every 200 ms and fails after 60 s; a condition that is already true returns at
		// once.
		for (long end = System.currentTimeMillis() + 60000; !what.call(); Thread.sleep(200)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	static int count(String text, String part) {
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
		// occurrences: "a,b," split on "," gives three pieces, hence two.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	static String published(String payload) {
		return "IRS_ResponseQueue_RMQ\"\n<<<<---Connection To RabbitMQ 127.0.0.1 is successfull--->>>\nMessage Received From JMS QUEUE : jms/VerifyIncome_ResponseQueue_JMS\n\n<<<<<---- PAYLOAD BEGIN ------>>>>>>\n\n"
				+ payload + "\n\n<<<<<---- PAYLOAD END ------>>>>>>\n\n<<<<<Above Message Has Been Published TO RabbitMQ :IRS_ResponseQueue_RMQ>>>>>\n\n";
	}

	static void type(String line) throws Exception {
		typed.write(line + "\n");
		typed.flush();
	}

	@BeforeClass
	public static void startServerAndBridge() throws Exception {
		server = java("weblogic.Server", "t3://localhost:8001").start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Waiting for the ready line means the broker is listening before the bridge connects; a
		// null line means the child exited first.
		for (String line = ""; !line.startsWith("Stand-in WebLogic server up"); line = out.readLine()) {
			assertNotNull("the stand-in server stopped", line);
		}
		typed = new OutputStreamWriter(server.getOutputStream(), "UTF-8");
		// From here on, the bridge's "Inside init" and "Message Received" lines can be counted.
		System.setOut(new PrintStream(printed, true));
		Thread bridge = new Thread(() -> {
			try {
				VelriTo.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Being a daemon, the thread lets the JVM exit after the tests even if main never returns.
		bridge.setDaemon(true);
		bridge.start();
	}

	@AfterClass
	public static void stopServer() {
		System.setOut(console);
		server.destroy();
	}

	@Test
	public void bridgesAMessageToTheLogMySqlAndRabbitMQ() throws Exception {
		String RequestNumber = "B" + System.nanoTime();
		String payload = "<ns2:Resp><ns2:RequestNumber>" + RequestNumber + "</ns2:RequestNumber></ns2:Resp>";
		type(payload);
		await(() -> PublishRMQTest.log().contains(published(payload)));
		assertEquals(payload + "\n", MySqlConnectorTest.stored(RequestNumber));
		assertNotNull(PublishRMQTest.take(payload));
	}

	@Test
	public void quitIsStoredAndPublishedThenMainBindsANewListener() throws Exception {
		await(() -> printed.toString().contains("Inside init"));
		int binds = count(printed.toString(), "Inside init");
		// QuIt holds no RequestNumber element, and gettagvalue gives "" for it, so its rows are
		// counted under the empty RequestNumber.
		int quits = count(MySqlConnectorTest.stored(""), "QuIt\n");
		String next = "<RequestNumber>N" + System.nanoTime() + "</RequestNumber>";
		type("QuIt");
		// One more "Inside init" after QuIt, and the next payload still being bridged, show that a
		// listener was bound again.
		await(() -> PublishRMQTest.log().contains(published("QuIt")) && count(printed.toString(), "Inside init") == binds + 1);
		type(next);
		await(() -> PublishRMQTest.log().contains(published(next)));
		assertEquals(quits + 1, count(MySqlConnectorTest.stored(""), "QuIt\n"));
		assertNotNull(PublishRMQTest.take("QuIt"));
		assertNotNull(PublishRMQTest.take(next));
	}

	@Test
	public void aMessageWhosePublishFailsIsDeliveredAgainAndPublished() throws Exception {
		await(() -> printed.toString().contains("Inside init"));
		String payload = "<RequestNumber>F" + System.nanoTime() + "</RequestNumber>";
		String host = System.getProperty("rmq.host");
		System.setProperty("rmq.host", "no-such-host.invalid");
		try {
			type(payload);
			// Two "Message Received" lines for one payload show it was delivered again after the
			// failed publish; only then is the host restored.
			await(() -> count(printed.toString(), "Message Received: " + payload) >= 2);
		} finally {
			System.setProperty("rmq.host", host);
		}
		await(() -> PublishRMQTest.log().contains(published(payload)));
		assertNotNull(PublishRMQTest.take(payload));
	}

	@Test
	public void mainLogsTheOutageRetriesAndBindsNothingWhileRabbitMQIsDown() throws Exception {
		int logged = PublishRMQTest.log().length();
		File out = File.createTempFile("velrito", ".out");
		Process bridge = java("-Drmq.host=no-such-host.invalid", "-Djms.host=t3://localhost:8001", "velrito.VelriTo").redirectOutput(out).start();
		try {
			String down = "IRS_ResponseQueue_RMQ\"\n<<<<---Connection To RabbitMQ no-such-host.invalid is down--->>>\n";
			// Two "is down" entries past the offset show the bridge retried, and the absence of
			// "Inside init" shows no listener was bound meanwhile.
			await(() -> count(PublishRMQTest.log().substring(logged), down) >= 2);
			assertFalse(new String(Files.readAllBytes(out.toPath())).contains("Inside init"));
		} finally {
			bridge.destroy();
			out.delete();
		}
	}
}
