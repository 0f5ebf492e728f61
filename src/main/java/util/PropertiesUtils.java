/*
 * Looks up a key in the classpath properties file config/<proName>, returning null when the key is
 * absent or loading fails; keys containing "S" bypass the file.
 */
package util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {
	
	public static String getValue(String key,String proName){
		   String value = null;
		   Properties p = new Properties();   
		   try {
			
			   if (key.contains("S")) {
				  // The first character is dropped, e.g. "S12" returns "sensor12".
				  return "sensor"+key.substring(1); 
				}
			   InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream("config/"+proName); 
			   p.load(in);
			   value = p.getProperty(key); 
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		   return value;
	   }
}
