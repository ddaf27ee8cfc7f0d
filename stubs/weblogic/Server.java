/*
 * Stand-in for the WebLogic server that holds the JMS queue, which is not to be had here. It runs
 * an Apache ActiveMQ broker (not persistent) on the port of the t3 URL given (default
 * t3://localhost:8001) and, as the SOA side would, sends each line read from standard input as a
 * TextMessage to jms/VerifyIncome_ResponseQueue_JMS. It stops at the end of its input.
 */
package weblogic;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.broker.BrokerService;

public class Server {

	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : "t3://localhost:8001";
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(url.replaceFirst("^t3://", "tcp://"));
		broker.start();

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		env.put(Context.PROVIDER_URL, url);
		Context ctx = new InitialContext(env);
		QueueConnection qcon = ((QueueConnectionFactory) ctx.lookup("jms/HavenConnectionFactory")).createQueueConnection();
		QueueSession qsession = qcon.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		QueueSender qsender = qsession.createSender((Queue) ctx.lookup("jms/VerifyIncome_ResponseQueue_JMS"));
		System.out.println("Stand-in WebLogic server up at " + url + "; each line typed is sent to the queue");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null; ) {
			qsender.send(qsession.createTextMessage(line));
			System.out.println("Sent: " + line);
		}
		qcon.close();
		broker.stop();
	}
}
