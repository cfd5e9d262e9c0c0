package infrastructure;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logs the messages of every class, one line each on standard output.
 */
public class Tracker {

	/**
	 * Writes one line: time, level, class.method and message
	 * 
	 * @param className
	 *            ,name of the class that logs
	 * @param methodName
	 *            ,name of the method that logs
	 * @param message
	 *            ,text to log
	 * @param level
	 *            ,INFO, ERROR etc.
	 */
	public static void putmessage(String className, String methodName, String message, String level) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.out.println(time + " " + level + " " + className + "." + methodName + " - " + message);
	}
}
