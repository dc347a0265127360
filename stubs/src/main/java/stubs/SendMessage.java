// Stand-in for the platform's message senders: sends one model object (read from a JSON file) or a text to the service's broker.
package stubs;

import com.e2e.stingray.core.service.DataFolder;
import com.e2e.stingray.core.service.Stingray;

import java.io.File;
import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * {@code java stubs.SendMessage <dlinkService|topic:db> <model class> <json file>} sends the file read as that class in an
 * object message; {@code java stubs.SendMessage dlinkService text <text>} sends the text (a change request's name). The
 * broker is the one named by system property stingray.broker, as for the service.
 */
public class SendMessage {

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: SendMessage <dlinkService|topic:db> <model class|text> <json file|text>");
			System.exit(1);
		}
		Connection connection = new ActiveMQConnectionFactory(Stingray.brokerUrl()).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination destination = args[0].startsWith("topic:") ? session.createTopic(args[0].substring(6))
					: session.createQueue(args[0]);
			Message message = "text".equals(args[1]) ? session.createTextMessage(args[2])
					: session.createObjectMessage((Serializable) DataFolder.mapper().readValue(new File(args[2]), Class.forName(args[1])));
			session.createProducer(destination).send(message);
			System.out.println("sent to " + args[0] + ": " + args[1] + " " + args[2]);
		} finally {
			connection.close();
		}
	}
}
