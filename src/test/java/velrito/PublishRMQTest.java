/*
 * Runs PublishRMQ against a live broker. One test publishes a unique payload, then drains the
 * queue until that payload appears and checks its properties and the new log text. Two tests probe
 * createConnection, one of them with rmq.host aimed at a name that cannot resolve.
 */
package velrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;

/** Against the RabbitMQ that setup.sh starts. */
public class PublishRMQTest {

	static final String LOG = "/app01/haven/rabbitprojects/HAVENESBSERVICES/RESPONSE/logs/IRS_ResponseQueue_RMQ.log";

	static String log() throws Exception {
		// A missing log reads as empty, so an offset taken before the first publish is zero.
		return Files.exists(Paths.get(LOG)) ? new String(Files.readAllBytes(Paths.get(LOG)), "UTF-8") : "";
	}

	/** Takes messages off the queue until one holds payload; null when the queue runs out first. */
	static GetResponse take(String payload) throws Exception {
		PublishRMQ probe = new PublishRMQ();
		assertTrue(probe.createConnection());
		try (Connection connection = probe.factory.newConnection()) {
			Channel channel = connection.createChannel();
			// With auto-acknowledge, basicGet removes every message it passes over, so messages
			// left by other tests are used up during the search.
			for (GetResponse r; (r = channel.basicGet(PublishRMQ.QUEUE_NAME, true)) != null; ) {
				if (new String(r.getBody(), "UTF-8").equals(payload)) return r;
			}
			return null;
		}
	}

	@Test
	public void publishesThePayloadAsAPersistentUtf8MessageAndLogsIt() throws Exception {
		String payload = "<RequestNumber>P" + System.nanoTime() + "</RequestNumber> \u00e9\u20ac";
		int logged = log().length();
		new PublishRMQ().publishToRabbitQ(payload);
		GetResponse r = take(payload);
		// Delivery mode 2 is the AMQP persistent mode.
		assertEquals(Integer.valueOf(2), r.getProps().getDeliveryMode());
		assertEquals("<<<<<Above Message Has Been Published TO RabbitMQ :IRS_ResponseQueue_RMQ>>>>>\n\n", log().substring(logged));
	}

	@Test
	public void createConnectionAnswersTrueAndClosesWhatItOpened() throws Exception {
		PublishRMQ probe = new PublishRMQ();
		assertTrue(probe.createConnection());
		assertFalse(probe.connection.isOpen());
	}

	@Test
	public void createConnectionAnswersFalseWhenTheBrokerCannotBeReached() throws Exception {
		String host = System.getProperty("rmq.host");
		// Names under .invalid never resolve; the finally block restores the host so later tests
		// reach the real broker.
		System.setProperty("rmq.host", "no-such-host.invalid");
		try {
			assertFalse(new PublishRMQ().createConnection());
		} finally {
			System.setProperty("rmq.host", host);
		}
	}
}
