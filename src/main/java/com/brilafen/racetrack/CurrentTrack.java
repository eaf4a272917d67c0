/*
 * Holds the loaded track and screen metrics in static fields shared by the game; initialize turns
 * the CSV rows in stringList into the integer grid list and the computer player paths in
 * comPlayer.
 */
package com.brilafen.racetrack;

import java.util.List;

public class CurrentTrack {
	public static int densityDpi;
	public static int screenHeight;
	public static int screenWidth;
	public static int[][] list=null;
	public static List<String []> stringList=null;
	public static String [] currentString=null;
	public static int width;
	public static int height;
	public static int [][] comPlayer=null;
	public static int best=0;
	public static int level;
	public static int track;
	static int trackId;
	static int y=0;
	static int x=0;
	static String trackName=null;
	static String trackNameFull=null;
	public static void initialize(){
		String[] first=stringList.get(0);
		// Both dimensions come from the first row's length, so the grid is read as square and list
		// is indexed [x][y].
		width=first.length;
		height=first.length;
		list=new int[width][height];
		for(y=0;y<height;y++){
			currentString=stringList.get(y);
			for(x=0;x<width;x++){
				list[x][y]=Integer.parseInt(currentString[x]);
			}
		}
		// six computer player rows follow the track grid
		comPlayer=new int[6][width+1];
		for(y=0;y<6;y++){
			currentString=stringList.get(height+y);
			for(x=0;x<width;x++){
				comPlayer[y][x]=Integer.parseInt(currentString[x]);
			}
			// Each path ends with one extra column set to 0.
			comPlayer[y][width]=0;
		}
	}	
}
