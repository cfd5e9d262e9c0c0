/*
 * Base class for the server tests: before each test it starts an AlmServer from the seed file and
 * stops it afterwards, so every test begins from the same stored entities. Helpers build a
 * credentials map aimed at that server's port, turn name/value lists into maps, query what the
 * server holds and write files into a per-test temporary folder.
 */
package alm;

import almstub.AlmServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a fresh stand-in ALM server from the seed for each test, and reads what it then holds
 */
public abstract class StandInTest
{
	protected AlmServer alm;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void startStandIn() throws Exception
	{
		alm = AlmServer.start(0, "stubs/almstub/seed.xml");
	}

	@After
	public void stopStandIn()
	{
		alm.stop();
	}

	protected HashMap<String, String> credentials()
	{
		HashMap<String, String> creds = pairs("almurl", "http://localhost:" + alm.getPort() + "/qcbin", "almusername", "tester",
				"almpassword", "secret", "almdomain", "DEFAULT", "almproject", "Demo");
		creds.put("almproxyenabled", "false");
		return creds;
	}

	/**
	 * Reads the arguments as name, value, name, value; an odd count throws
	 * ArrayIndexOutOfBoundsException, and a repeated name keeps its last value.
	 */
	public static HashMap<String, String> pairs(String... namesAndValues)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			map.put(namesAndValues[i], namesAndValues[i + 1]);
		return map;
	}

	/** The stored entities of the type whose fields have these values */
	protected List<Map<String, String>> find(String type, String... namesAndValues)
	{
		return alm.find(type, pairs(namesAndValues));
	}

	protected static List<String> values(List<Map<String, String>> entities, String field)
	{
		List<String> values = new ArrayList<String>();
		for (Map<String, String> entity : entities)
			values.add(entity.get(field));
		return values;
	}

	/** The first entity of a parsed answer */
	protected static Map<String, String> first(Map answer)
	{
		// Takes the value the map's iterator yields first; an empty map throws
		// NoSuchElementException, so callers check emptiness before calling it.
		return (Map<String, String>) answer.values().iterator().next();
	}

	protected String file(String name, String text) throws Exception
	{
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file.getPath();
	}
}
