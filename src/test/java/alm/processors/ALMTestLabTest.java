/*
 * Exercises ALMTestLab.createTestInTestLab end to end. It walks the testlabfolder path to a
 * folder, finds or creates the test set given by Name or Test Set ID, adds the test as a test
 * instance and, when the last argument is true, records runs. It returns the test set id on
 * success and the error text otherwise, so asserts compare against both. Later calls within a test
 * reuse what earlier calls stored.
 */
package alm.processors;

import static org.junit.Assert.*;

import alm.StandInTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ALMTestLabTest extends StandInTest
{
	private HashMap<String, Object> parameters(String testLabFolder, String name, String testId)
	{
		return new HashMap<String, Object>(pairs("testlabfolder", testLabFolder, "Name", name, "testId", testId));
	}

	@Test
	public void createMakesTheSetInTheFolderAndReusesItByNameAndById()
	{
		String id = new ALMTestLab().createTestInTestLab(credentials(), parameters("Root/Regression", "Nightly Set", "1"), false);
		Map<String, String> testSet = find("test-set", "id", id).get(0);
		assertEquals("Nightly Set", testSet.get("name"));
		// Root/Regression resolves to folder id 2, which becomes the set's parent-id.
		assertEquals("2", testSet.get("parent-id"));
		assertEquals(1, find("test-instance", "cycle-id", id, "test-id", "1").size());

		// The same name in the same folder gives back the existing id; Test Set ID selects the set
		// even though Name differs, and neither call adds a set or an instance.
		assertEquals(id, new ALMTestLab().createTestInTestLab(credentials(), parameters("Root/Regression", "Nightly Set", "1"), false));
		HashMap<String, Object> byId = parameters("Root/Regression", "Other", "1");
		byId.put("Test Set ID", id);
		assertEquals(id, new ALMTestLab().createTestInTestLab(credentials(), byId, false));
		assertEquals(1, find("test-set").size());
		assertEquals(1, find("test-instance").size());

		// A reused set that lacks the test gets it added
		assertEquals(id, new ALMTestLab().createTestInTestLab(credentials(), parameters("Root/Regression", "Nightly Set", "7"), false));
		assertEquals(1, find("test-instance", "cycle-id", id, "test-id", "7").size());
	}

	@Test
	public void createReturnsTheMessageOfAMissingFolderOrParameter()
	{
		// A path part that does not exist stops the walk, and the message names the full path that
		// was given.
		assertEquals("Folder path Root/Nightly does not exist", new ALMTestLab().createTestInTestLab(credentials(), parameters("Root/Nightly", "Set", "1"), false));
		// The walk does not go on past a missing folder to a namesake under an earlier one
		assertEquals("Folder path Root/Nightly/Regression does not exist", new ALMTestLab().createTestInTestLab(credentials(), parameters("Root/Nightly/Regression", "Set", "1"), false));
		// A blank folder, an empty name and an empty testId each add one line to the returned
		// text, and no set is stored.
		assertEquals("Test lab folder is empty!\nTest Set Name Should be passed!\nAt least one test is needed for the test set creation or execution!\n",
				new ALMTestLab().createTestInTestLab(credentials(), parameters(" ", "", ""), false));
		assertEquals(0, find("test-set").size());
	}

	@Test
	public void runOnANewSetRecordsTheRunWithItsStepsAndAttachments() throws Exception
	{
		HashMap<String, Object> parameters = parameters("Root/Regression", "Nightly", "1");
		parameters.put("runprefix", "Smoke");
		parameters.put("runstatus", "Failed");
		parameters.put("runactuals", new String[]{"page shown", "signed in"});
		parameters.put("runattachment", file("run.log", "log"));
		parameters.put("testinstanceattach", file("setup.txt", "setup"));
		ALMTestLab testLab = new ALMTestLab();
		String id = testLab.createTestInTestLab(credentials(), parameters, true);

		String instanceId = find("test-instance", "cycle-id", id).get(0).get("id");
		List<Map<String, String>> runs = find("run");
		assertEquals(1, runs.size());
		Map<String, String> run = runs.get(0);
		// The run name is runprefix, an underscore, eight digits, a space and a time as hh:mm:ss;
		// the assert message shows the actual name when it fails.
		assertTrue(run.get("name"), run.get("name").matches("Smoke_\\d{8} \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Failed", run.get("status"));
		assertEquals("tester", run.get("owner"));
		assertEquals(instanceId, run.get("testcycl-id"));
		assertEquals(id, run.get("cycle-id"));
		List<Map<String, String>> steps = find("run-step", "parent-id", run.get("id"));
		assertEquals(Arrays.asList("page shown", "signed in"), values(steps, "actual"));
		// Both steps take runstatus Failed, since the actuals are plain strings.
		assertEquals(Arrays.asList("Failed", "Failed"), values(steps, "status"));
		assertEquals(1, find("attachment", "parent-type", "run", "parent-id", run.get("id"), "name", "run.log").size());
		// The test-instance attachment is also matched by size: "setup" is 5 bytes.
		assertEquals(1, find("attachment", "parent-type", "test-instance", "parent-id", instanceId, "name", "setup.txt", "file-size", "5").size());

		// Reused, the instance records no run on the last call's test instance when the folder is missing
		parameters.put("testlabfolder", "Root/Nightly");
		assertEquals("Folder path Root/Nightly does not exist", testLab.createTestInTestLab(credentials(), parameters, true));
		assertEquals(1, find("run").size());
	}

	@Test
	public void multirunRecordsOneRunPerEntryFallingBackToTheSingleRunParameters() throws Exception
	{
		HashMap<String, Object> parameters = parameters("Root/Regression", "Nightly", "1");
		parameters.put("runprefix", "Top");
		parameters.put("runstatus", "Blocked");
		parameters.put("runactuals", new String[]{"top actual"});
		parameters.put("runattachment", file("top.log", "top"));
		ArrayList<Object[]> multirun = new ArrayList<Object[]>();
		// Entry slots are prefix, status, attachment and actuals. An empty prefix, status or
		// attachment falls back to the single-run parameter, as does a missing actuals slot, but a
		// null attachment adds none, which leaves one attachment in all.
		multirun.add(new Object[]{"", "Failed", ""});
		multirun.add(new Object[]{"Second", "", null, new Object[]{"own actual"}});
		parameters.put("multirun", multirun);
		// The returned id is 1, the first test set this fresh server stores.
		assertEquals("1", new ALMTestLab().createTestInTestLab(credentials(), parameters, true));

		List<Map<String, String>> runs = find("run");
		assertEquals(2, runs.size());
		assertTrue(runs.get(0).get("name").startsWith("Top_"));
		assertEquals("Failed", runs.get(0).get("status"));
		// Test 1's two design steps give two run steps, and since runactuals has one entry the
		// second step's actual is empty.
		assertEquals(Arrays.asList("top actual", ""), values(find("run-step", "parent-id", runs.get(0).get("id")), "actual"));
		assertEquals(1, find("attachment", "parent-type", "run", "parent-id", runs.get(0).get("id"), "name", "top.log").size());
		assertTrue(runs.get(1).get("name").startsWith("Second_"));
		assertEquals("Blocked", runs.get(1).get("status"));
		assertEquals(Arrays.asList("own actual", ""), values(find("run-step", "parent-id", runs.get(1).get("id")), "actual"));
		assertEquals(1, find("attachment").size());
	}
}
