import alm.processors.ALMTestLab;

import java.util.HashMap;

/**
 * Plays the keyword-driven framework that calls the library: it creates (or reuses) the test set
 * "Nightly" in Root/Regression with test 1 in it, records one passed run and prints the test set id.
 * Run: java -cp target/classes examples/CreateTestSet.java [almurl]
 */
public class CreateTestSet
{
	public static void main(String[] args)
	{
		HashMap<String, String> creds = new HashMap<String, String>();
		creds.put("almurl", args.length > 0 ? args[0] : "http://localhost:8181/qcbin");
		creds.put("almusername", "tester");
		creds.put("almpassword", "secret");
		creds.put("almdomain", "DEFAULT");
		creds.put("almproject", "Demo");

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("testlabfolder", "Root/Regression");
		params.put("Name", "Nightly");
		params.put("testId", "1");
		params.put("runprefix", "Example");
		params.put("runstatus", "Passed");
		params.put("runactuals", new String[]{"Login page shown", "Signed in"});

		System.out.println("Test set id: " + new ALMTestLab().createTestInTestLab(creds, params, true));
	}
}
