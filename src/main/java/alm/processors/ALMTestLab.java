package alm.processors;

import alm.connector.ALMRestOperations;
import alm.connector.CommonALMOps;

import infrastructure.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ALMTestLab{

    /**
     * These fields carry state between the steps of one call. Each call starts by clearing
     * errMessage and tsTestId, so a reused instance keeps only existingTestSetId and
     * parentFolderId from an earlier call.
     */
    int parentFolderId = 0;
    int existingTestSetId = 0;
    String errMessage = "";
    CommonALMOps cmAlmOps;
    int tsTestId = 0;
    String owner = "";
    HashMap<String, String> almCredentials;

    /**
     * This method initiate process for create test set in test lab and if needed run the test.<br>
     * <b>Named parameters used:</b><br>
     * <table width = 100% border = 1>
     *      <tr>
     *          <td width = 15%><b>Parameter Name</b></td>
     *          <td ><b>Parameter Description</b></td>
     *      </tr>
     *      <tr>
     *          <td>almusername</td>
     *          <td>User name to connet with ALM</td>
     *      </tr>
     *      <tr>
     *          <td>almpassword</td>
     *          <td>Password to connect with ALM</td>
     *      </tr>
     *      <tr>
     *          <td>almserverurl</td>
     *          <td>ALM server url</td>
     *      </tr>
     *      <tr>
     *          <td>almdomain</td>
     *          <td>ALM domain name</td>
     *      </tr>
     *      <tr>
     *          <td>almproject</td>
     *          <td>ALM project name</td>
     *      </tr>
     *      <tr>
     *          <td>testId</td>
     *          <td>Test id</td>
     *      </tr>
     *      <tr>
     *          <td>Test Set ID</td>
     *          <td>Test set id</td>
     *      </tr>
     *      <tr>
     *          <td>testlabfolder</td>
     *          <td>It should be use in following manner "subject/sub1"</td>
     *      </tr>
     *      <tr>
     *          <td>folderdelimiter</td>
     *          <td>Folder separator</td>
     *      </tr>
     *      <tr>
     *          <td>multirun</td>
     *          <td>List of object arrays which contain {<i>prefix,status,attachment,actuals</i>} will pass to the test</td>
     *      </tr>
     *      <tr>
     *          <td>runprefix</td>
     *          <td>Name of the run</td>
     *      </tr>
     *      <tr>
     *          <td>runstatus</td>
     *          <td>Test run status</td>
     *      </tr>
     *      <tr>
     *          <td>runattachment</td>
     *          <td>A String which contain abolute path to the file. <br>for selecting file from png extension - $[png]<br>for selecting file from jpeg extension - $[jpeg] </td>
     *      </tr>
     *      <tr>
     *          <td>runactuals</td>
     *          <td>A String array of actual result use for step result</td>
     *      </tr>
     *      <tr>
     *          <td>runoverridesteps</td>
     *          <td> If we pass this value as true actual paramerters will pass to the all steps.<br>if we pass it as false actual paramerters will pass to the passed steps only.</td>
     *      </tr>
     *  </table>
     *  <br><b>Systax:</b> TestLab.createTestInTestLab10{almdomain=DOMAIN,almserverurl=SERVER_URL,almproject=PROJECT,almpassword=PASSWORD,almusername=USERNAME,Test Set ID=10527,testlabfolder=subject/sub1,folderdelimiter=/,testId=1286,testinstanceattach=${CURDIR}\MicrosoftRDP.rdp,runprefix=subTest,runstatus=Passed,runoverridesteps=false,runactuals=[Actual result ${CURROWID},Actual result ${CURROWID}], multirun=[[testPrefix,Failed,"",[]],[testPrefix,\"\",,[act1,act2]],[testPrefix,Passed,,"[new1, new2]"],["",Failed,,]]}
     *
     * @param hmALMCredentials - Connection map for ALM
     * @param hmTestParameters - Parameters required for creating testsets in testlab
     * @param isRun - If this flag is true, tests will be run after creating testsets
     * @return Test Set Id
     */
    public String createTestInTestLab(HashMap<String, String> hmALMCredentials, HashMap<String, Object> hmTestParameters, boolean isRun) {
        int newTestSetId = 0;
        cmAlmOps = new CommonALMOps();
        errMessage = "";
        tsTestId = 0;

        if(cmAlmOps.checkConnectionMap(hmALMCredentials)){
            owner = hmALMCredentials.get("almusername").toString();
            almCredentials = hmALMCredentials;

            if(checkMandParams(hmTestParameters, isRun)){

                // The trimmed delimiter is stored on cmAlmOps ahead of the folder lookup;
                // checkMandParams has already replaced a blank one with "/".
                cmAlmOps.delimiter = hmTestParameters.get("folderdelimiter").toString().trim();
                boolean testSetExists = checkIFTestSetExists(hmTestParameters.get("testlabfolder").toString(), hmTestParameters.get("Test Set ID").toString(), hmTestParameters.get("testId").toString(), hmTestParameters.get("Name").toString());

                // checkIFTestSetExists returns true when the set already exists, so false here
                // means a new set is saved. Either branch is taken only while errMessage is still
                // empty, so a lookup error leaves newTestSetId at 0.
                if(!testSetExists && errMessage == ""){
                    // The new set's id is also the Cycle ID of the runs that initiateRun records.
                    newTestSetId = existingTestSetId = this.saveTestSet(hmTestParameters);

                }else if(testSetExists && errMessage == ""){
                    newTestSetId = existingTestSetId;
                }

                // The run is attempted even when no set id was obtained; initiateRun does nothing
                // unless tsTestId was set by a lookup or by addTestToTestSet.
                if(isRun){
                    if(!this.initiateRun(hmTestParameters)){
                        // A failed run discards the id so the error text is returned, even though
                        // the set and instance exist.
                        newTestSetId = 0;
                    }

                }
            }
        }else{
            errMessage = cmAlmOps.errorMessage;
        }

        // On failure the error text is returned in place of an id, so callers tell the two apart
        // only by content.
        if (newTestSetId == 0)
        {
            // Index 1 of the stack trace is the current method, used as the log source name.
            Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), errMessage, "ERROR");
            return errMessage;
        }
        else
        {
            Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), "Test Set Id =" + Integer.toString(newTestSetId), "INFO");
            return Integer.toString(newTestSetId);
        }


    }

    /**
     * Returns true when the set exists, by id or by name, and holds the test, adding the test if
     * needed. It records existingTestSetId, parentFolderId and tsTestId on the way and sets
     * errMessage on failure.
     */
    private boolean checkIFTestSetExists(String testLabFolder, String testSetID, String testID, String testSetName){
        boolean exists = false;
        errMessage = "";

        try {
            String[] testLabFolderArr = cmAlmOps.getFolderArray(testLabFolder);
            testSetID = cmAlmOps.formatTestId(testSetID);
            testID = cmAlmOps.formatTestId(testID);
            // A formatted id of "0" skips the lookup by id and leaves the name lookup to decide.
            if(!testSetID.equals("0")){
                ALMRestOperations almOps = new ALMRestOperations(almCredentials);
                String fetchId = cmAlmOps.getDataFromSingleHash(almOps.getTestSet(Integer.parseInt(testSetID)), "id");
                Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), "Existing Test Set Id - " + fetchId, "INFO");
                almOps = null;
                // The set counts as existing only when the returned id matches the requested one.
                if(testSetID.equals(fetchId)){
                    exists = true;
                    existingTestSetId = Integer.parseInt(testSetID);
                }
            }

            // The folder walk runs even when the set was found by id, so parentFolderId is
            // refreshed from the path whenever it has segments.
            if(testLabFolderArr.length > 0){
                boolean folderExits = false;
                int parentId = -1;
                // Each segment is looked up under the id of the last one found, starting at -1 for
                // the top level. For segments subject and sub1, subject is searched under -1 and
                // sub1 under subject's id. A missing segment is logged and ends the walk, so
                // folderExits is true only when every named segment was found, and parentFolderId
                // ends at the deepest folder found. An empty segment, as before a leading
                // delimiter, is passed over.
                for (String folderName : testLabFolderArr){
                    ALMRestOperations almOps = new ALMRestOperations(almCredentials);
                    try {
                        parentId = Integer.parseInt(cmAlmOps.getDataFromSingleHash(almOps.getTestSetFolder(cmAlmOps.formatSpaces(folderName),parentId), "id"));
                        Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), "Folder " + folderName + "(" + parentId + ")", "INFO");
                        folderExits = true;
                    } catch (Exception e) {
                        folderExits = false;
                        Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), "Folder name " + folderName + " does not exist", "ERROR");
                        if(!folderName.equals(""))
                            break;
                    }
                    almOps = null;
                }
                parentFolderId = parentId;

                // A set not found by id is looked up by name inside the resolved folder, but only
                // if the last segment was found.
                if(!exists){
                    if(folderExits){ // Check if test set name exists
                        testSetName = cmAlmOps.formatSpaces(testSetName);
                        ALMRestOperations almOps = new ALMRestOperations(almCredentials);
                        String fetchId = cmAlmOps.getDataFromSingleHash(almOps.getTestSet(testSetName,parentFolderId), "id");
                        Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), "Existing Test Set Id - " + fetchId, "INFO");
                        almOps = null;
                        if(fetchId != ""){
                            exists = true;
                            existingTestSetId = Integer.parseInt(fetchId);
                        }
                    }else{
                        errMessage = "Folder path " + testLabFolder + " does not exist";
                        Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), "Folder path " + testLabFolder + " does not exist", "ERROR");
                    }
                }


                if(exists){ // Check if test is added to Test set
                    boolean tsTestExists =false;
                    ALMRestOperations almOps = new ALMRestOperations(almCredentials);
                    String fetchId = cmAlmOps.getDataFromSingleHash(almOps.getTestInstance(existingTestSetId, Integer.parseInt(testID)), "id");
                    Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), "Existing Test Instance Id - " + fetchId, "INFO");
                    almOps = null;
                    if(fetchId != ""){
                        tsTestExists = true;
                        tsTestId = Integer.parseInt(fetchId);
                    }

                    // A missing instance is added. If that fails, exists is cleared and errMessage
                    // set, so the caller neither reuses nor saves a set.
                    if(!tsTestExists){
                        if(!addTestToTestSet(Integer.parseInt(testID),existingTestSetId)){
                            exists = false;
                            errMessage = "Error while adding test to test set!";
                            Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), errMessage, "ERROR");
                        }
                    }
                }
            }

        } catch (Exception e) {
            exists = false;
            errMessage = e.getMessage();
            Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), errMessage, "ERROR");
        }
        return exists;
    }

    /**
     * Check if mandatory parameters exists or not
     * @param testParameterMap
     * @param shouldTestsBeRun
     * @return true/false
     */
    private boolean checkMandParams(HashMap<String, Object> testParameterMap, boolean shouldTestsBeRun){

        // Missing keys are filled with defaults so later get().toString() calls never meet null.
        // Messages append to errMessage one per line, and all checks run before returning.
        boolean retVal = true;

        if(!testParameterMap.containsKey("testlabfolder"))
            testParameterMap.put("testlabfolder", "");

        if(!testParameterMap.containsKey("folderdelimiter")){
            testParameterMap.put("folderdelimiter", "/");
        }
        else if(testParameterMap.get("folderdelimiter").toString().trim().equals("")){
            testParameterMap.put("folderdelimiter", "/");
        }

        if(!testParameterMap.containsKey("Name"))
            testParameterMap.put("Name", "");

        if(!testParameterMap.containsKey("Test Set ID"))
            testParameterMap.put("Test Set ID", "");

        if(!testParameterMap.containsKey("testId"))
            testParameterMap.put("testId", "");

        if(testParameterMap.get("testlabfolder").toString().trim().equals(""))
        {
            errMessage += "Test lab folder is empty!" + "\n";
            retVal = false;
        }

        if(testParameterMap.get("Name").toString().trim().equals(""))
        {
            errMessage += "Test Set Name Should be passed!" + "\n";
            retVal = false;
        }

        if(testParameterMap.get("testId").toString().trim().equals(""))
        {
            errMessage += "At least one test is needed for the test set creation or execution!" + "\n";
            retVal = false;
        }

        if(shouldTestsBeRun){

            if(!testParameterMap.containsKey("testinstanceattach"))
                testParameterMap.put("testinstanceattach", "");

            if(!testParameterMap.containsKey("runprefix"))
                testParameterMap.put("runprefix", "");

            if(!testParameterMap.containsKey("runstatus"))
                testParameterMap.put("runstatus", "");

            if(!testParameterMap.containsKey("runattachment"))
                testParameterMap.put("runattachment", "");

            // An empty String[] is stored so the cast to Object[] in initiateRun succeeds.
            if(!testParameterMap.containsKey("runactuals"))
                testParameterMap.put("runactuals", new String[0]);

            if(!testParameterMap.containsKey("runoverridesteps"))
                testParameterMap.put("runoverridesteps", false);
        }

        return retVal;
    }

    /**
     * function to Save test set to the test lab
     * @param testParameterMap - parameter passed by user
     * @return newTestSetId - new ID which is created in test lab
     */
    private int saveTestSet(HashMap<String, Object> testParameterMap){

        int newTestSetId = 0;

        try {
            // keySet is a live view of the map, so the later contains("testId") sees the keys
            // added by checkMandParams.
            Set almKeySets = testParameterMap.keySet();

            ArrayList<String> userLabelArr = new ArrayList<String>();

            Iterator itrLabel = almKeySets.iterator();
            while(itrLabel.hasNext()){
                // Every key except the folder, set id and test id is handed to createFieldHash as
                // a field label, including Name, the delimiter and the run parameters.
                String userLabel = itrLabel.next().toString();
                if(!userLabel.equals("testlabfolder") && !userLabel.equals("Test Set ID") && !userLabel.equals("testId"))
                    userLabelArr.add(userLabel);
            }

            userLabelArr.add("Test Set Folder");
            userLabelArr.add("Type");

            // These puts write into the caller's map, so the two entries remain after the call.
            testParameterMap.put("Test Set Folder", parentFolderId);
            testParameterMap.put("Type", "hp.qc.test-set.default");

            HashMap<String, String> hmUserSystemFields = cmAlmOps.getSystemFieldREST("test-set", almCredentials);


            if(cmAlmOps.errorMessage == ""){
                ALMRestOperations almRestOps = new ALMRestOperations(almCredentials);
                String testSetId = cmAlmOps.getDataFromSingleHash(almRestOps.postTestSet(cmAlmOps.createFieldHash(userLabelArr, hmUserSystemFields, testParameterMap)),"id");
                almRestOps = null;
                if (testSetId != ""){
                    newTestSetId = Integer.parseInt(testSetId);
                    Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), "New Test Set created ID= " + testSetId, "INFO");
                }

                // A failed add is logged, but the new set id is still returned.
                if(almKeySets.contains("testId") && testParameterMap.get("testId") != null){
                    if(!addTestToTestSet(Integer.parseInt(testParameterMap.get("testId").toString()),newTestSetId)){
                        errMessage = "Error occured while added test to test set!";
                        Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), errMessage, "ERROR");
                    }
                }

            }else{
                errMessage = cmAlmOps.errorMessage;
                Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), errMessage, "ERROR");
            }

        } catch (Exception e) {
            // Also reached when testId fails to parse after the set was posted, so a created set
            // can still yield 0.
            newTestSetId = 0;
            errMessage = e.getMessage();
            Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), errMessage, "ERROR");
        }

        return newTestSetId;
    }

    /**
     * Adds testId to testSetId as a test instance. Returns true only when an instance id comes
     * back.
     */
    private boolean addTestToTestSet(int testId, int testSetId){

        boolean retVal = false;

        try {

            HashMap<String, String> hmUserSystemFields = cmAlmOps.getSystemFieldREST("test-instance", almCredentials);


            HashMap<String, String> hmFieldData = new HashMap<String, String>();
            hmFieldData.put(hmUserSystemFields.get("Test"), Integer.toString(testId));
            hmFieldData.put(hmUserSystemFields.get("TestSet"), Integer.toString(testSetId));
            // Keys are the system field names returned for the labels Test, TestSet and Type; the
            // instance is created as MANUAL.
            hmFieldData.put(hmUserSystemFields.get("Type"), "hp.qc.test-instance.MANUAL");

            ALMRestOperations almRestOps = new ALMRestOperations(almCredentials);

            String testInstanceId = cmAlmOps.getDataFromSingleHash(almRestOps.postTestInstance(hmFieldData), "id");

            almRestOps = null;

            if (testInstanceId != ""){
                // initiateRun needs tsTestId to attach files and record runs.
                tsTestId = Integer.parseInt(testInstanceId);
                retVal = true;
                Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), "New Test Instance created ID= " + testInstanceId, "INFO");
            }

        } catch (Exception e) {
            retVal = false;
            errMessage = e.getMessage();
            Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), errMessage, "ERROR");

        }

        return retVal;
    }

    /**
     * Runs the instance once per multirun entry, or once with the top-level run parameters.
     * Returns false if any run fails.
     */
    private boolean initiateRun(HashMap<String, Object> testParameterMap){
        boolean retVal = true;
        // Without a test instance id nothing is run and true is returned.
        if(tsTestId > 0){

            // A failed attachment is only logged and does not stop the run.
            if(!testParameterMap.get("testinstanceattach").toString().equals("")){
                if(!cmAlmOps.postAttachments("test-instance", tsTestId, testParameterMap.get("testinstanceattach"), almCredentials)){
                    Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), "Not all attachments were added sucessfully for test instance!", "ERROR");
                }
            }

            ALMRun rnTest = new ALMRun();
            rnTest.hmALMCredentials = almCredentials;

            boolean singleTest = true;
            // A multirun key holding null falls back to the single run.
            if(testParameterMap.containsKey("multirun"))
            {
                if(testParameterMap.get("multirun") != null)
                {
                    singleTest = false;
                }
            }

            if(!singleTest){
                ArrayList multiRun = (ArrayList) testParameterMap.get("multirun");
                for(Object runObject: multiRun){
                    // Each entry must have at least three elements; the fourth, actuals, is
                    // optional.
                    Object[] runDetails = (Object[])runObject;
                    String runprefix = runDetails[0].toString();
                    String runStatus = runDetails[1].toString();
                    Object runAttach = runDetails[2];
                    Object[] actuals = null;

                    if(runDetails.length > 3)
                        actuals = (Object[])runDetails[3];

                    // Empty run values fall back to the single-run parameters
                    if (runprefix.equals(""))
                        runprefix = testParameterMap.get("runprefix").toString();

                    if (runStatus.equals(""))
                        runStatus = testParameterMap.get("runstatus").toString();

                    // Only an empty String falls back; a null attachment is passed as is.
                    if("".equals(runAttach))
                        runAttach = testParameterMap.get("runattachment");

                    if(actuals == null)
                        actuals = (Object[]) testParameterMap.get("runactuals");

                    // A failed run does not stop the remaining ones, and errMessage keeps the last
                    // failure.
                    if(!rnTest.runTest(tsTestId, Integer.parseInt(testParameterMap.get("testId").toString()), existingTestSetId, runprefix, runStatus, runAttach, actuals, Boolean.parseBoolean(testParameterMap.get("runoverridesteps").toString()),owner)){
                        retVal = false;
                        errMessage = rnTest.errMessage;
                        Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), errMessage, "ERROR");
                    }
                }

            }else{
                if(!rnTest.runTest(tsTestId, Integer.parseInt(testParameterMap.get("testId").toString()), existingTestSetId, testParameterMap.get("runprefix").toString(), testParameterMap.get("runstatus").toString(), testParameterMap.get("runattachment"), (Object[]) testParameterMap.get("runactuals"), Boolean.parseBoolean(testParameterMap.get("runoverridesteps").toString()),owner)){
                    retVal = false;
                    errMessage = rnTest.errMessage;
                    Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), errMessage, "ERROR");
                }
            }
        }
        return retVal;
    }
}
