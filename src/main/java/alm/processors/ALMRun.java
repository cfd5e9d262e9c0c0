/*
 * Records a manual ALM test run and its steps. runTest looks up the run's field names through
 * CommonALMOps, posts the run under a timestamped name, reads the new run id, then posts
 * attachments and fills the run steps through runSteps. runSteps either updates the steps ALM
 * returns for the run or creates new ones with postActualResults, taking actual results and
 * statuses from runActuals by position; runStepsfromDS builds steps from the test's design steps
 * in the same way. Every REST call builds its own ALMRestOperations from the public
 * hmALMCredentials field, which the caller sets before runTest.
 */
package alm.processors;

import alm.connector.ALMRestOperations;
import alm.connector.CommonALMOps;

import infrastructure.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Creates ALM runs with their attachments and run steps from the given parameters
 * and posts them through the ALM REST connector.
 */

public class ALMRun 
{
	/*
	 * Initialize and define variables
	 */
	public String errMessage;
	/**
	 * Connection details passed to every ALMRestOperations created here; the step methods return
	 * false without posting while it is null.
	 */
	public HashMap<String, String> hmALMCredentials;
	
	/*
	 * Init
	 */
	public ALMRun()
	{
		// Initializing attributes
		errMessage = "";		
	}
	
	/*
	 * Run the ALM test. Supports uploading multiple attachments
	 */
	public boolean runTest(int tsTestId, int testId, int testSetId, String runPreFix, String status, Object attachmentPath, Object[] runActuals, Boolean overrideSteps, String owner)
	{
		int newRunId = 0;
		try
		{
			CommonALMOps cmAlmOps = new CommonALMOps();
			ALMRestOperations almRestOps = null;
			HashMap<String, String> fieldData;
			// Run field labels such as "Cycle ID" and "Status" are turned into the names ALM
			// expects through this mapping; if the lookup failed it is null, and the first put
			// below throws into the catch.
			HashMap<String, String> hmSysFieldMapping = cmAlmOps.getSystemFieldREST("run", hmALMCredentials);//Get custom fields if applicable
			fieldData =new HashMap<String,String>();
				
			String runName = runPreFix;
			if (runName.trim().length() == 0)
				runName = "Automated Run";
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			Date date = new Date();
			// The name is the prefix, or "Automated Run" when the prefix is blank, plus "_" and a
			// yyyyMMdd HH:mm:ss timestamp, so prefix "Nightly" gives "Nightly_" followed by the
			// current date and time.
			runName = runName + "_" + dateFormat.format(date).toString();
			
			if (status.trim().length() == 0)
				status = "Passed";
			
			fieldData.put(hmSysFieldMapping.get("Cycle ID"), Integer.toString(testSetId));
			fieldData.put(hmSysFieldMapping.get("Test"), Integer.toString(testId));
			// The test-set instance id fills both the "Test Instance ID" and "Test Instance"
			// fields, and every run is typed as manual.
			fieldData.put(hmSysFieldMapping.get("Test Instance ID"), Integer.toString(tsTestId));
			fieldData.put(hmSysFieldMapping.get("Test Instance"), Integer.toString(tsTestId));
			fieldData.put(hmSysFieldMapping.get("Run Name"), runName);
			fieldData.put(hmSysFieldMapping.get("Status"), status);
			fieldData.put(hmSysFieldMapping.get("Type"), "hp.qc.run.MANUAL");
			fieldData.put(hmSysFieldMapping.get("Tester"), owner);
		
			almRestOps = new ALMRestOperations(hmALMCredentials);
			// postRun returns a map of field maps; the id field of its first entry is the new
			// run's id.
			String runId = cmAlmOps.getDataFromSingleHash(almRestOps.postRun(fieldData), "id");
			almRestOps = null;
			
			if(runId != "")
			{
				// Only a parsed run id decides the result: attachment and step failures are
				// logged, but runTest still returns true once the run exists.
				newRunId = Integer.parseInt(runId);
				if(!cmAlmOps.postAttachments("run", newRunId, attachmentPath, hmALMCredentials))
				{
					Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),"Not all attachments were added sucessfully for run!","ERROR");
				}
				if(!runSteps(status, newRunId, testId, runActuals, overrideSteps))
				{
					errMessage = "Failed updating run steps!";
					Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),errMessage,"ERROR");
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, even after the run was created, resets newRunId so the method returns
			// false, with the message kept in errMessage.
			newRunId = 0;
			errMessage = e.getMessage();
			Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),errMessage,"ERROR");
		}	
		
		if(newRunId == 0)
			return false;
		else
			return true;
	}
	
	private boolean runStepsfromDS(String status, int runId, int testId, Object[] runActuals)
	{
		Tracker.putmessage(this.getClass().getName(), "runStepsfromDS","Create run steps from design steps","INFO");
		boolean retVal = false;
		if (hmALMCredentials != null)
		{
			try
			{
				//get design steps list
				HashMap<String, String> fieldData;
				ALMRestOperations almOps = new ALMRestOperations(hmALMCredentials);
				HashMap<String, HashMap<String, String>> hmDesignSteps = almOps.getDesignSteps(testId);
				almOps = null;
				
				if (hmDesignSteps != null && hmDesignSteps.size() > 0)
				{
					for (String designSteps : hmDesignSteps.keySet())
					{
						HashMap<String, String> hmFieldDetails = hmDesignSteps.get(designSteps);
						fieldData = new HashMap<String, String>();
						
						fieldData.put("test-id", Integer.toString(testId));
						fieldData.put("expected", hmFieldDetails.get("expected"));
						fieldData.put("description", hmFieldDetails.get("description"));
						fieldData.put("name", hmFieldDetails.get("name"));
						fieldData.put("step-order", hmFieldDetails.get("step-order"));
						
						// runActuals is indexed by step-order minus one, so step 3 reads
						// runActuals[2]. A String[] element gives the actual result in slot 0 and
						// an optional status in slot 1, any other element is used whole through
						// toString, and a step beyond the array keeps an empty actual and the run
						// status.
						int stepSeq = Integer.parseInt(hmFieldDetails.get("step-order"));
						String[] actualResArr = null;
						String statVal = status;
						String actResults = "";
						
						try
						{
							actualResArr = (String[])runActuals[(stepSeq - 1)];
							if(actualResArr.length>0)
								actResults = actualResArr[0].toString();
							if(actualResArr.length>1)
								statVal = actualResArr[1].toString();
						}
						catch(ArrayIndexOutOfBoundsException exVal){}
						catch(Exception e)
						{
							actResults = runActuals[(stepSeq - 1)].toString();
						}
						
						fieldData.put("actual", actResults);
						fieldData.put("status", statVal);
						
						ALMRestOperations almRestOps = new ALMRestOperations(hmALMCredentials);
						// retVal holds only the last step's result, so an earlier failed post is
						// not reflected; a test with no design steps counts as success.
						retVal = almRestOps.postRunStep(runId, fieldData);
						almRestOps = null;
					}
				}
				else
				{
					retVal = true;
				}
			}
			catch(Exception e)
			{
				Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),e.getMessage(),"ERROR");
			}
		}
		return retVal;
	}

	private boolean runSteps(String status, int runId, int testId, Object[] runActuals, Boolean overrideSteps)
	{
		Tracker.putmessage(this.getClass().getName(), "runSteps","Create run steps from auto run steps","INFO");
		boolean retVal = false;
		// With overrideSteps set, runActuals alone defines the steps and postActualResults creates
		// them; otherwise the steps ALM already lists for the run are updated in place.
		if(overrideSteps)
		{
			retVal = postActualResults(status,runId,testId,runActuals, overrideSteps);
		}
		else
		{
			if (hmALMCredentials != null)
			{
				try
				{
					ALMRestOperations almOps = new ALMRestOperations(hmALMCredentials);
					//iterate run stes and update it
					HashMap<String, HashMap<String, String>> hmRunSteps = almOps.getRunSteps(runId);
					almOps = null;
					
					if (hmRunSteps != null && hmRunSteps.size() > 0)
					{
						for (String runSteps : hmRunSteps.keySet())
						{
							HashMap<String, String> hmFieldDetails = hmRunSteps.get(runSteps);
							
							// Steps are matched to runActuals by step-order in the same way as in
							// runStepsfromDS, and only steps with a positive id are updated.
							int runStepId = Integer.parseInt(hmFieldDetails.get("id"));
							if(runStepId>0)
							{
								HashMap<String, String> fieldData = new HashMap<String, String>();
								//Take the actual result and status for this step order from runActuals
								int stepSeq = Integer.parseInt(hmFieldDetails.get("step-order"));
								String[] actualResArr = null;
								String statVal = status;
								String actResults = "";
								
								try
								{
									actualResArr = (String[])runActuals[(stepSeq - 1)];
									if(actualResArr.length>0)
										actResults = actualResArr[0].toString();
									if(actualResArr.length>1)
										statVal = actualResArr[1].toString();
								}
								catch(ArrayIndexOutOfBoundsException exVal){}
								catch(Exception e)
								{
									actResults = runActuals[(stepSeq - 1)].toString();
								}
								
								fieldData.put("actual", actResults);
								fieldData.put("status", statVal);
								
								ALMRestOperations almRestOps = new ALMRestOperations(hmALMCredentials);
								// As with posting, retVal reflects only the last update.
								retVal = almRestOps.updateRunStep(runStepId, fieldData);
								almRestOps = null;
							}
						}
					}
					else
					{
						// A run with no steps gets new ones built from runActuals, with
						// overrideSteps false so each String[] element is read as {actual,
						// status}.
						retVal = postActualResults(status,runId,testId,runActuals, overrideSteps);
					}
				}
				catch(Exception e)
				{
					Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),e.getMessage(),"ERROR");
				}
			}
		}
		
		return retVal;
	}
	
	private boolean postActualResults(String status, int runId, int testId, Object[] runActuals, Boolean overrideSteps)
	{
		Tracker.putmessage(this.getClass().getName(), "postActualResults","Create run steps without design steps","INFO");
		boolean retVal = false;
		if (hmALMCredentials != null)
		{
			try
			{
				// Steps are numbered from 1 in runActuals order and named "Step 1", "Step 2" and
				// so on; an empty runActuals posts nothing and returns false.
				int sCounter = 1;
				for(Object actualResults : runActuals)
				{
					String expected = "[Not Defined]";
					String description = "[Not Defined]";
					String stepStatus = status;
					String actualResult = "";
					
					if(overrideSteps)
					{
						String[] stepValuesArray = null;
						//Check for Description, Expected, Actual Result and Status
						try
						{
							stepValuesArray = (String[])actualResults;
						}
						catch(Exception ex)
						{
							Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),"Actual results array not defined.Defaulting actual and expected values","INFO");
						}
						
						if(stepValuesArray!=null)
						{
							// In override mode only a four-element String[] is read, as
							// description, expected, actual and status, e.g. {"Open app", "App
							// opens", "App opened", "Passed"}; a String[] of any other length
							// keeps the "[Not Defined]" texts, an empty actual and the run status.
							if(stepValuesArray.length==4)
							{
								description = stepValuesArray[0];
								expected = stepValuesArray[1];
								actualResult = stepValuesArray[2];
								stepStatus = stepValuesArray[3];
							}
						}
						else
						{
						// A non-array element becomes the actual result, with the placeholders
						// kept for description and expected.
						actualResult = actualResults.toString();
						}
					}
					else if(actualResults instanceof String[])
					{
						// As in runSteps, a String[] element gives {actual, status}.
						String[] actualResArr = (String[])actualResults;
						if(actualResArr.length>0)
							actualResult = actualResArr[0];
						if(actualResArr.length>1)
							stepStatus = actualResArr[1];
					}
					else
					{
						actualResult = actualResults.toString();
					}
					
					HashMap<String, String> fieldData = new HashMap<String, String>();
					fieldData.put("test-id", Integer.toString(testId));
					fieldData.put("expected", expected);
					fieldData.put("description", description);
					fieldData.put("name", "Step " + Integer.toString(sCounter));
					fieldData.put("step-order", Integer.toString(sCounter));
					fieldData.put("actual", actualResult);
					fieldData.put("status", stepStatus);
					
					ALMRestOperations almRestOps = new ALMRestOperations(hmALMCredentials);
					// retVal reflects only the last step posted.
					retVal = almRestOps.postRunStep(runId, fieldData);
					almRestOps = null;
					sCounter++;
				}
			}
			catch(Exception e)
			{
				Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(),e.getMessage(),"ERROR");
			}
		}
		
		return retVal;
	}
}
