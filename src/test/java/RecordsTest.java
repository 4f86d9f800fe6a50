import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class RecordsTest {

	private Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.destroy();
	}

	// Exit saves record 0 (settings and high scores) through saveRecord; the next start reads it back.
	@Test
	public void highScoresSurviveARestart() {
		Phone.waitFor(() -> (Byte) phone.get("state") == 61, 20000);
		((int[]) phone.get("highScoreValues"))[0] = 123456;
		phone.set("playerName", new StringBuffer("TESTER"));
		phone.restart();
		Phone.waitFor(() -> phone.get("random") != null, 5000);
		assertEquals(123456, ((int[]) phone.get("highScoreValues"))[0]);
		assertEquals("TESTER", phone.get("playerName").toString());
	}
}
