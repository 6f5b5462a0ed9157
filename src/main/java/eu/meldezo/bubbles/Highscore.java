/*
 * Holds one score entry: username, score, a month string and a check string made from score mod
 * 23. The static createHash and createDate give the same values the constructors compute, so
 * GameActivity can send them without building an entry. Entries are equal on score and username
 * only, and compareTo puts higher scores first.
 */
package eu.meldezo.bubbles;

import java.util.Date;
import java.util.Objects;

class Highscore implements Comparable<Highscore>{

	public int getScore() {
		return score;
	}



	public String getUsername() {
		return username;
	}



	public String getDate() {
		return date;
	}



	public String getHash() {
		return hash;
	}



	public Highscore(String us, int sc)
	{
		username = us;
		score = sc;
		
		Date d = new Date();
		
		// Date counts years from 1900 and months from 0, so this yields years since 2000, a dash,
		// and the month 1–12 unpadded.
		date = d.getYear() + 1900 - 2000 + "-" + (d.getMonth() + 1);
				
		// Score 50 gives "4"; Java's remainder keeps the sign, so -5 gives "-5".
		hash = score%23 + "";
	}
	
	public Highscore(String us, int sc, String dt)
	{
		username = us;
		score = sc;
		date = dt;
				
		hash = score%23 + "";
	}
	
	/**
	 * Takes the hash as given, without checking it against the score.
	 */
	public Highscore(String us, int sc, String dt, String h)
	{
		username = us;
		score = sc;
		date = dt;
		hash = h;
	}
	
	public static String createHash(int score)
	{
		return score%23 + "";
	}
	
	public static String createDate()
	{
		Date d = new Date();
		
		return (d.getYear() + 1900 - 2000) + "-" + (d.getMonth() + 1);
	}
    
	private int score;
	private String username;
	private String date;
	private String hash;
	
	/**
	 * o must be a Highscore with a non-null username; date and hash are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		
		Highscore h =(Highscore)o;
		
		return h.getScore() == score && h.getUsername().equals(username);
		
	}

	@Override
	public int hashCode() {
		return Objects.hash(score, username);
	}

	/**
	 * A lower score compares as greater, e.g. 10 against 20 returns 1, so an ascending sort lists
	 * 20 first.
	 */
	@Override
	public int compareTo(Highscore another) {
		
		return score < another.score ? 1 : score == another.score ? 0:-1;
	}
	
}
