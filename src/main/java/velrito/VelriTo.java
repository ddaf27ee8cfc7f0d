/*
 * Bridges a JMS queue to RabbitMQ. main probes RabbitMQ and MySQL every 10 seconds until both
 * answer, then looks up the JMS connection factory and queue through JNDI and registers a VelriTo
 * instance as an asynchronous listener. Each received message is logged, passed with its
 * RequestNumber value to MySqlConnector.insert, published to RabbitMQ, and then the transacted JMS
 * session is committed. main waits on the listener's monitor until a message reading "quit" (any
 * case) sets the quit flag, then closes the JMS resources and goes back to probing.
 */
package velrito;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class VelriTo implements MessageListener {
    
	/**
	 * JMS_FACTORY and QUEUE are JNDI names resolved in init through the context built by
	 * getInitialContext.
	 */
	public static final String JNDI_FACTORY="weblogic.jndi.WLInitialContextFactory";
	public static final String JMS_FACTORY="jms/HavenConnectionFactory";    
	public static final String QUEUE="jms/VerifyIncome_ResponseQueue_JMS";    
	/**
	 * Written by main on each probe.
	 */
	public static boolean mysqlconnactive;
    /**
     * main uses this instance only for the mysqlconn probe; inserts go through the static
     * MySqlConnector.insert.
     */
    public static final MySqlConnector dbinsert = new MySqlConnector();
    public static final AppendToFile msgwrite = new AppendToFile();
    final GrepElementTag tagvalue = new GrepElementTag();
   	 private QueueConnectionFactory qconFactory;
	    private QueueConnection qcon;
	    private QueueSession qsession;
	    /**
	     * Static, so each call to init replaces the receiver shared by every instance.
	     */
	    private static QueueReceiver qreceiver;
	    private Queue queue;
	    /**
	     * Guarded by this instance's monitor: onMessage sets it, and main reads it while waiting.
	     */
	    private boolean quit = false;
	    /**
	     * Called by the JMS provider on its own thread. Because the session is transacted, the
	     * insert, the publish and the commit decide together whether the message leaves the queue.
	     */
	    public void onMessage(Message msg) {
	        try {
	             String msgText;
	            
	             // Non-text messages are not unpacked; their toString form is what gets stored and
	             // published.
	             if (msg instanceof TextMessage) {
	                 msgText = ((TextMessage) msg).getText();
	                 msgText = msgText.toString();
	            } else {
	                 msgText = msg.toString();
	            }
	 
	            System.out.println("Message Received: "+ msgText );
	            // A new PublishRMQ for each message means the factory is configured and both key
	            // stores are loaded again every time.
	            PublishRMQ publishRMQ = new PublishRMQ();
	            DateFormat df = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z");
				Date dateobj = new Date();
				String currentDate = df.format(dateobj);
			
				    msgwrite.WritetoFile("---------------------------------------------------------------------------------------\n" 
							+ currentDate + " : JMS TO RABBITMQ ------->>>" + "\"" + QUEUE + " TO " + PublishRMQ.QUEUE_NAME + "\"" );
				    msgwrite.WritetoFile("\n<<<<---Connection To RabbitMQ " + publishRMQ.factory.getHost() +" is successfull" +"--->>>\n");
		            // The value found for the RequestNumber tag becomes the first argument to
		            // insert, alongside the full payload.
		            String RequestNumber = tagvalue.gettagvalue(msgText, "RequestNumber", 0);
		            MySqlConnector.insert(RequestNumber, msgText);
		            msgwrite.WritetoFile("Message Received From JMS QUEUE : jms/VerifyIncome_ResponseQueue_JMS\n\n<<<<<---- PAYLOAD BEGIN ------>>>>>>\n\n"+msgText+"\n\n<<<<<---- PAYLOAD END ------>>>>>>\n\n");
		            // A new TLS connection is opened and closed for every message. The session is
		            // transacted: the message leaves the JMS queue only at this commit; a failure rolls
		            // it back below, and the provider delivers it again, to be stored once more.
		            publishRMQ.publishToRabbitQ(msgText);		           
		            qsession.commit();
	 
	            // Checked after the commit, so a quit message is itself inserted and published
	            // before the listener stops.
	            if( msgText.equalsIgnoreCase("quit")) {
	               
	                    synchronized(this) {
	                       this.quit = true;
	                      this.notifyAll(); // Notify main thread to quit
	                   }
	            }
	        } catch(JMSException jmse) {
	            // A JMSException is only printed; the session is not rolled back on this path.
	            System.err.println("An exception occurred: " + jmse.getMessage());
	        } 
			catch (Exception ex) {
				// Any other failure, including one from publishToRabbitQ or insert, is logged and
				// the transaction rolled back.
				Logger.getLogger(VelriTo.class.getName()).log(Level.SEVERE, null, ex);
				try {
					qsession.rollback();
				} catch (JMSException jmse) {
					System.err.println("An exception occurred: " + jmse.getMessage());
				}
			}
	  
	        }
	 
	    /**
	     * The listener is registered before qcon.start(), so no message is delivered before
	     * onMessage is in place. createQueueSession(true, ...) makes the session transacted, which
	     * is why onMessage must commit or roll back itself.
	     */
	    public void init(Context ctx, String queueName)
	           throws NamingException, JMSException {
	    	 System.out.println("Inside init");
	         qconFactory = (QueueConnectionFactory)
	              ctx.lookup(JMS_FACTORY);
	          qcon = qconFactory.createQueueConnection();
	          qsession = qcon.createQueueSession(true, Session.SESSION_TRANSACTED);
	          queue = (Queue) ctx.lookup(queueName);
	          qreceiver = qsession.createReceiver(queue);
	          qreceiver.setMessageListener(this);
	          qcon.start();
	    }
	 
	    /**
	     * Closes in reverse order of creation: receiver, session, connection.
	     */
	    public void close() throws JMSException {
	       qreceiver.close();
	       qsession.close();
	       qcon.close();
	    }
	 
	    /**
	     * @param args the command line arguments
	     */
	    public static void main(String[] args) throws Exception{

						// These stores are the same files PublishRMQ reads; if either cannot be
						// loaded, main throws before the loop starts.
						PublishRMQ publishRMQ = new PublishRMQ();
						boolean isRMQConnectionActive = false;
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

						
						// Never exits on its own; each pass either runs one listener session until
						// quit, or waits and probes again.
						while (true) {
							DateFormat df = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z");
							Date dateobj = new Date();
							String currentDate = df.format(dateobj);

							// Both probes are repeated on every pass, including after a listener
							// has been closed.
							isRMQConnectionActive = publishRMQ.createConnection();
							mysqlconnactive = dbinsert.mysqlconn();

							System.out.println("Connection to MySQL: " + mysqlconnactive);
							System.out.println("Connection to RMQ: " + isRMQConnectionActive);
							
							if(isRMQConnectionActive && mysqlconnactive) 
								{
								  System.out.println("Inside Main");
								  
								  // The JMS provider URL comes from the jms.host system property,
								  // with a fixed default.
								  String JMShost = System.getProperty("jms.host", "t3://soahost.example:8001");
								  System.out.println("JMS Host : "+JMShost);
								InitialContext ic = getInitialContext(JMShost);
								System.out.println(ic.toString());
								VelriTo qr = new VelriTo();
								qr.init(ic, QUEUE);
								// Waiting in a loop on qr's monitor guards against spurious
								// wakeups; interrupts are ignored, so only the quit flag ends the
								// wait.
								synchronized(qr) {
									while( !qr.quit ) {
										try {
											qr.wait();
										} catch( InterruptedException ie ) {}
									}
								}
								// After closing, the loop probes again and builds a fresh listener
								// on the next success.
								qr.close();}
								else
								{
									msgwrite.WritetoFile(currentDate + " : JMS TO RABBITMQ ------->>>" + "\"" + QUEUE + " TO " + PublishRMQ.QUEUE_NAME + "\"\n" );
									String Messg = "<<<<---Connection To RabbitMQ " + publishRMQ.factory.getHost() +" is down" +"--->>>\n" + "Will retry for connection in 2 mins\n\n";
									msgwrite.WritetoFile(Messg);
									System.out.println("Error while connecting to Mysql or RMQ, \n will try for new connection in 10 Secs");
									// 10000 ms, so a new probe follows every 10 seconds.
									Thread.sleep(10000);
									
									
								}
							
						}
		       }
	 
	 
	    /**
	     * Builds a JNDI environment holding the initial-context factory class and the provider
	     * URL, and returns a context for init's lookups.
	     */
	    private static InitialContext getInitialContext(String url)
	                          throws NamingException {
	        Hashtable env = new Hashtable();
	        env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_FACTORY);
	        env.put(Context.PROVIDER_URL, url);
	        return new InitialContext(env);
	    }
	}
