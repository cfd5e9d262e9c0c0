package alm.connector;

import infrastructure.EntityParser;
import infrastructure.EntityXMLCreator;
import infrastructure.Response;
import infrastructure.RestConnector;
import infrastructure.Tracker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps ALM REST calls so that each public operation runs its own login, session, request and
 * logout cycle. Failures are logged through Tracker and reported as null or false rather than
 * thrown.
 */
public class ALMRestOperations {
	String almURL, almUsername, almPassword, almDomain, almProject, almProxyHost;
	int almProxyPort;
	/**
	 * Static, so every instance shares one connector. Each constructor reassigns it, and the
	 * credentialed constructor re-runs init, which changes the URL, domain, project and proxy for
	 * all existing instances too.
	 */
	private static RestConnector conn;
	AlmConnector alm;

	/**
	 * This method returns an object of this class
	 */
	public ALMRestOperations() {
		// This constructor sets no credentials, does not create the AlmConnector and does not call
		// init on the connector.
		conn = RestConnector.getInstance();
	}

	/**
	 * This method returns an object of this class
	 *
	 * @param hmALMCredentials,
	 *            ALM url, username, password, domain, project and proxy
	 *            settings
	 */
	public ALMRestOperations(HashMap<String, String> hmALMCredentials) {

		almURL = hmALMCredentials.get("almurl");
		almUsername = hmALMCredentials.get("almusername");
		almPassword = hmALMCredentials.get("almpassword");
		almDomain = hmALMCredentials.get("almdomain");
		almProject = hmALMCredentials.get("almproject");
		almProxyHost = "";
		almProxyPort = 0;
		// The "almproxyenabled" key must be present, because toString on a missing value throws.
		// parseBoolean is true only for "true" in any case, so any other text keeps the host as ""
		// and the port as 0.
		if (Boolean.parseBoolean(hmALMCredentials.get("almproxyenabled").toString()) == true) {
			almProxyHost = hmALMCredentials.get("almproxyhost").toString();
			// A non-numeric "almproxyport" throws NumberFormatException out of the constructor.
			almProxyPort = Integer.parseInt(hmALMCredentials.get("almproxyport").toString());
		}
		conn = RestConnector.getInstance();

		// init is called with an empty header map and the proxy values settled above. It runs
		// before the AlmConnector is created.
		conn.init(new HashMap<String, String>(), almURL, almDomain, almProject, almProxyHost, almProxyPort);
		alm = new AlmConnector();
	}

	/**
	 * The method fetches the details of defect with the given Id
	 * 
	 * @param defectId,
	 *            the ALM Defect Id.
	 * @return HashMap contains defect details
	 * @throws Exception
	 */
	public HashMap getDefect(int defectId) throws Exception {
		// Get Defect from ALM
		HashMap hmDefect = getEntityHashMap("defect", null, defectId);

		return hmDefect;

	}

	/**
	 * The method fetches the details of test with the given Id
	 * 
	 * @param testId,
	 *            the ALM Test case Id.
	 * @return HashMap contains test details
	 * @throws Exception
	 */
	public HashMap getTest(int testId) throws Exception {
		HashMap hmTest = getEntityHashMap("test", null, testId);
		return hmTest;

	}

	/**
	 * The method fetches the details of test set with the given Id
	 * 
	 * @param testSetId,
	 *            the unique ALM Testset Id.
	 * @return HashMap contains test set details
	 * @throws Exception
	 */

	public HashMap getTestSet(int testSetId) throws Exception {
		HashMap hmTestSet = getEntityHashMap("test-set", null, testSetId);
		return hmTestSet;

	}

	/**
	 * The method fetches the details of test, in the given name. If the
	 * parentFolderId is given, it will search only in that specific folder.
	 * Else, search through the entire project
	 * 
	 * @param testName,
	 *            name of the test case to fetch
	 * @param parentFolderId,
	 *            the ALM folder Id. -1 if we need to search through the entire
	 *            project
	 * @return HashMap contains test details
	 * @throws Exception
	 */

	public HashMap getTest(String testName, int parentFolderId) throws Exception {
		// Build query string for searching through the entire project
		String queryString = new StringBuilder().append("query={name['").append(testName).append("']}").toString();

		// update query string for fetching the Test from the folder,
		// if parentFolderId is supplied
		if (parentFolderId > -1)
			queryString = new StringBuilder()
					.append("query={name['").append(testName)
					.append("'];parent-id[").append(Integer.toString(parentFolderId))
					.append("]}").toString();

		// An id of 0 makes getEntityHashMap search with the query. For example, "Login" with
		// folder 5 gives query={name['Login'];parent-id[5]}, and -1 searches the whole project.
		HashMap hmTest = getEntityHashMap("test", queryString, 0);
		return hmTest;

	}

	/**
	 * The method fetches the details of test set, in the given name. If the
	 * parentFolderId is given, it will search only in that specific folder.
	 * Else, search through the entire project
	 * 
	 * @param testSetName,
	 *            name of the test set to fetch
	 * @param parentFolderId,
	 *            the ALM folder Id. -1 if we need to search through the entire
	 *            project
	 * @return HashMap contains test set details
	 * @throws Exception
	 */

	public HashMap getTestSet(String testSetName, int parentFolderId) throws Exception {
		// Build query string for searching through the entire project
		String queryString = new StringBuilder().append("query={name['").append(testSetName).append("']}").toString();
		// update query string for fetching the Test set from the folder,
		// if parentFolderId is supplied
		if (parentFolderId > -1)
			queryString = new StringBuilder().append("query={name['").append(testSetName)
					.append("'];parent-id[").append(Integer.toString(parentFolderId))
					.append("]}").toString();

		// Same rule as getTest: any parentFolderId of 0 or more restricts the search to that
		// folder.
		HashMap hmTestSet = getEntityHashMap("test-set", queryString, 0);
		return hmTestSet;

	}

	/**
	 * The method fetches the details of testinstance for given testid and
	 * testsetid
	 * 
	 * @param testSetId
	 * @param testId
	 * @return HashMap contains test instance details
	 * @throws Exception
	 */
	public HashMap getTestInstance(int testSetId, int testId) throws Exception {
		// Build query string for fetching the Test Instance. The query string
		// will contain test case id and test set id, if both are supplied
		String queryString = new StringBuilder().append("query={test-id[").append(testId).append("]}").toString();

		// The test set id is added only when it is above 0, unlike the folder searches, which
		// treat 0 as a valid parent. For example, (0, 12) gives query={test-id[12]} and (4, 12)
		// gives query={test-id[12];cycle-id[4]}.
		if (testSetId > 0)
			queryString = new StringBuilder().append("query={test-id[").append(testId)
					.append("];cycle-id[").append(Integer.toString(testSetId))
					.append("]}").toString();

		HashMap hmTestInstance = getEntityHashMap("test-instance", queryString, 0);

		return hmTestInstance;
	}

	/**
	 * The method fetches the details of test folder with the given name. If the
	 * parentId is given, it will search only in that specific folder. Else,
	 * search through the entire project
	 * 
	 * @param folderName,
	 *            name of the test folder to search
	 * @param parentId,
	 *            the parent folder id. -1 if it needs to be searched through
	 *            the entire project
	 * @return HashMap contains test folder details
	 * @throws Exception
	 */

	public HashMap getTestFolder(String folderName, int parentId) throws Exception {
		// The name is inserted between quotes as given, for example "Smoke" gives
		// query={name['Smoke']}.
		String queryString = new StringBuilder().append("query={name['").append(folderName).append("']}").toString();

		// restrict the query to the parent folder, if parentId is supplied
		if (parentId > -1)
			queryString = new StringBuilder().append("query={name['").append(folderName)
					.append("'];parent-id[").append(Integer.toString(parentId))
					.append("]}").toString();

		HashMap hmTestFolder = getEntityHashMap("test-folder", queryString, 0);

		return hmTestFolder;

	}

	/**
	 * The method fetches the details of test set folder with the given name. If
	 * the parentId is given, it will search only in that specific folder. Else,
	 * search through the entire project
	 * 
	 * @param folderName,
	 *            name of the test set folder to search
	 * @param parentId,
	 *            the parent folder id. -1 if it needs to be searched through
	 *            the entire project
	 * @return HashMap contains test set folder details
	 * @throws Exception
	 */

	public HashMap getTestSetFolder(String folderName, int parentId) throws Exception {
		// Any parentId of 0 or more restricts the search, while -1 or lower searches the whole
		// project.
		String queryString = new StringBuilder().append("query={name['").append(folderName).append("']}").toString();

		// restrict the query to the parent folder, if parentId is supplied
		if (parentId > -1)
			queryString = new StringBuilder().append("query={name['").append(folderName)
					.append("'];parent-id[").append(Integer.toString(parentId))
					.append("]}").toString();

		HashMap hmTestSetFolder = getEntityHashMap("test-set-folder", queryString, 0);

		return hmTestSetFolder;

	}

	/**
	 * This method fetches the customizable fields details belonging to an
	 * entity. The field names obtained from this method can be passed to Create
	 * Entity method as part of the field list to be updated
	 * 
	 * @param entityName,
	 *            ALM name of the entity to get custom field attributes. Ex.
	 *            defect, test, test-set etc.
	 * @return HashMap of custom attributes
	 * @throws Exception
	 */
	public HashMap getCustomFields(String entityName) throws Exception {
		// Returns null on a failed login, a non-200 status or any exception, and logs each case.
		try {
			if (alm.login(almUsername, almPassword) == true) {

				conn.getQCSession();

				String fieldsURL = conn.buildEntityCustomFieldUrl(entityName);
				Response res = conn.httpGet(fieldsURL, null, null);
				String returnedXml = res.toString();

				// Logout from ALM server
				alm.logout();

				// The status is logged before it is checked, so failed requests also leave an INFO
				// line.
				Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1]
						.getMethodName(), "Operation-GET URL-" + fieldsURL + " RESULT-" + res.getStatusCode(), "INFO");

				if (res.getStatusCode() == 200) {
					// Convert the returned field data to HashMap and return
					return EntityParser.parseFieldXML(returnedXml);
				} else {
					Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1]
							.getMethodName(), res.toString(), "ERROR");
					return null;
				}

			} else {
				Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

						getMethodName(), "Rest login failed", "ERROR");

				return null;

			}

		}

		catch (Exception e) {
			Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

					getMethodName(), e.getMessage(), "ERROR");
			return null;
		}

	}

	/**
	 * The method updates the design step details to the given test in ALM
	 * Project
	 * 
	 * @param fieldData
	 *            -hashmap of step details to be updated
	 * @return true if step added successfully
	 * @throws Exception
	 */

	public boolean postDesignStep(HashMap<String, String> fieldData) throws Exception {
		// True only when postEntity returns a non-null map, that is after a successful login and a
		// 200 or 201 response.
		if (postEntity(null, "design-step", fieldData) != null)
			return true;
		return false;
	}

	/**
	 * The method add test to the given project in ALM
	 * 
	 * @param fieldData
	 *            -hashmap of test details to be added
	 * @return hashmap of added test if successful
	 * @throws Exception
	 */
	public HashMap postTest(HashMap<String, String> fieldData) throws Exception {
		return postEntity(null, "test", fieldData);
	}

	/**
	 * The method add test set to the given project in ALM
	 * 
	 * @param fieldData
	 *            -hashmap of test set details to be added
	 * @return hashmap of added test set if successful
	 * @throws Exception
	 */
	public HashMap postTestSet(HashMap<String, String> fieldData) throws Exception {
		return postEntity(null, "test-set", fieldData);
	}

	/**
	 * The method add test instances into the test set in ALM
	 * 
	 * @param fieldData
	 *            -hashmap of test instance details to be updated
	 * @return hashmap of added test instance if successful
	 * @throws Exception
	 */
	public HashMap postTestInstance(HashMap<String, String> fieldData) throws Exception {
		return postEntity(null, "test-instance", fieldData);

	}

	/**
	 * The method add test run into the test set in ALM
	 * 
	 * @param fieldData
	 *            -hashmap of run details to be added
	 * @return hashmap of run instance if successful
	 * @throws Exception
	 */
	public HashMap postRun(HashMap<String, String> fieldData) throws Exception {
		return postEntity(null, "run", fieldData);

	}

	/**
	 * The method fetches the design steps associated with the given ALM Test
	 * Case in the given ALM Project
	 * 
	 * @param testId,
	 *            the ALM Test Case Id.
	 * @return HashMap contains design step details
	 * @throws Exception
	 */
	public HashMap getDesignSteps(int testId) throws Exception {
		// Build query string for fetching the design steps
		String queryString = new StringBuilder().append("query={parent-id[").append(Integer.toString(testId))
				.append("]}").toString();

		// Get Design steps from ALM
		HashMap getDesignSteps = getEntityHashMap("design-step", queryString, 0);

		return getDesignSteps;

	}

	/**
	 * The method fetches the details of run steps belonging to the specified
	 * run id
	 * 
	 * @param runId,
	 *            unique identifier of the run
	 * @return HashMap contains details of run steps belonging to given run id
	 * @throws Exception
	 */

	public HashMap getRunSteps(int runId) throws Exception {

		// Build query string for fetching the step details of run from ALM
		String queryString = new StringBuilder().append("query={parent-id[").append(Integer.toString(runId))
				.append("]}").toString();

		// Get run steps from ALM
		HashMap getRunSteps = getEntityHashMap("run-step", queryString, 0);

		return getRunSteps;

	}

	/**
	 * The method updates the given run step details in ALM
	 * 
	 * @param runStepId
	 *            ,run step id whose details to be updated
	 * @param fieldData
	 *            -hashmap of step details to be updated
	 * @return true if step updated successfully
	 * @throws Exception
	 */
	public boolean updateRunStep(int runStepId, HashMap<String, String> fieldData) throws Exception {
		// Build Url for run step update

		String rnurl = conn.buildEntityCollectionUrl("run-step");
		// For example, runStepId 7 gives "<run-step collection url>/7", which putEntity then
		// updates in place.
		rnurl += "/" + Integer.toString(runStepId);
		if (putEntity(rnurl, "run-step", fieldData) != null)
			return true;
		return false;
	}

	/**
	 * The method add new run step details to the given run id in ALM
	 * 
	 * @param runId
	 *            ,run id to which the run step to be added
	 * @param fieldData
	 *            -hashmap of step details to be updated
	 * @return true if step added successfully
	 * @throws Exception
	 */
	public boolean postRunStep(int runId, HashMap<String, String> fieldData) throws Exception {
		// Build Url for run step creation

		String rnurl = conn.buildEntityCollectionUrl("run");
		// Run steps are created under their run, for example runId 15 gives "<run collection
		// url>/15/run-steps".
		rnurl += "/" + Integer.toString(runId) + "/run-steps";
		if (postEntity(rnurl, "run-step", fieldData) != null)
			return true;
		return false;
	}

	/**
	 * The method attach file to the entity in ALM.
	 * 
	 * @param entityName,
	 *            entity type to which attachment needs to be added
	 * @param entityId
	 *            ,unique id of entity to which attachment needs to be added
	 * @param attachUrl
	 *            ,file path of attachment to add
	 * @return true if attachment added successfully
	 */

	public boolean postAttachment(String entityName, int entityId, String attachUrl) throws Exception {

		try {
			if (alm.login(almUsername, almPassword) == true) {

				conn.getQCSession();

				Path path = Paths.get(attachUrl);
				// The whole file is read into memory. A missing or unreadable path throws, which
				// the catch below turns into false.
				byte[] data = Files.readAllBytes(path);
				String octetStreamFileName = path.getFileName().toString();

				Map<String, String> requestHeaders = new HashMap<String, String>();
				// Slug carries only the file name, without its directory.
				requestHeaders.put("Slug", octetStreamFileName);
				requestHeaders.put("Content-Type", "application/octet-stream");
				// For example, entityId 3 gives "<collection url>/3/attachments".
				String entityUrl = conn.buildEntityCollectionUrl(entityName) + "/" + Integer.toString(entityId)
						+ "/attachments";
				Response res = conn.httpPost(entityUrl, data, requestHeaders);

				// Logout from ALM server
				alm.logout();

				Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

						getMethodName(), "Operation-POST URL-" + entityUrl + " RESULT-" + res.getStatusCode(), "INFO");

				if ((res.getStatusCode() == 200) || (res.getStatusCode() == 201)) {

					return true;
				} else

					return false;

			}

			else {
				Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

						getMethodName(), "Rest login failed", "ERROR");

				return false;
			}

		}

		catch (Exception e) {
			Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

					getMethodName(), e.getMessage(), "ERROR");
			return false;
		}

	}

	/**
	 * The method checkout the entity which is under version control specified
	 * testid
	 * 
	 * @param testId
	 *            ,id of the entity
	 * @return true if entity check out succeed
	 * @throws Exception
	 */
	public boolean checkOutTest(int testId) throws Exception {

		String fieldUrl = conn.buildEntityCollectionUrl("test");
		fieldUrl += "/" + Integer.toString(testId) + "/versions/check-out";
		// Null fieldData with the name "checkout" makes postEntity send the fixed checkout XML.
		if (postEntity(fieldUrl, "checkout", null) != null) {
			return true;
		}
		return false;
	}

	/**
	 * The method checkin the entity which is under version control specified
	 * testid
	 * 
	 * @param testId
	 *            ,id of the entity
	 * @return true if entity check in succeed
	 * @throws Exception
	 */
	public boolean checkInTest(int testId) throws Exception {

		String fieldUrl = conn.buildEntityCollectionUrl("test");
		fieldUrl += "/" + Integer.toString(testId) + "/versions/check-in";
		if (postEntity(fieldUrl, "checkin", null) != null) {
			return true;
		}
		return false;
	}

	/**
	 * The method locks/unlocks the entity specified by given id
	 * 
	 * @param testId
	 *            ,id of the entity
	 * @param type
	 *            0 for lock, any other value for unlock
	 * @return true if locking or unlocking entity succeed
	 * @throws Exception
	 */
	public boolean lockUnlockTest(int testId, int type) throws Exception {

		String fieldUrl = conn.buildEntityCollectionUrl("test");
		fieldUrl += "/" + Integer.toString(testId) + "/lock";
		// Type 0 locks with a POST to the lock URL. Any other value unlocks by deleting that same
		// URL.
		if (type == 0) {
			if (postEntity(fieldUrl, "lock", null) != null) {
				return true;
			}
		} else {
			return deleteEntity(fieldUrl);
		}
		return false;
	}
	/**
	 * The method returns whether the entity is under version control or not
	 * 
	 * @param entityType
	 *            entity name
	 * @return True if entity is under version control else False.
	 * @throws Exception
	 */
	public boolean isVC(String entityType) throws Exception {

		String fieldUrl = conn.buildEntityCustomizationUrl(entityType);

		// False is also returned on a failed login, a non-200 status or an exception, the same as
		// for an entity that is not under version control.
		return getBooleanFieldDesc(fieldUrl);

	}

	/**
	 * The method returns Hashmap for given entity name by querying on criteria
	 * given in query string or by the unique id
	 * 
	 * @param entiyName
	 *            , name of the entity to fetch details
	 * @param queryString
	 *            , query string to filter details
	 * @param uniqueId
	 *            , uniqueid of the entity
	 * @return HashMap contains details of entity fetched
	 */

	private HashMap getEntityHashMap(String entiyName, String queryString, int uniqueId) {

		try {
			if (alm.login(almUsername, almPassword) == true) {

				conn.getQCSession();

				String entityUrl = conn.buildEntityCollectionUrl(entiyName);
				// An id above 0 addresses a single entity, for example 42 gives "<collection
				// url>/42". An id of 0 fetches the collection filtered by queryString.
				if (uniqueId > 0)
					entityUrl += "/" + Integer.toString(uniqueId);

				Response res = conn.httpGet(entityUrl, queryString, null);
				// The body is read into a string before logout, so parsing does not depend on the
				// session staying open.
				String returnedXml = res.toString();

				// Logout from ALM server
				alm.logout();

				// The query is appended here only for the log line. httpGet receives it as a
				// separate argument.
				String logUrl = entityUrl;
				if (queryString != null)
					logUrl += "?" + queryString;
				// getStackTrace()[1] is the frame of the current method, so the log records this
				// method's name.
				Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

						getMethodName(), "Operation-GET URL-" + logUrl + " RESULT-" + res.getStatusCode(), "INFO");

				// Only 200 counts as success. Any other status, a failed login or an exception all
				// return null, so callers cannot tell them apart.
				if (res.getStatusCode() == 200) {
					// Convert the returned entity data to HashMap and return
					return EntityParser.parseEntityXML(returnedXml, entiyName);
				} else
					return null;

			} else {
				Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1]

						.getMethodName(), "Rest login failed", "ERROR");

				return null;

			}

		}

		catch (Exception e) {
			Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

					getMethodName(), e.getMessage(), "ERROR");
			return null;
		}

	}

	/**
	 * The method returns Boolean value from given url
	 * 
	 * @param url
	 * 
	 * @return Boolean value from url
	 */

	private boolean getBooleanFieldDesc(String url) {

		try {
			// Follows the same login, request, logout and log sequence as getEntityHashMap.
			if (alm.login(almUsername, almPassword) == true) {

				conn.getQCSession();

				Response res = conn.httpGet(url, null, null);
				String returnedXml = res.toString();

				// Logout from ALM server
				alm.logout();

				Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

						getMethodName(), "Operation-GET URL-" + url + " RESULT-" + res.getStatusCode(), "INFO");

				if (res.getStatusCode() == 200) {
					// Read the version control flag from the returned data
					return EntityParser.getVCEntityDesc(returnedXml);
				} else
					return false;

			} else {
				Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

						getMethodName(), "Rest login failed", "ERROR");

				return false;

			}

		}

		catch (Exception e) {
			Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

					getMethodName(), e.getMessage(), "ERROR");
			return false;
		}

	}

	/**
	 * Insert a collection into entity collection by parent url
	 * 
	 * @param entityUrl
	 *            -parent url, To use other urls in entity creation,
	 *            buildEntityCollectionUrl method can be used
	 * @param entityName
	 *            -type of the entity to be added. Ex. defect, test-set, test,
	 *            design-step etc
	 * @param fieldData
	 *            -hashmap of details about the entity to be added. This is
	 *            optional
	 * @return -Hashmap of the fields that were added along with value and unique
	 *         id
	 */

	private HashMap postEntity(String entityUrl, String entityName, HashMap<String, String> fieldData) {

		try {
			if (alm.login(almUsername, almPassword) == true) {

				conn.getQCSession();

				// A null URL falls back to the collection URL for entityName, which is the plain
				// create case.
				if (entityUrl == null)
					entityUrl = conn.buildEntityCollectionUrl(entityName);

				Map<String, String> requestHeaders = null;
				String entityXML = null;
				// Checkout and checkin ignore fieldData and send a fixed XML body. The lock branch
				// is reached only when fieldData is null.
				if (entityName == "checkout")
					entityXML = EntityXMLCreator.createCheckOutXML("checking out", 0L);
				else if (entityName == "checkin")
					entityXML = EntityXMLCreator.createCheckInXML("checking in", false);
				else if (fieldData != null)
					entityXML = EntityXMLCreator.createEntityXML(entityName, fieldData);
				else if (entityName == "lock") {
					// A lock sends no body, only an Accept header. Any other entity name with null
					// fieldData is posted with no body and no headers.
					requestHeaders = new HashMap<String, String>();
					requestHeaders.put("Accept", "application/xml");
				}
				byte[] data = null;
				// Whenever there is a body, a new header map carrying both Accept and Content-Type
				// replaces any earlier map.
				if (entityXML != null) {
					// getBytes without an argument encodes with the platform default charset.
					data = entityXML.getBytes();
					requestHeaders = new HashMap<String, String>();
					requestHeaders.put("Accept", "application/xml");
					requestHeaders.put("Content-Type", "application/xml");
				}

				Response res = conn.httpPost(entityUrl, data, requestHeaders);

				// Logout from ALM server
				alm.logout();

				Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

						getMethodName(), "Operation-POST URL-" + entityUrl + " RESULT-" + res.getStatusCode(), "INFO");

				// Both 200 and 201 are treated as success for a POST.
				if ((res.getStatusCode() == 200) || (res.getStatusCode() == 201)) {
					// Checkin returns an empty map instead of a parsed response, so the caller's
					// non-null check still reports success.
					if (entityName == "checkin") {
						return new HashMap();
					}
					return EntityParser.parsePostedEntityXML(res.toString(), entityName);
				} else

					return null;

			}

			else {
				Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

						getMethodName(), "Rest login failed", "ERROR");
				return null;
			}

		}

		catch (Exception e) {
			Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

					getMethodName(), e.getMessage(), "ERROR");
			return null;
		}

	}

	/**
	 * The method deletes the entity with given url
	 * 
	 * @param entityUrl
	 *            -url of entity
	 * @return -true if entity deleted success
	 */

	private boolean deleteEntity(String entityUrl) {

		try {
			if (alm.login(almUsername, almPassword) == true) {

				conn.getQCSession();

				Response res = conn.httpDelete(entityUrl, null);
				// Logout from ALM server
				alm.logout();
				// The delete status is not logged, unlike the other operations. Only 200 or 201
				// returns true.
				if ((res.getStatusCode() == 200) || (res.getStatusCode() == 201)) {
					return true;
				} else

					return false;

			}

			else {
				Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

						getMethodName(), "Rest login failed", "ERROR");

				return false;
			}

		}

		catch (Exception e) {
			Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

					getMethodName(), e.getMessage(), "ERROR");
			return false;
		}

	}

	/**
	 * The method updates the ALM entity at the given url with the given values
	 * in ALM Project
	 * 
	 * @param entityUrl
	 *            -url of entity
	 * @param entityName
	 *            -name of the entity
	 * @param fieldData
	 *            -updated hashmap to be sent
	 * @return updated hashmap from ALM if updated successfully
	 */
	private HashMap putEntity(String entityUrl, String entityName, HashMap<String, String> fieldData) {

		try {
			if (alm.login(almUsername, almPassword) == true) {

				conn.getQCSession();

				// A null URL falls back to the collection URL for entityName.
				if (entityUrl == null)
					entityUrl = conn.buildEntityCollectionUrl(entityName);

				Map<String, String> requestHeaders = new HashMap<String, String>();
				requestHeaders.put("Accept", "application/xml");
				requestHeaders.put("Content-Type", "application/xml");
				String entityXML = EntityXMLCreator.createEntityXML(entityName, fieldData);
				// Same platform default charset as in postEntity. Unlike postEntity, the
				// Content-Type header is always sent here.
				Response res = conn.httpPut(entityUrl, entityXML.getBytes(), requestHeaders);

				// Logout from ALM server
				alm.logout();

				// A PUT that succeeds returns the entity as parsed from the response body.
				if ((res.getStatusCode() == 200) || (res.getStatusCode() == 201)) {

					return EntityParser.parsePostedEntityXML(res.toString(), entityName);
				} else

					return null;

			}

			else {
				Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

						getMethodName(), "Rest login failed", "ERROR");
				return null;
			}

		}

		catch (Exception e) {
			Tracker.putmessage(this.getClass().getName(), Thread.currentThread().getStackTrace()[1].

					getMethodName(), e.getMessage(), "ERROR");
			return null;
		}

	}
}
