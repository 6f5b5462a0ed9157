/*
 * Keeps app-wide settings and the highscore list in static fields, saves them as line-based text
 * files in a private app directory, and sends enter and leave usage events on background threads.
 * serializeHighscore writes the list's serialized form as one line, and localHighscoreExists reads
 * it back by joining the lines and splitting on commas before rebuilding it with FromSerialize.
 * The settings file holds four lines (username, sound, vibration, tips), and settingsExist reads
 * them back in that order. The id is created on first use, so every event carries it.
 */
package eu.meldezo.bubbles;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

public class MyApp extends Application{
	/**
	 * These are static so activities can read and write them without a reference to the
	 * application. settingsExist fills them from disk, and serializeProperties calls toString on
	 * each, so they must all be set before a save.
	 */
	public static Boolean sound,vibration,tips;
	public static String username;
	public static Highscore selectedHighscore;
	public static Boolean highscoreCorrupt = false;
	public static String id;
	public static String analyticsID = "UA-00000000-0";
	private final String FILE_HIGHSCORE = "data.bin"
			, FILE_CONFIGS = "config.bin",DIR="data";
	private File dir,file;
	public static HighscoreList localHighscore;
	private String localHighscoreString;
	
	public MyApp()
	{
		// Starts with an empty list, so localHighscore holds a list even when no file has been
		// loaded.
		localHighscore = new HighscoreList();
	}
	
	public static void setId()
	{
		// Produces decimal text for a value from 0 to 99999, for example "4217". It is set only
		// while id is null, so it stays fixed for as long as the static field lives.
		id = String.valueOf(new Random().nextInt(100000));
	}
	
	public static void enterClass(String _class)
	{
		if(id == null)
			setId();
		
		// The Statistic is built on the caller's thread, so its timestamp is the moment of this
		// call. The POST then runs on a new thread so the caller does not wait on the network.
		Statistic statistic = new Statistic(_class,"Enter");
		Thread sendClass = new Thread(statistic);
		sendClass.start();		
	}
	
	public static void leaveClass(String _class)
	{
		if(id == null)
			setId();
		
		Statistic statistic = new Statistic(_class,"Leave");
		Thread sendClass = new Thread(statistic);
		sendClass.start();		
	}
	
	/**
	 * Joins every line with no separator, so line breaks are dropped: a file holding "a,b\n" reads
	 * back as "a,b". On a read error it shows a long toast and leaves localHighscoreString
	 * unchanged. Closing the reader in finally also closes FIS.
	 */
	private void loadFile(FileInputStream FIS)
	{
		BufferedReader br=new BufferedReader(new InputStreamReader(FIS));
		String zeile=null;
		try {
			String buffer="";
			
			while ((zeile=br.readLine())!=null) {
				buffer+=zeile;
			}
			localHighscoreString = buffer;
			
		} catch (IOException e) {
			Toast.makeText(this , "Fehler beim Lesen des Verlaufs!", Toast.LENGTH_LONG).show();
			e.printStackTrace();   
		} finally{
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public void serializeHighscore()	{		
		// Serializing first makes the stored string match the list at the moment of saving.
		localHighscoreString = localHighscore.ToSerialize();
		dir = getDir(DIR, Context.MODE_PRIVATE);

        file = new File(dir,FILE_HIGHSCORE);
        // One entry, so the file holds a single line followed by a newline.
        String[] stringlist = {localHighscoreString};
        FileWriter fw;
		try {
			fw = new FileWriter(file);
			saveFile(fw,stringlist);
		} catch (IOException e1) {
			e1.printStackTrace();
		}	
	} 
	public void serializeProperties(){
		// The write is skipped while username is null; an empty string still counts and is saved.
		// The line order here must match the read order in settingsExist.
		if(username != null){
			dir = getDir(DIR, Context.MODE_PRIVATE);
	        file = new File(dir,FILE_CONFIGS);
	        String[] stringlist = {username,sound.toString(),vibration.toString(),tips.toString()};
	        FileWriter fw;
			try {
				fw = new FileWriter(file);
				saveFile(fw,stringlist);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
		
	/**
	 * Writes each entry followed by "\n". The writer is closed in finally even when a write fails.
	 * FileWriter truncates on open, so each save replaces the old contents.
	 */
	private void saveFile(FileWriter fw,String[] stringlist)
	{
		try {
			for(int i=0; i<stringlist.length;i++)
			{
				fw.write(stringlist[i]);
				fw.write("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fw != null)
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Returns true when the file opens, and then also replaces localHighscore with the parsed
	 * list. It returns false when the file cannot be opened.
	 */
	public boolean localHighscoreExists()
	{
		FileInputStream FIS;
		dir = getDir(DIR, Context.MODE_PRIVATE);
        file = new File(dir,FILE_HIGHSCORE);
		try {
			FIS = new FileInputStream(file);
			loadFile(FIS);
	        
	        String[] stringlist = localHighscoreString.split(",");
	        localHighscore = new HighscoreList();
	        localHighscore = localHighscore.FromSerialize(stringlist);			
			
			return true;
		} catch (FileNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Reads four lines by position. Boolean.valueOf gives false for a missing line or any text
	 * other than "true" (case ignored), so a short file gives false flags instead of an error.
	 * Returns false when the file cannot be opened or a read fails.
	 */
	public boolean settingsExist(){
		FileInputStream FIS;
		dir = getDir(DIR, Context.MODE_PRIVATE);
        file = new File(dir,FILE_CONFIGS);
		try {
			FIS = new FileInputStream(file);
			BufferedReader br=new BufferedReader(new InputStreamReader(FIS));
			try{
			username = br.readLine();
			sound = Boolean.valueOf(br.readLine());
			vibration = Boolean.valueOf(br.readLine());
			tips = Boolean.valueOf(br.readLine());
			if(tips == null)
				tips = true;
			return true;
			} catch (IOException e) {
				e.printStackTrace();   
			}finally{
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;		
	}
	

}
