/*
 * Appends text to a log file named after the RabbitMQ queue in a fixed directory, creating the
 * file first if it is missing.
 */
package velrito;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AppendToFile {
			
	public void WritetoFile(String msg) throws Exception
	    {
		 
		 try{
			File file;
			
			file = new File("/app01/haven/rabbitprojects/HAVENESBSERVICES/RESPONSE/logs/",PublishRMQ.QUEUE_NAME + ".log");
			
			if (!file.exists()) {file.createNewFile();}
			// The true flag opens the file in append mode, and no newline is added, so callers put
			// their own line breaks in msg.
			FileWriter fileWritter = new FileWriter(file,true);
	        BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
	        bufferWritter.write(msg);
	        bufferWritter.close();
	        System.out.println("MSGWRITEDone"); 
		 }  catch (IOException e) {
		        // IO failures are printed and swallowed here, so callers never see them despite
		        // the throws clause.
		        e.printStackTrace();
		    }
		}
	 
	}
