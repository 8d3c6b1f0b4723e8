package us.zalnonex.values;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.tagmanager.Container;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;

public class ValuesTest {

	private static ContainerValues values(String json) throws Exception {
		Container container = new Container(new JSONObject(json));
		return new ContainerValues(() -> container);
	}

	@Test
	public void containerValuesGiveTheValueOrTheBackupWhereUnset() throws Exception {
		ContainerValues set = values("{\"s\":\"text\",\"l\":7,\"d\":2.5,\"b\":true}");
		assertEquals("text", set.get("s", "backup"));
		assertEquals(7, set.get("l", 3L));
		assertEquals(2.5, set.get("d", 1.5), 0);
		assertTrue(set.get("b", false));

		// Each value here is what the container gives for a missing name, so every call returns
		// its backup, including the backup true for false.
		ContainerValues unset = values("{\"s\":\"\",\"l\":0,\"d\":0,\"b\":false}");
		assertEquals("backup", unset.get("s", "backup"));
		assertEquals(3, unset.get("l", 3L));
		assertEquals(1.5, unset.get("d", 1.5), 0);
		assertTrue(unset.get("b", true));
	}

	@Test
	public void valuesGiveTheBackupWithoutAContainerAndPrintEveryNameAsked() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// A fresh json object keeps names from other tests out of the printed output.
			Values.json = new JSONObject();
			Values.values = null;
			assertEquals("backup", Values.get("name", "backup"));
			assertEquals(4, Values.get("count", 4L));

			Values.values = values("{\"name\":\"set\",\"count\":9}");
			assertEquals("set", Values.get("name", "backup"));
			assertEquals(9, Values.get("count", 4L));
		} finally {
			// Restoring System.out and clearing Values.values in finally keeps a failure from
			// leaking into other tests.
			System.setOut(out);
			Values.values = null;
		}
		// \R splits on any kind of line break, and the fourth line must hold name as "backup" and
		// count as 9.
		String[] lines = printed.toString().trim().split("\\R");
		assertEquals(new JSONObject("{\"name\":\"backup\",\"count\":9}").toString(),
				new JSONObject(lines[3]).toString());
	}
}
