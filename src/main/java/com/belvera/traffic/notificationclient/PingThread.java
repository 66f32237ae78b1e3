/*
 * Logs, per position cell, what share of pings to the server got a reply, and keeps the log in a
 * text file under the user's home directory. startThread runs this object on its own thread. Every
 * sleepTime that thread truncates the own ship's position to a three-decimal cell and reloads the
 * log from disk. If the cell is missing or its entry is older than deltaTime, it calls ping,
 * stores the result and rewrites the whole file. The map from the last pass is kept for
 * getRegisteredPingResults.
 */
package com.belvera.traffic.notificationclient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class PingThread implements Runnable{

	/* Sleep 30 seconds */
	private long sleepTime = 30000;
	
	/* Delta time between new ping result for same area */
	private long deltaTime = 7l* 24l * 60l * 60l * 1000l;
	
	private String ipAddress = Main.SERVER_URL;
	
	/**
	 * Keyed by "lat#lon", each truncated to three decimals. After each check in run, the map is
	 * replaced as a whole rather than updated in place.
	 */
	private HashMap<String, PingResult> registeredPingResults;
	
	/**
	 * Loads the existing log so results are available before the first check. Any read or parse
	 * failure leaves an empty map rather than failing construction.
	 */
	public PingThread() {
		try {
			this.registeredPingResults = getRegisteredResults();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.registeredPingResults = new HashMap<String, PingResult>();
		}
	}
	
	public void startThread() {
		
		boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
		
		// The thread is started only on Windows, because ping uses the Windows "-n" option and
		// parses "Received = " output.
		if (isWindows) {
			Thread t = new Thread(this);
			t.start();
		}else {
			System.out.println("[INFO] "+new Date(System.currentTimeMillis())+" Ping routine not yet supported on this platform, will not start thread.");
		}
	}
	
	public void run() {
		// Each pass sleeps first, so the first check comes 30 seconds after start. Any exception
		// is printed and the loop goes on to the next pass.
		while(true) {
			try {
				Thread.sleep(sleepTime);
				if(Context.PING_ACTIVATED) {
					if(NMEAHandler.getInstance().isOwnDataIsSet()) {
						AISEntity ship = NMEAHandler.getInstance().getOwnShip();
						
						
						DecimalFormat threeDecimals = new DecimalFormat("###0.000");
						threeDecimals.setRoundingMode(RoundingMode.DOWN);
						
						float lat = ((float) ship.getLatitude())/600000f;
						float lon = ((float) ship.getLongitude())/600000f;
						
						
						// Truncates rather than rounds: 59.91387 formats as "59.913", so every
						// position in the same 0.001 cell gets the same key. The comma replacement
						// lets parseFloat accept output from locales that use a decimal comma.
						float latKey = Float.parseFloat(threeDecimals.format(lat).replace(",","."));
						float lonKey = Float.parseFloat(threeDecimals.format(lon).replace(",","."));
						String key = latKey +"#" +lonKey;
						long time = System.currentTimeMillis();
						HashMap<String,PingResult> map = getRegisteredResults();
						if(map.containsKey(key)) {
							PingResult pRes = map.get(key);
							long timeOfRegistered = pRes.getTimeStamp();
							long delta = time - timeOfRegistered;
							// Pings again only when the stored entry is more than seven days
							// (604,800,000 ms) old.
							if(delta > deltaTime ) {
								PingResult updatedResult = new PingResult(lat, lon, time, ping());
								map.put(key, updatedResult);
								writePingResultToFile(map);
							}
						}else {
							PingResult updatedResult = new PingResult(lat, lon, time, ping());
							map.put(key, updatedResult);
							writePingResultToFile(map);
						}
						this.registeredPingResults = map;
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private HashMap<String,PingResult> getRegisteredResults() throws Exception{
		DecimalFormat threeDecimals = new DecimalFormat("###0.000");
		threeDecimals.setRoundingMode(RoundingMode.DOWN);
		HashMap<String,PingResult> map = new HashMap<String,PingResult>();
		File directory = new File(System.getProperty("user.home") + "/ferry/coverage");
		if(!directory.exists()) directory.mkdirs();
		File coverageFile = new File(System.getProperty("user.home") + "/ferry/coverage/log.clf");
		if(!coverageFile.exists()) coverageFile.createNewFile();
		
		try (BufferedReader reader = new BufferedReader(new FileReader(coverageFile))) {
			String line = reader.readLine();
			while(line != null) {
				// Each line is timestamp#lat#lon#result, as writePingResultToFile writes it. A
				// short or non-numeric line throws and aborts the whole load. A later line with
				// the same cell key replaces an earlier one.
				String[] data = line.split("#");
				long timeOfRegistered = Long.parseLong(data[0]);
				float latOfRegistered = Float.parseFloat(data[1]);
				float lonOfRegistered = Float.parseFloat(data[2]);
				int resultOfRegistered = Integer.parseInt(data[3]);
				float latKey = Float.parseFloat(threeDecimals.format(latOfRegistered).replace(",","."));
				float lonKey = Float.parseFloat(threeDecimals.format(lonOfRegistered).replace(",","."));
				String key = latKey +"#" +lonKey;
				PingResult pRes = new PingResult(latOfRegistered, lonOfRegistered, timeOfRegistered, resultOfRegistered);
				map.put(key, pRes);
				line = reader.readLine();
			}
		}
		return map;
	}

	private void writePingResultToFile(HashMap<String,PingResult> updated) throws Exception{
		Iterator<String> it = updated.keySet().iterator();
		// append is false, so the file is replaced by every entry in the map, in HashMap order.
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File(System.getProperty("user.home") + "/ferry/coverage/log.clf"),false));
		while(it.hasNext()) {
			PingResult pRes = updated.get(it.next());
			String toFile = pRes.getTimeStamp()+"#"+pRes.getLat()+"#"+pRes.getLon()+"#"+pRes.getResult();
			writer.write(toFile);
			writer.newLine();
		}
		writer.close();
	}
	
	/* Works only for Windows */
	private int ping() throws Exception{
		float sent = 4;
		ProcessBuilder processBuilder = new ProcessBuilder("ping", "-n", ""+ (int) sent, Main.SERVER_URL);        
		Process proc = processBuilder.start();
		BufferedReader inputStream = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		String line = "";
		float received = 0;
		// Commas are stripped first. For "Received = 3, Lost = 1" the split's third token is "3",
		// giving 3/4*100 = 75. If no such line appears, received stays 0 and 0 is returned.
		while((line=inputStream.readLine()) != null) {
			line = line.replace(",", "");
			if(line.contains("Received = ")) {
				received = Float.parseFloat(line.substring(line.indexOf("Received = ")).split(" ")[2]);
			}
		}
		inputStream.close();
		proc.getErrorStream().close();
		proc.getOutputStream().close();
		proc.waitFor();
		int percentage = (int) ((received/sent) * 100);
		return percentage;	
	}

	public HashMap<String,PingResult> getRegisteredPingResults(){
		return registeredPingResults;
	}
	
}
