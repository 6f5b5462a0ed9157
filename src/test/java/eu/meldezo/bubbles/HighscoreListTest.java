/*
 * Plain JUnit tests of HighscoreList without Android: how adding dates and orders entries and
 * skips repeats, and a round trip through ToSerialize and FromSerialize.
 */
package eu.meldezo.bubbles;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class HighscoreListTest {

	@Test
	public void addingSkipsTheSameNameAndScoreDatesTodayAndSortsBestFirst() {
		HighscoreList list = new HighscoreList();
		// A null month is dated today. Ann's 30 under 13-1 repeats a name and score already
		// present and is skipped, so the list holds 50, 40 and 30.
		list.AddScoreNSort("Ann", 30, null);
		list.AddScoreNSort("Bob", 50, "13-2");
		list.AddScoreNSort("Ann", 30, "13-1");
		list.AddScoreNSort("Ann", 40, "13-1");
		List<Highscore> scores = list.getLocalHighscore();
		assertEquals(3, scores.size());
		assertEquals(50, scores.get(0).getScore());
		assertEquals(40, scores.get(1).getScore());
		assertEquals(Highscore.createDate(), scores.get(2).getDate());
	}

	@Test
	public void serializedListReadsBackTheSame() {
		HighscoreList list = new HighscoreList();
		list.AddScoreNSort("Ann", 30, "13-1");
		list.AddScoreNSort("Bob", 50, "13-2");
		// The serialized text is split at commas for FromSerialize, and the hash read back must
		// match createHash of the score.
		HighscoreList back = list.FromSerialize(list.ToSerialize().split(","));
		assertEquals(list.ToSerialize(), back.ToSerialize());
		assertEquals("Bob", back.getLocalHighscore().get(0).getUsername());
		assertEquals(Highscore.createHash(50), back.getLocalHighscore().get(0).getHash());
	}
}
