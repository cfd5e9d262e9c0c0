/*
 * Runs the CommonALMOps calls that reach the server: checking a test out and in, reading the
 * label-to-name field map, posting attachments and routing requests through a proxy. Each call is
 * given the credentials map, and the asserts read back what the server stored, such as test 1's
 * vc-status or the attachments under a parent.
 */
package alm.connector;

import static org.junit.Assert.*;

import alm.StandInTest;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * The calls of CommonALMOps that need the stand-in server
 */
public class CommonALMOpsServerTest extends StandInTest
{
	private String vcStatus()
	{
		// Reads vc-status straight from the server's store, not through CommonALMOps, so the check
		// does not depend on the class under test.
		return find("test", "id", "1").get(0).get("vc-status");
	}

	@Test
	public void versionControlledTestsAreCheckedOutAndIn()
	{
		CommonALMOps ops = new CommonALMOps();
		assertTrue(ops.checkOutTestREST(1, credentials(), "test"));
		assertEquals("Checked_Out", vcStatus());
		// A second check-out of a checked-out test fails, and likewise a second check-in of a
		// checked-in test.
		assertFalse(ops.checkOutTestREST(1, credentials(), "test"));
		assertTrue(ops.checkInTestREST(1, credentials(), "test"));
		assertEquals("Checked_In", vcStatus());
		assertFalse(ops.checkInTestREST(1, credentials(), "test"));
	}

	@Test
	public void otherTestsAreLockedAndUnlocked()
	{
		// With version control off, check-out and check-in behave as a lock: each repeats only
		// once, and vc-status stays Checked_In throughout.
		alm.versionControl = false;
		CommonALMOps ops = new CommonALMOps();
		assertTrue(ops.checkOutTestREST(1, credentials(), "test"));
		assertFalse(ops.checkOutTestREST(1, credentials(), "test"));
		assertEquals("Checked_In", vcStatus());
		assertTrue(ops.checkInTestREST(1, credentials(), "test"));
		assertFalse(ops.checkInTestREST(1, credentials(), "test"));
	}

	@Test
	public void getSystemFieldRESTMapsLabelsToNamesAndGivesNullForAWrongPassword()
	{
		assertEquals(pairs("Name", "name", "Test Set Folder", "parent-id", "Type", "subtype-id"), new CommonALMOps().getSystemFieldREST("test-set", credentials()));
		HashMap<String, String> wrong = credentials();
		wrong.put("almpassword", "wrong");
		assertNull(new CommonALMOps().getSystemFieldREST("test-set", wrong));
	}

	@Test
	public void postAttachmentsPostsEachPathOfAnArrayOrOnePath() throws Exception
	{
		CommonALMOps ops = new CommonALMOps();
		assertTrue(ops.postAttachments("test", 1, new String[]{file("a.txt", "aa"), file("b.txt", "bbb")}, credentials()));
		assertEquals(Arrays.asList("a.txt", "b.txt"), values(find("attachment", "parent-type", "test", "parent-id", "1"), "name"));
		// file-size is the byte count of each file's text: "aa" gives 2 and "bbb" gives 3.
		assertEquals(Arrays.asList("2", "3"), values(find("attachment", "parent-type", "test"), "file-size"));
		assertTrue(ops.postAttachments("defect", 1, file("c.png", "c"), credentials()));
		assertEquals(1, find("attachment", "parent-type", "defect", "parent-id", "1", "name", "c.png").size());

		// A missing file makes the call return false with errorMessage set, and the total of 3
		// attachments shows nothing was added for it.
		assertFalse(ops.postAttachments("test", 1, new String[]{folder.getRoot() + "/missing.txt"}, credentials()));
		assertEquals("Failed adding attachment to test!", ops.errorMessage);
		assertEquals(3, find("attachment").size());
	}

	@Test
	public void requestsGoThroughTheProxyWhenItIsEnabled()
	{
		HashMap<String, String> creds = credentials();
		// A host under .invalid never resolves, so without a proxy the lookup gives null; once the
		// proxy points at the server's port, the same URL is expected to return the run fields.
		creds.put("almurl", "http://alm-server.invalid/qcbin");
		assertNull(new CommonALMOps().getSystemFieldREST("run", creds));
		creds.put("almproxyenabled", "true");
		creds.put("almproxyhost", "localhost");
		creds.put("almproxyport", Integer.toString(alm.getPort()));
		assertEquals("cycle-id", new CommonALMOps().getSystemFieldREST("run", creds).get("Cycle ID"));
	}
}
