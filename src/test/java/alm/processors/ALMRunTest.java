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
		assertTrue(run.runTest(4, 1, 3, "", "", "", new Object[]{new String[]{"Open", "Shown", "Shown", "Passed"},
				new String[]{"Sign in", "Home", "Error", "Failed"}}, true, "tester"));

		Map<String, String> stored = find("run").get(0);
		assertTrue(stored.get("name").startsWith("Automated Run_"));
		assertEquals(Arrays.asList("Passed", "3", "1", "4"), Arrays.asList(stored.get("status"), stored.get("cycle-id"), stored.get("test-id"), stored.get("testcycl-id")));
		List<Map<String, String>> steps = find("run-step", "parent-id", stored.get("id"));
		assertEquals(Arrays.asList("Step 1", "Step 2"), values(steps, "name"));
		assertEquals(Arrays.asList("Open", "Sign in"), values(steps, "description"));
		assertEquals(Arrays.asList("Shown", "Home"), values(steps, "expected"));
		assertEquals(Arrays.asList("Shown", "Error"), values(steps, "actual"));
		assertEquals(Arrays.asList("Passed", "Failed"), values(steps, "status"));
	}

	@Test
	public void withoutOverrideStepsEachActualIsPostedWithTheRunStatus()
	{
		ALMRun run = new ALMRun();
		run.hmALMCredentials = credentials();
		assertTrue(run.runTest(4, 1, 3, "Pre", "Failed", "", new Object[]{"first", "second"}, false, "tester"));

		List<Map<String, String>> steps = find("run-step", "parent-id", find("run").get(0).get("id"));
		assertEquals(Arrays.asList("first", "second"), values(steps, "actual"));
		assertEquals(Arrays.asList("[Not Defined]", "[Not Defined]"), values(steps, "expected"));
		assertEquals(Arrays.asList("Failed", "Failed"), values(steps, "status"));

		// No run without a session
		run.hmALMCredentials.put("almpassword", "wrong");
		assertFalse(run.runTest(4, 1, 3, "Pre", "Failed", "", new Object[]{"first"}, false, "tester"));
		assertEquals(1, find("run").size());
	}
}
