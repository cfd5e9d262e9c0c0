/*
 * Drives ALMRun.runTest against the seeded server and reads back the run and run-step entities it
 * stores. The first test uses override steps, where each String[] posts new steps beside those the
 * run copies from test 1's design steps. The second updates those copied steps by order from the
 * actuals. The third uses a test without design steps, where each actual is posted as a new step.
 */
package alm.processors;

import static org.junit.Assert.*;

import alm.StandInTest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ALMRunTest extends StandInTest
{
	@Test
	public void overrideStepsTakesDescriptionExpectedActualAndStatusFromEachStep()
	{
		ALMRun run = new ALMRun();
		run.hmALMCredentials = credentials();
		// The first three arguments are stored as testcycl-id 4, test-id 1 and cycle-id 3, and
		// each String[] holds description, expected, actual and status in that order.
		assertTrue(run.runTest(4, 1, 3, "", "", "", new Object[]{new String[]{"Open", "Shown", "Shown", "Passed"},
				new String[]{"Sign in", "Home", "Error", "Failed"}}, true, "tester"));

		Map<String, String> stored = find("run").get(0);
		// With the first text argument empty, the run name starts with Automated Run_.
		assertTrue(stored.get("name").startsWith("Automated Run_"));
		assertEquals(Arrays.asList("Passed", "3", "1", "4"), Arrays.asList(stored.get("status"), stored.get("cycle-id"), stored.get("test-id"), stored.get("testcycl-id")));
		// The posted steps stand beside the two that the run got from test 1's design steps
		List<Map<String, String>> steps = find("run-step", "parent-id", stored.get("id"));
		assertEquals(Arrays.asList("Step 1", "Step 2", "Step 1", "Step 2"), values(steps, "name"));
		assertEquals(Arrays.asList("Open", "Sign in"), values(steps, "description").subList(2, 4));
		assertEquals(Arrays.asList("Shown", "Home"), values(steps, "expected").subList(2, 4));
		assertEquals(Arrays.asList(null, null, "Shown", "Error"), values(steps, "actual"));
		assertEquals(Arrays.asList("No Run", "No Run", "Passed", "Failed"), values(steps, "status"));
	}

	@Test
	public void withoutOverrideStepsTheRunsOwnStepsAreUpdatedByStepOrder()
	{
		ALMRun run = new ALMRun();
		run.hmALMCredentials = credentials();
		// A String[] element supplies both actual and status, while a plain String supplies only
		// the actual and its step takes the run status Failed given in the fifth argument.
		assertTrue(run.runTest(4, 1, 3, "Pre", "Failed", "", new Object[]{new String[]{"login page shown", "Passed"}, "home page shown"}, false, "tester"));

		List<Map<String, String>> steps = find("run-step", "parent-id", find("run").get(0).get("id"));
		assertEquals(Arrays.asList("login page shown", "home page shown"), values(steps, "actual"));
		assertEquals(Arrays.asList("Passed", "Failed"), values(steps, "status"));
		assertEquals(Arrays.asList("The login page is shown", "The home page is shown"), values(steps, "expected"));
	}

	@Test
	public void withoutOverrideStepsATestWithNoDesignStepsGetsEachActualPostedWithItsOwnOrTheRunStatus()
	{
		ALMRun run = new ALMRun();
		run.hmALMCredentials = credentials();
		// Test 7 has no design steps, so its run has no steps of its own
		assertTrue(run.runTest(4, 7, 3, "Pre", "Failed", "", new Object[]{"first", "second", new String[]{"third", "Passed"}}, false, "tester"));

		List<Map<String, String>> steps = find("run-step", "parent-id", find("run").get(0).get("id"));
		assertEquals(Arrays.asList("first", "second", "third"), values(steps, "actual"));
		// Steps posted without design steps get [Not Defined] as their expected text.
		assertEquals(Arrays.asList("[Not Defined]", "[Not Defined]", "[Not Defined]"), values(steps, "expected"));
		// A String[] element gives the step's actual and status
		assertEquals(Arrays.asList("Failed", "Failed", "Passed"), values(steps, "status"));

		// No run without a session
		run.hmALMCredentials.put("almpassword", "wrong");
		// A wrong password is expected to make runTest return false and add no run, leaving the
		// one from the earlier call.
		assertFalse(run.runTest(4, 7, 3, "Pre", "Failed", "", new Object[]{"first"}, false, "tester"));
		assertEquals(1, find("run").size());
	}
}
