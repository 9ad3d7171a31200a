import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsThroughTheSoundQuestionAndSplashToTheMainMenu() throws Exception {
		Phone.toMainMenu();
		assertEquals(1000, Phone.state());
		assertArrayEquals(new int[] {13, 16, 17, 24, 26, 5}, Phone.rows());
	}
}
