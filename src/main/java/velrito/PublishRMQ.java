/*
 * Opens TLS connections to RabbitMQ using a client key from a PKCS12 file and trusted certificates
 * from a JKS file, then either probes connectivity or publishes one persistent text message to a
 * fixed queue. Both methods reconfigure the same shared ConnectionFactory and store the connection
 * and channel they open in instance fields, so those fields hold only the most recent ones. The
 * host comes from the rmq.host system property, read once when the instance is built.
 */
package velrito;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import java.io.FileInputStream;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PublishRMQ {

	/**
	 * Used as the routing key on the default exchange, and by AppendToFile as the log file name.
	 */
	public final static String QUEUE_NAME = "IRS_ResponseQueue_RMQ"; 
	final AppendToFile msgwrite = new AppendToFile();
	/**
	 * These three fields are computed once at construction, so currentDate holds the time the
	 * instance was built, not the time of a publish.
	 */
	DateFormat df = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z");
	Date dateobj = new Date();
	String currentDate = df.format(dateobj);
	/**
	 * The instance initializer below reads the host from the rmq.host system property, falling
	 * back to a fixed address; port, virtual host, credentials and TLS are applied later by each
	 * method.
	 */
	ConnectionFactory factory = new ConnectionFactory();
	{ factory.setHost(System.getProperty("rmq.host", "203.0.113.10")); }
	/**
	 * Overwritten by each call to createConnection or publishToRabbitQ.
	 */
	Connection connection ;
	 Channel channel ;
	 
	 /**
	  * Acts as a connectivity probe: it returns true only when a TLS connection and a channel both
	  * open, and closes them again. Any exception, including keystore loading errors, yields false rather than
	  * propagating.
	  */
	 public boolean createConnection()
				throws URISyntaxException, NoSuchAlgorithmException, KeyManagementException {
		  System.out.println("<< PublishRMQ - publishToRabbitQ >>");
		  
		  // These settings are repeated in publishToRabbitQ, since either method may be the first
		  // one called on a fresh instance.
		  factory.setPort(443);
		  factory.setVirtualHost("/");
		  factory.setUsername("RMQ_USERNAME");
		  factory.setPassword("RMQ_PASSWORD");
		  
		  boolean isRMQConectionActive = false;
		  
		  try {
				char[] keyPassphrase = "KEYSTORE_PASSPHRASE".toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				// Client key and certificate for mutual TLS; the same passphrase unlocks both the
				// store and the keys inside it (kmf.init below).
				try (FileInputStream in = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbit-jms.p12")) { ks.load(in, keyPassphrase); }

				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				kmf.init(ks, keyPassphrase);

				char[] trustPassphrase = "TRUSTSTORE_PASSPHRASE".toCharArray();
				KeyStore tks = KeyStore.getInstance("JKS");
				try (FileInputStream in = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbitmq.jks")) { tks.load(in, trustPassphrase); }

				TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
				// The trust store decides which server certificates are accepted during the
				// handshake.
				tmf.init(tks);

				// Passing null as the third argument makes the context use the default random
				// source.
				SSLContext c = SSLContext.getInstance("TLSv1.2");
				c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
				factory.useSslProtocol(c);
				
				// Success here does not carry over to a later publish, which builds its own
				// connection.
				connection = factory.newConnection();
				channel = connection.createChannel(); 	
				channel.close();
				connection.close();
				
				isRMQConectionActive = true;
				
		  }catch(Exception e) {
			  System.out.println(" Error while creating RMQ connection");
			  
			  isRMQConectionActive = false;
		  }
		  return isRMQConectionActive;
	 }
	/**
	 * Unlike createConnection, every failure here propagates to the caller; VelriTo.onMessage
	 * relies on that to roll back its JMS transaction.
	 */
	public void publishToRabbitQ(String message)
			throws Exception{
		System.out.println("<< PublishRMQ - publishToRabbitQ >>");
		
		factory.setPort(443);
		factory.setVirtualHost("/");
		factory.setUsername("RMQ_USERNAME");
		factory.setPassword("RMQ_PASSWORD");
		
			char[] keyPassphrase = "KEYSTORE_PASSPHRASE".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbit-jms.p12")) { ks.load(in, keyPassphrase); }

			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, keyPassphrase);

			char[] trustPassphrase = "TRUSTSTORE_PASSPHRASE".toCharArray();
			KeyStore tks = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbitmq.jks")) { tks.load(in, trustPassphrase); }

			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(tks);

			SSLContext c = SSLContext.getInstance("TLSv1.2");
			c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			factory.useSslProtocol(c);
			
			// Opened outside the try, so the finally runs only once a connection exists; the
			// channel is closed only on the success path, and closing the connection also releases
			// it.
			connection = factory.newConnection();
			try {
			// The channel then publishes through the default exchange (empty name), which routes
			// by queue name; PERSISTENT_TEXT_PLAIN marks the message persistent with a text/plain
			// content type, and the text is sent as UTF-8 bytes.
			channel = connection.createChannel();

			
			        //Message will be shown in RabbitMQ
					channel.basicPublish("", QUEUE_NAME, MessageProperties.PERSISTENT_TEXT_PLAIN, message.getBytes("UTF-8"));
					
					System.out.println(" Message Sent '" + message + "'");
				
					// Written only after basicPublish returned; it follows the payload block that
					// onMessage logged before calling here.
					msgwrite.WritetoFile("<<<<<Above Message Has Been Published TO RabbitMQ :" + QUEUE_NAME + ">>>>>\n\n");
					
					channel.close();
			} finally {
					connection.close();
			}
	}
}
