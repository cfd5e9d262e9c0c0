/*
 * Wraps ALM REST calls and prepares their input: it checks a connection map, splits folder paths,
 * normalizes test ids, percent-encodes names, and reads or builds the field maps exchanged with
 * ALMRestOperations. Each REST-backed method builds a new ALMRestOperations from the caller's
 * credentials map for every call. Failures are logged through Tracker and turned into false or
 * null instead of being thrown. The public errorMessage and delimiter fields are the only state
 * kept between calls: checkConnectionMap appends to errorMessage, postAttachments overwrites it,
 * and getFolderArray sets delimiter on first use.
 */
package alm.connector;

import infrastructure.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonALMOps
{
	/*
	 * Initialize and define variables
	 */
	public String errorMessage, delimiter;
	
	/*
	 * Init
	 */
	public CommonALMOps()
	{
		// errorMessage starts empty so checkConnectionMap can append one line per problem;
		// delimiter starts empty so getFolderArray falls back to "/".
		errorMessage = "";
		delimiter = "";
	}
	
	/*
	 * Check out tests
	 */
	public boolean checkOutTestREST(int testId, HashMap almCredentials, String entityType)
	{
		try
		{
			boolean retVal = false;
			//Handle locking and unlocking depending on whether the entityType is VC or TD tests
			ALMRestOperations almOps = new ALMRestOperations(almCredentials);
			// Whether the entity type is version controlled decides how the test is reserved:
			// version-controlled tests are checked out, and the rest are locked through
			// lockUnlockTest with mode 0, the counterpart of the mode 1 used by checkInTestREST.
			retVal = almOps.isVC(entityType);
			almOps = null;
			
			if(retVal)
			{
				//Perform check out of the version controlled enities
				almOps = new ALMRestOperations(almCredentials);
				retVal = almOps.checkOutTest(testId);
				almOps = null;
			}
			else
			{
				//Otherwise	perform lock and unlock for TD these tests aren't version controlled
				almOps = new ALMRestOperations(almCredentials);
				retVal = almOps.lockUnlockTest(testId,0);
				almOps = null;
			}
			
			return retVal;
		}
		catch(Exception e)
		{
			// Any exception, including one from building the connector, is logged under this
			// method's name and returned as false.
			Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),e.getMessage(),"ERROR");
			return false;
		}
	} 
	
	/*
	 * Check in tests
	 */
	public boolean checkInTestREST(int testId, HashMap almCredentials, String entityType)
	{
		try
		{
			boolean retVal = false;
			//Handle locking and unlocking depending on whether the entityType is VC or TD tests
			ALMRestOperations almOps = new ALMRestOperations(almCredentials);
			// Mirrors checkOutTestREST: version-controlled tests are checked in, and others go
			// through lockUnlockTest with mode 1.
			retVal = almOps.isVC(entityType);
			almOps = null;
			
			if(retVal)
			{
				//Perform check in of the version controlled enities
				almOps = new ALMRestOperations(almCredentials);
				retVal = almOps.checkInTest(testId);
				almOps = null;
			}
			else
			{
				//Otherwise	perform lock and unlock for TD these tests aren't version controlled
				almOps = new ALMRestOperations(almCredentials);
				retVal = almOps.lockUnlockTest(testId,1);
				almOps = null;
			}
			return retVal;
		}
		catch(Exception e)
		{
			Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),e.getMessage(),"ERROR");
			return false;
		}
	} 

	public HashMap getSystemFieldREST(String entityName, HashMap almCredentials)
	{
		try
		{
			HashMap<String, String> fieldMapping = null;
			ALMRestOperations almOps = new ALMRestOperations(almCredentials);
			// ALMRun.runTest calls this with entity "run" and looks up labels such as "Cycle ID"
			// in the result to get the keys of the field map it posts; on any failure null is
			// returned after logging.
			fieldMapping = almOps.getCustomFields(entityName);
			almOps = null;
			return fieldMapping;
		}
		catch(Exception e)
		{
			Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),e.getMessage(),"ERROR");
			return null;
		}
	}
	
	/*
	 * Check connection map, determine whether all essentials are available
	 */
	public boolean checkConnectionMap(HashMap<String, String> hmConnection)
	{
		// Every check runs even after one fails, so errorMessage collects one line per problem and
		// retVal ends false if any check failed; the URL, user name, password, domain and project
		// entries must be present in the map.
		boolean retVal = true;
		if (hmConnection.get("almurl").trim().equals(""))
		{
			this.errorMessage += "ALM URL is empty!" + "\n";
			retVal = false;
		}
		
		if (hmConnection.get("almusername").trim().equals(""))
		{
			this.errorMessage += "ALM USERNAME is empty!" + "\n";
			retVal = false;
		}
		
		if (hmConnection.get("almpassword").trim().equals(""))
		{
			this.errorMessage +=  "ALM PASSWORD is empty!" + "\n";
			retVal = false;
		}
		
		if (hmConnection.get("almdomain").trim().equals(""))
		{
			this.errorMessage += "ALM DOMAIN is empty!" + "\n";
			retVal = false;
		}
		
		if (hmConnection.get("almproject").trim().equals(""))
		{
			this.errorMessage += "ALM PROJECT is empty!" + "\n";
			retVal = false;
		}
		
		if(hmConnection.containsKey("almproxyenabled"))
		{
			// Proxy host and port are only required when almproxyenabled parses as true, which
			// Boolean.parseBoolean does case-insensitively, so "TRUE" and "true" both count; any
			// other value skips the proxy checks.
			if (hmConnection.get("almproxyenabled").toString() != "" && Boolean.parseBoolean(hmConnection.get("almproxyenabled").toString()))
			{
				if (hmConnection.get("almproxyhost").trim().equals(""))
				{
					this.errorMessage +=  "Proxy host cannot be blank when proxy is enabled!" + "\n";
					retVal = false;
				}
				
				if (hmConnection.get("almproxyport").trim().equals(""))
				{
					this.errorMessage += "Proxy port cannot be blank when proxy is enabled!" + "\n";
					retVal = false;
				}
			}
		}
		else
		{
			// A map without the proxy key is given "false", so this check writes into the caller's
			// map and later readers find the key.
			hmConnection.put("almproxyenabled", "false");
		}
		
		return retVal;
	}
	
	/*
	 * Parse test folder path into array
	 */
	public String[] getFolderArray(String inputFolderPath)
	{
		String[] testFolderArr = null;
		// The default empty delimiter is replaced by "/" here and stays set on this instance for
		// later calls.
		if (delimiter.trim() == "")
			delimiter = "/";
		// "Subject/Tests/Smoke" splits into {"Subject", "Tests", "Smoke"}, an empty path gives
		// {"Subject"}, and a non-empty path without the delimiter, such as "Smoke", leaves the
		// result null; split reads the delimiter as a regular expression.
		if (inputFolderPath.length() > 0)
		{
			if (inputFolderPath.contains(delimiter))
				testFolderArr = inputFolderPath.split(delimiter);
		}
		else
			testFolderArr = new String[]{"Subject"};
		return testFolderArr;
	}
	
	/*
	 * Format test id
	 */
	public String formatTestId(String strTestId)
	{
		// Parsing turns any non-numeric input into "0": "42" gives "42", "007" gives "7", while ""
		// and " 7" give "0", the last because parseInt does not trim.
		int intTestId = 0;
		if (strTestId.length() > 0)
		{
			try
			{
				intTestId = Integer.parseInt(strTestId);
			}
			catch (Exception e)
			{
				intTestId = 0;
			}
		}
		
		return Integer.toString(intTestId);
	}
	
	/*
	 * Replace special characters with their percent-encoded form
	 */
	public String formatSpaces(String strTestName)
	{
		// The percent sign must be encoded first; if it came later, the % of every earlier escape
		// would be encoded again, so a space would end up as "%2520" instead of "%20". Example: "a
		// b#1" becomes "a%20b%231".
		strTestName = strTestName.replace("%","%25");
		strTestName = strTestName.replace("<","%3C");
		strTestName = strTestName.replace(">","%3E");
		strTestName = strTestName.replace("#","%23");
		strTestName = strTestName.replace("{","%7B");
		strTestName = strTestName.replace("}","%7D");
		strTestName = strTestName.replace("|","%7C");
		strTestName = strTestName.replace("\\","%5C");
		strTestName = strTestName.replace("^","%5E");
		strTestName = strTestName.replace("~","%7E");
		strTestName = strTestName.replace("[","%5B");
		strTestName = strTestName.replace("]","%5D");
		strTestName = strTestName.replace("`","%60");
		strTestName = strTestName.replace(";","%3B");
		strTestName = strTestName.replace("/","%2F");
		strTestName = strTestName.replace("?","%3F");
		strTestName = strTestName.replace(":","%3A");
		strTestName = strTestName.replace("@","%40");
		strTestName = strTestName.replace("=","%3D");
		strTestName = strTestName.replace("&","%26");
		strTestName = strTestName.replace("$","%24");
		strTestName = strTestName.replace(" ","%20");
		
		return strTestName;
	}
	
	/*
	 * Return the value of searchKey from the first entry of the hash
	 */
	public String getDataFromSingleHash(HashMap<String, HashMap<String, String>> singleHash, String searchKey)
	{
		String retVal = "";
		// HashMap iteration order is unspecified, so the first entry is whichever the map yields
		// first; the result is only well defined for a map with one entry, as when runTest reads
		// the id from postRun's result. An empty map returns "".
		for(String keyVal : singleHash.keySet())
		{
			HashMap<String, String> fieldData = singleHash.get(keyVal);
			retVal = fieldData.get(searchKey).toString();
			break;
		}
		return retVal;
	}
	
	public HashMap createFieldHash(ArrayList inputFields, HashMap<String, String> hmFieldMapping, HashMap<String, Object> hmTestParameters)
	{
		HashMap<String, String> fieldData = new HashMap<String, String>();
		// A user field is kept only if hmFieldMapping has an ALM name for it; the entry then maps
		// that name to the parameter's value as a string, so field "Priority" mapped to
		// "priority-field" with parameter value 2 yields {"priority-field": "2"}.
		for(Object userField : inputFields)
		{
			if(hmFieldMapping.get(userField)!=null)
			{
				fieldData.put(hmFieldMapping.get(userField.toString()), hmTestParameters.get(userField.toString()).toString());
			}
		}
		return fieldData;
	}
	
	/*
	 * Post attachments given either as a String[] of paths or as a single path
	 */
	public boolean postAttachments(String entity, int entityId, Object attachCollection, HashMap almCredentials)
	{
		String[] attachArray = null;
		String attachPath = "";
		boolean retVal = true;
		
		try
		{
			// A String[] is taken as a list of paths; any other object makes the cast throw, and
			// its toString becomes a single path. A null collection casts without error and leaves
			// both empty, so nothing is posted and true is returned.
			attachArray = (String[])attachCollection;
		}
		catch(Exception e)
		{
			attachPath = attachCollection.toString();
		}
		
		if(attachArray != null)
		{
			if(attachArray.length>0)
			{
				// Every path is attempted even after a failure; retVal becomes false if any fails,
				// and errorMessage keeps only the last failure's text. An empty array posts
				// nothing and returns true.
				for(String multiAttach : attachArray)
				{
					if(!postSingleAttachment(entity, entityId, multiAttach, almCredentials))
					{
						retVal = false;
						errorMessage = "Failed adding attachment to "+entity+"!"; 
						Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),errorMessage,"ERROR");
					}
				}
			}
		}
		else
		{
			// A blank single path is skipped and counts as success.
			if (attachPath.trim().length() > 0)
			{
				//post attachment
				if(!postSingleAttachment(entity, entityId, attachPath, almCredentials))
				{
					retVal = false;
					errorMessage = "Failed adding attachment to run!"; 
					Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),errorMessage,"ERROR");
				}
			}
		}
		return retVal;
	}
	
	private boolean postSingleAttachment(String entityName, int entityId, String attachmentPath, HashMap almCredentials)
	{
		try
		{
			boolean retVal = false;
			// A new connector is built for each attachment, and any exception is logged and
			// returned as false so postAttachments can go on with the next path.
			ALMRestOperations almRestOps = new ALMRestOperations(almCredentials);
			retVal = almRestOps.postAttachment(entityName, entityId, attachmentPath);
			almRestOps = null;
			return retVal;
		}
		catch(Exception e)
		{
			Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),e.getMessage(),"ERROR");
			return false;
		}
	}
}
