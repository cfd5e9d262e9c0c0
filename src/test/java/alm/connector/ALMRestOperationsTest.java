/*
 * Checks ALMRestOperations against the seeded server. The first test expects look-ups by id to
 * give null when nothing matches, while look-ups by name, folder or cycle give an empty map. The
 * second test creates a test, a design step, a test instance, a run and a run step, then reads
 * each back through the matching look-up.
 */
package alm.connector;

import static org.junit.Assert.*;

import alm.StandInTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * The look-ups and creates of ALMRestOperations against the stand-in server
 */
public class ALMRestOperationsTest extends StandInTest
{
	@Test
	public void lookUpsFindTheSeededEntitiesAndNullForAMissingId() throws Exception
	{
		ALMRestOperations ops = new ALMRestOperations(credentials());
		assertEquals("Login button missing", first(ops.getDefect(1)).get("name"));
		assertNull(ops.getDefect(99));
		assertEquals("Login", first(ops.getTest(1)).get("name"));
		assertNull(ops.getTest(99));
		// The second argument is the parent folder: Login is found under folder 1 but not under
		// folder 2.
		assertEquals("1", first(ops.getTest("Login", 1)).get("id"));
		assertTrue(ops.getTest("Login", 2).isEmpty());
		// The folder name goes through formatSpaces first, so its space is sent as %20; with -1 as
		// the parent, the test expects folder 1.
		assertEquals("1", first(ops.getTestFolder(new CommonALMOps().formatSpaces("Login Tests"), -1)).get("id"));
		assertEquals("2", first(ops.getTestSetFolder("Regression", 1)).get("id"));
		assertTrue(ops.getTestSetFolder("Regression", 2).isEmpty());

		HashMap steps = ops.getDesignSteps(1);
		// Design steps come back keyed by id in document order, so key 2 holds the second step's
		// fields.
		assertEquals(Arrays.asList("1", "2"), new ArrayList(steps.keySet()));
		assertEquals("The home page is shown", ((HashMap) steps.get("2")).get("expected"));
	}

	@Test
	public void createdEntitiesAreFoundAgain() throws Exception
	{
		ALMRestOperations ops = new ALMRestOperations(credentials());
		assertEquals("2", first(ops.postTest(pairs("name", "Logout", "parent-id", "1", "subtype-id", "MANUAL"))).get("id"));
		assertEquals("Logout", first(ops.getTest("Logout", 1)).get("name"));
		assertTrue(ops.postDesignStep(pairs("parent-id", "2", "name", "Step 1", "step-order", "1")));
		assertEquals(1, ops.getDesignSteps(2).size());

		String instanceId = first(ops.postTestInstance(pairs("test-id", "2", "cycle-id", "5"))).get("id");
		assertEquals(instanceId, first(ops.getTestInstance(5, 2)).get("id"));
		// A cycle id of 0 is expected to find the instance just as cycle 5 does, while cycle 6
		// finds none.
		assertEquals(instanceId, first(ops.getTestInstance(0, 2)).get("id"));
		assertTrue(ops.getTestInstance(6, 2).isEmpty());

		int runId = Integer.parseInt(first(ops.postRun(pairs("name", "Run 1", "test-id", "2"))).get("id"));
		assertTrue(ops.postRunStep(runId, pairs("name", "Step 1", "step-order", "1", "actual", "")));
		// The posted step stands beside the one the run got from test 2's design step
		assertEquals(2, ops.getRunSteps(runId).size());
		int stepId = Integer.parseInt(first(ops.getRunSteps(runId)).get("id"));
		assertTrue(ops.updateRunStep(stepId, pairs("actual", "done", "status", "Passed")));
		assertEquals("done", first(ops.getRunSteps(runId)).get("actual"));
		assertEquals("Step 1", first(ops.getRunSteps(runId)).get("name"));
		// An unknown step id gives false rather than an exception.
		assertFalse(ops.updateRunStep(99, pairs("actual", "x")));
	}
}
