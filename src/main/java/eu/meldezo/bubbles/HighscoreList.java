/*
 * Holds a player's highscores in memory as a list of Highscore entries, skipping any entry whose
 * username and score are both already present. The AddScoreNSort variants sort after each insert
 * using Highscore's natural ordering, while AddScore only appends. ToSerialize writes each entry
 * as four "----"-separated fields followed by ",", and FromSerialize rebuilds a fresh list from
 * such records after the caller has split them.
 */
package eu.meldezo.bubbles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class HighscoreList 
{
	private ArrayList<Highscore> localHighscore = new ArrayList<Highscore>(); 

	public ArrayList<Highscore> getLocalHighscore() {
		return localHighscore;
	}
	
	public void AddScoreNSort(String us, int sc, String dt)
	{
		Highscore h = new Highscore(us,sc);
		if(HighscoreExists(h)){
			return; // Do not add if the highscore/score is already in there
		}
		
		String s="";
		if(dt == null)
			s = createDate();
		else
			s = dt;
		
		localHighscore.add(new Highscore(us,sc, s));
		Sort();
	}
	
	public void AddScoreNSort(String us, int sc, String dt, String h)
	{
		Highscore hi = new Highscore(us,sc);
		if(HighscoreExists(hi)){
			return; // Do not add if the highscore/score is already in there
		}
		
		String s="";
		if(dt == null)
			s = createDate();
		else
			s = dt;
		
		localHighscore.add(new Highscore(us,sc, s, h));
		Sort();
	}
	
	/**
	 * Appends without sorting, so callers that need order must call Sort afterwards.
	 */
	public void AddScore(String us, int sc, String dt){
		Highscore h = new Highscore(us,sc);
		if(HighscoreExists(h))
			return;

		String s="";
		if(dt == null)
			s = createDate();
		else
			s = dt;

		localHighscore.add(new Highscore(us,sc, s));
	}
	
	public static String createDate(){
		Date d = new Date();
		// concatenate year and month number 
		return String.valueOf(d.getYear() + 1900 - 2000)+"-"+String.valueOf(d.getMonth() + 1);
	}
	
	public Boolean HighscoreExists(Highscore h){
		for(Highscore e :localHighscore){
			if(e.getUsername().equals(h.getUsername()) && e.getScore() == h.getScore())
				return true;
		}
		return false;
	}
	
	public void Sort()
	{
		Collections.sort(localHighscore);
	}

	public int Count()
	{
		return localHighscore.size();
	}

	public String[] GetHighscoreListStringArray()
	{
		String[] s = new String[localHighscore.size()];
		int i = 0;
		for(Highscore h : localHighscore)
		{
			s[i] = h.getUsername() + "," +  h.getScore();
			i++;
		}
		return s;
	}

	public String ToSerialize()
	{
		String localHighscoreString = "";
		for(Highscore h : localHighscore)
		{
			localHighscoreString += h.getUsername() + "----" + h.getScore() + "----" + h.getDate() + "----" + h.getHash() + ",";
		}
		return localHighscoreString; 
	}
	
	public HighscoreList FromSerialize(String[] s){
		HighscoreList h = new HighscoreList();
		for(String s1 : s){
			String[] str = s1.split("----");
			// Every record needs at least four fields and an integer score. Otherwise the split or
			// parseInt throws, and the exception escapes to the caller.
			h.AddScoreNSort(str[0], Integer.parseInt(str[1]), str[2], str[3]);
		}
		return h;
	}
}
