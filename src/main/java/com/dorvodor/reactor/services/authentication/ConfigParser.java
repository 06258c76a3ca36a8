/*
 * Reads a JAAS-style login configuration stream and returns the entries for one application name.
 * Lines are split into tokens, with the delimiters kept. A token equal to the name starts
 * collecting. Inside the block, each entry is a module name, a control flag and key=value options,
 * ending with ";". A standalone "}" returns the entries gathered so far. Read errors are printed,
 * and the method then returns null.
 */
package com.dorvodor.reactor.services.authentication;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.security.auth.login.AppConfigurationEntry;

public class ConfigParser {

	public static AppConfigurationEntry[] parse(InputStream configFileInput, String applicationName) {
		
		BufferedReader bufferedReader;	
		AppConfigurationEntry[] list = null;
		// Scratch space for up to 100 entries, trimmed to the real count when the block closes.
		AppConfigurationEntry[] tmpList = new AppConfigurationEntry[100];
		
		int entryIdx = 0;
		int lineIdx = 0;

		try {
	    	bufferedReader = new BufferedReader(new InputStreamReader(configFileInput));
	        
			String line = null;
	        String loginModuleName = null;
	        AppConfigurationEntry.LoginModuleControlFlag controlFlag = null;
			Hashtable options = new Hashtable();
	        boolean appFound = false;
			
      		while ((line = bufferedReader.readLine()) != null) {
      			
      			lineIdx++;
      			
      			// Delimiters come back as tokens, so "debug=true;" yields "debug=true" and ";" and
      			// the entry ends even without a space before the semicolon.
      			StringTokenizer st = new StringTokenizer(line," ;\t\n\r\f", true);
      			while (st.hasMoreTokens()) {
      				
      				String value = st.nextToken();
      				
      				if (value.equals(applicationName)) {
      					
      					appFound = true;
      				}
      				else if (appFound && value.equals("{")) {
      					// start of the application's block
      				}
      				else if (appFound && value.equals("}")) {
      					
      					// An entry not yet closed by ";" when "}" appears is dropped.
      					bufferedReader.close();
      					
      					// allocate copy only what we need
      					list = new AppConfigurationEntry[entryIdx];
      					for (int i=0; i<entryIdx; i++)
      						list[i] = tmpList[i];
      					
      					return list;
      				}
      				else if (value.trim().length() == 0) {
      					// whitespace delimiter
      				}
      				else if (!appFound) {
      					// not inside the requested application yet
      				}
      				else if (value.equals(";")) {
      					
      					if (loginModuleName != null && controlFlag != null) {
      						
		      				tmpList[entryIdx++] = new AppConfigurationEntry(loginModuleName, controlFlag, options);
      					}
      					else {
      						// An entry lacking a module name or flag, such as "Module ;", is
      						// skipped with a warning and parsing continues.
      						System.out.println("Warning: bad configuration definition, line "+lineIdx);
      					}
      					
      					loginModuleName = null;
      					controlFlag = null;
      					// Gives the next entry a fresh table, so options never leak between
      					// entries.
      					options = new Hashtable();
      				}
      				else if (loginModuleName == null) {
      					
      					loginModuleName = value;
      				}
      				else if (controlFlag == null) {
      					
      					// Flags match case-insensitively. Any other word throws
      					// IllegalArgumentException, which the IOException handlers below do not
      					// catch.
      					if (value.equalsIgnoreCase("OPTIONAL")) {
      						controlFlag = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
      					}
		                  else if (value.equalsIgnoreCase("REQUIRED")) {
		                      controlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
      					}
		                  else if (value.equalsIgnoreCase("REQUISITE")) {
		                      controlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
      					}
		                  else if (value.equalsIgnoreCase("SUFFICIENT")) {
		                      controlFlag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
      					}
						else
			                    throw new IllegalArgumentException("Invalid controlFlag");
      				}
      				else {
      					
						String key = null;
						String val = null;
      					
				    	// Splits on '=' and blanks, so "debug=true" gives key debug and value
				    	// true, and "a=b=c" keeps only a and b. Because the outer tokenizer
				    	// already splits on spaces, "debug = true" arrives as separate tokens, and
				    	// none of them is stored.
				    	StringTokenizer stOpt = new StringTokenizer(value," =\t\n\r\f");
				    	while (stOpt.hasMoreTokens()) {
				    		String optToken = stOpt.nextToken();
				    		if (key == null) {
				    			key = optToken;
				    		}
				    		else if (val == null) {
				    			val = optToken;
				    		}
				    	}
				    	
				    	if (key != null && val != null) {
				    		options.put(key,val);
				    	}
      				}
      			} // end of st loop
      		} // end of main input loop
      		bufferedReader.close();      		
	    } // end of try
		
	    catch (FileNotFoundException ioe) {
            System.out.println(ioe.toString());
	    }
    	catch (IOException ioe) {
            System.out.println(ioe.toString());
    	}
		
		// Only the "}" branch assigns list, so reaching here returns null.
		return list;
	}
}
