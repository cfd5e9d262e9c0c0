/*
 * Checks the CommonALMOps rules that need no server: validating the connection map, splitting
 * folder paths, normalising test ids, percent-encoding names and building a field map from
 * parameters. Results are read from return values and from the public errorMessage and delimiter
 * fields that a call leaves set on the instance. For this reason the errorMessage checks each use
 * a new instance.
 */
package alm.connector;

import static org.junit.Assert.*;

import alm.StandInTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * The rules of CommonALMOps that need no server
 */
public class CommonALMOpsTest
{
	private HashMap<String, String> connection(String url, String user, String password, String domain, String project)
	{
		return StandInTest.pairs("almurl", url, "almusername", user, "almpassword", password, "almdomain", domain, "almproject", project);
	}

	@Test
	public void checkConnectionMapNamesEveryEmptyEssentialAndWritesBackTheProxyFlag()
	{
		CommonALMOps ops = new CommonALMOps();
		// Blank and whitespace-only values both count as empty. Each adds its own line to
		// errorMessage, in URL, username, password, domain, project order, and a missing
		// almproxyenabled is written back as "false".
		HashMap<String, String> hm = connection(" ", "", "", "", " ");
		assertFalse(ops.checkConnectionMap(hm));
		assertEquals("ALM URL is empty!\nALM USERNAME is empty!\nALM PASSWORD is empty!\nALM DOMAIN is empty!\nALM PROJECT is empty!\n", ops.errorMessage);
		assertEquals("false", hm.get("almproxyenabled"));

		CommonALMOps complete = new CommonALMOps();
		assertTrue(complete.checkConnectionMap(connection("http://h/qcbin", "u", "p", "d", "pr")));
		assertEquals("", complete.errorMessage);
	}

	@Test
	public void checkConnectionMapNeedsProxyHostAndPortOnlyWhenTheFlagParsesAsTrue()
	{
		HashMap<String, String> hm = connection("http://h/qcbin", "u", "p", "d", "pr");
		hm.put("almproxyhost", "");
		hm.put("almproxyport", " ");
		// TRUE enables the proxy regardless of case, so the blank host and port are both reported;
		// "yes" does not parse as true, so the same blanks then pass.
		hm.put("almproxyenabled", "TRUE");
		CommonALMOps ops = new CommonALMOps();
		assertFalse(ops.checkConnectionMap(hm));
		assertEquals("Proxy host cannot be blank when proxy is enabled!\nProxy port cannot be blank when proxy is enabled!\n", ops.errorMessage);

		hm.put("almproxyenabled", "yes");
		assertTrue(new CommonALMOps().checkConnectionMap(hm));
	}

	@Test
	public void getFolderArraySplitsOnTheDelimiterWithItsFallbacks()
	{
		CommonALMOps ops = new CommonALMOps();
		assertArrayEquals(new String[]{"Root", "Regression"}, ops.getFolderArray("Root/Regression"));
		assertEquals("/", ops.delimiter);
		// A leading delimiter gives an empty first element, an empty path gives the single element
		// Subject, and a path without the delimiter gives null.
		assertArrayEquals(new String[]{"", "a", "b"}, ops.getFolderArray("/a/b"));
		assertArrayEquals(new String[]{"Subject"}, ops.getFolderArray(""));
		assertNull(ops.getFolderArray("Root"));
		// getFolderArray splits on the public delimiter field, so changing that field changes the
		// split.
		ops.delimiter = "-";
		assertArrayEquals(new String[]{"Root", "Smoke"}, ops.getFolderArray("Root-Smoke"));
	}

	@Test
	public void formatTestIdGivesTheNumberOrZero()
	{
		CommonALMOps ops = new CommonALMOps();
		// Leading zeros are dropped, and empty or non-numeric input gives "0".
		assertEquals("42", ops.formatTestId("0042"));
		assertEquals("0", ops.formatTestId(""));
		assertEquals("0", ops.formatTestId("12a"));
	}

	@Test
	public void formatSpacesEncodesThePercentSignFirst()
	{
		// Space, #, %, ;, /, [ and ] become %XX while the apostrophe stays; encoding % first keeps
		// the %20 for the space from turning into %2520.
		assertEquals("a%20b%231%25%3B%2F%5B%5D'x", new CommonALMOps().formatSpaces("a b#1%;/[]'x"));
	}

	@Test
	public void createFieldHashKeepsOnlyMappedFieldsAsText()
	{
		HashMap<String, String> mapping = StandInTest.pairs("Name", "name", "Test Set Folder", "parent-id");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Name", "Nightly");
		// Non-string values become their text (2 gives "2"), labels missing from the mapping such
		// as runprefix are dropped, and the keys become the mapped field names.
		parameters.put("Test Set Folder", 2);
		parameters.put("runprefix", "x");

		HashMap fields = new CommonALMOps().createFieldHash(new ArrayList<String>(Arrays.asList("Name", "Test Set Folder", "runprefix")), mapping, parameters);
		assertEquals(StandInTest.pairs("name", "Nightly", "parent-id", "2"), fields);
	}
}
