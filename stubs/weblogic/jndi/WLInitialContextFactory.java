/*
 * Stand-in for WebLogic's JNDI client factory, which is not to be had here. It hands on to
 * Apache ActiveMQ's own JNDI: a t3://host:port URL leads to the ActiveMQ broker at
 * tcp://host:port that the stand-in server (weblogic.Server) runs, and the names VelriTo looks up
 * are bound to its connection factory and queue.
 */
package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

public class WLInitialContextFactory extends ActiveMQInitialContextFactory {

	@Override
	public Context getInitialContext(Hashtable environment) throws NamingException {
		Hashtable env = new Hashtable(environment);
		env.put(Context.PROVIDER_URL, ((String) env.get(Context.PROVIDER_URL)).replaceFirst("^t3://", "tcp://"));
		env.put("connectionFactoryNames", "jms/HavenConnectionFactory");
		env.put("queue.jms/VerifyIncome_ResponseQueue_JMS", "VerifyIncome_ResponseQueue_JMS");
		return super.getInitialContext(env);
	}
}
