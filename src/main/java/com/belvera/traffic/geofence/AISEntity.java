/*
 * Holds the last known data of one vessel or station, keyed by user_ID, plus a concurrent set of
 * parent ids that records which parents have reported it. The constructor fills every field with a
 * placeholder such as -1, "N/A" or the id as text, so a caller can tell an unset value from a real
 * one. The setters for name, call sign and destination replace a fixed set of characters with
 * spaces before storing. setABCD and setMaxDraught ignore zero input, so a later empty report does
 * not wipe an earlier value. Entities print and sort by name, and several fields are public and
 * can be written without the setters.
 */
package com.belvera.traffic.geofence;

import java.util.concurrent.ConcurrentHashMap;

public class AISEntity implements Comparable<AISEntity> {
	public long getUTCSecond() {
		return UTCSecond;
	}

	public void setUTCSecond(long uTCSecond) {
		UTCSecond = uTCSecond;
	}

	/**
	 * Public, so code can change the id without setUserID and without the name update done there.
	 */
	public int user_ID;
	private String name;
	private String call_sign;
	private int imo_number;
	private int type_of_ship_and_cargo_type;
	private String destination;
	private String ETA;
	private float max_draught;
	private int latitude;
	private int longitude;
	private boolean isOwn;
	private int speed_over_ground;
	private int heading;
	private long timeStamp;
	private boolean isSelected;
	private int cog;
	
	private boolean distressCodeActive = false;
	
	public boolean isVesselTimeStampOutOfDate() {
		return isVesselTimeStampOutOfDate;
	}
	public void setIsTimeStampOutOfDate(boolean isOutOfDate) {
		this.isVesselTimeStampOutOfDate = isOutOfDate;
	}

	private int nav_status;
	/**
	 * Public and 0 until setABCD gets at least one nonzero value.
	 */
	public int A, B, C, D;
	public int source_type;
	
	/**
	 * Public twin of the get/setUTCSecond pair above; both paths touch the same value.
	 */
	public long UTCSecond;
	private boolean is_ais;
	
	private boolean isBaseStation;
	private String mailAddress;
	
	/**
	 * Starts with the wall-clock time as timestamp, the selection flag on, class type 1 and
	 * idOfParent equal to the entity's own id. The name starts as the id in decimal, so new
	 * AISEntity(257000000) prints as "257000000" until setName is called.
	 */
	public AISEntity(int user_ID) {
		this.isBaseStation = false;
		this.parent = false;
		this.isOwn = false;
		this.idOfParent = user_ID;
		this.A = 0;
		this.B = 0;
		this.C = 0;
		this.D = 0;
		this.UTCSecond = 0;
		this.is_ais = true;
		this.nav_status = -1;
		this.timeStamp = System.currentTimeMillis();
		this.heading = 0;
		this.cog = 0;
		this.type_of_ship_and_cargo_type = -1;
		this.imo_number = -1;
		this.name = "" + user_ID;
		this.ETA = "N/A";
		this.max_draught = -1;
		this.destination = "N/A";
		this.speed_over_ground = -1;
		this.longitude = -1;
		this.latitude = -1;
		this.call_sign = "N/A";
		this.user_ID=user_ID;
		this.isSelected = true;
		this.AIS_classType = 1;
		this.mailAddress = "NA";
	}
	public boolean isDistressCodeActive() {
		return distressCodeActive;
	}
	public void setDistressCodeActive(boolean distressCodeActive) {
		this.distressCodeActive = distressCodeActive;
	}
	
	public String getMailAddress() {
		return mailAddress;
	}
	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}
	public void setIsBaseStation(boolean isBaseStation) {
		this.isBaseStation = isBaseStation;
	}
	public boolean isBaseStation() {
		return isBaseStation;
	}
	private int AIS_classType;
	
	public int getAISClassType() {
		return AIS_classType;
	}
	
	public void setAISClassType(int type) {
		AIS_classType = type;
	}
	
	/**
	 * Applies all four only if at least one is nonzero. A call with (0,0,0,0) keeps the previous
	 * values, while (0,0,3,0) replaces all four, so A, B and D become 0.
	 */
	public void setABCD(int A, int B, int C, int D) {
		if(A != 0 || B != 0 || C != 0 || D != 0) {
			this.A = A;
			this.B = B;
			this.C = C;
			this.D = D;
		}
	}
	
	public void setIsAIS(boolean is_ais) {
		this.is_ais = is_ais;
	}
	
	public boolean isAIS() {
		return this.is_ais;
	}
	
	public void setTimeStamp(long ts) {
		this.timeStamp=ts;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public void setCOG(int cog) {
		this.cog = cog;
	}
	
	public int getCOG() {
		return cog;
	}
	public int getHeading() {
		return heading;
	}

	public void setHeading(int heading) {
		this.heading = heading;
	}
	
	public boolean isSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	/**
	 * The name follows the new id only while it is exactly "0". new AISEntity(0) then setUserID(5)
	 * gives name "5", but new AISEntity(3) then setUserID(5) keeps name "3".
	 */
	public void setUserID(int user_ID) {
		this.user_ID = user_ID;
		if(this.name.equals("0"))
			this.name = "" + user_ID;
	}
	
	public void setIsOwnVessel(boolean isOwn) {
		this.isOwn = isOwn;
	}
	
	public void setIMONumber(int imo_Number) {
		this.imo_number = imo_Number;
	}
	
	/**
	 * Each listed character becomes a single space, so the length is unchanged. A null argument
	 * throws NullPointerException from replace before anything is stored.
	 */
	public void setCallSign(String call_Sign) {
		call_Sign = call_Sign.replace("'", " ");
		call_Sign = call_Sign.replace("&", " ");
		call_Sign = call_Sign.replace("\"", " ");
		call_Sign = call_Sign.replace("<", " ");
		call_Sign = call_Sign.replace(">", " ");
		call_Sign = call_Sign.replace("¤", " ");
		this.call_sign = call_Sign;
	}
	
	/**
	 * Same replacement as setCallSign. The stored name also drives toString and compareTo, so
	 * renaming changes the sort position.
	 */
	public void setName(String user_Name) {
		user_Name = user_Name.replace("'", " ");
		user_Name = user_Name.replace("&", " ");
		user_Name = user_Name.replace("\"", " ");
		user_Name = user_Name.replace("<", " ");
		user_Name = user_Name.replace(">", " ");
		user_Name = user_Name.replace("¤", " ");
		this.name = user_Name;
	}
	
	public void setETA(String ETA_) {
		this.ETA = ETA_;
	}
	
	/**
	 * Zero is dropped and the earlier value, -1 by default, is kept. Negative values are stored.
	 */
	public void setMaxDraught(float max_Draught) {
		if(max_Draught != 0) {
			this.max_draught = max_Draught;
		}
	}
	
	public void setDestination(String destination_) {
		destination_ = destination_.replace("'", " ");
		destination_ = destination_.replace("&", " ");
		destination_ = destination_.replace("\"", " ");
		destination_ = destination_.replace("<", " ");
		destination_ = destination_.replace(">", " ");
		destination_ = destination_.replace("¤", " ");
		this.destination = destination_;
	}
	
	public void setSpeedOverGround(int speed_over_ground_) {
		this.speed_over_ground = speed_over_ground_;
	}
	
	public void setLongitude(int longitude_) {
		this.longitude = longitude_;
	}
	
	public void setLatitude(int latitude_) {
		this.latitude = latitude_;
	}
	
	public void setTypeOfShip(int type) {
		this.type_of_ship_and_cargo_type = type;
	}
	
	public void setNavStatus(int nav_status) {
		this.nav_status = nav_status;
	}
	
	public int getUserID() {
		return this.user_ID;
	}
	
	public String getCallSign() {
		return this.call_sign;
	}
	
	public int getType() {
		return this.type_of_ship_and_cargo_type;
	}
	
	public int getNavStatus() {
		return this.nav_status;
	}
	
	public int getIMONumber() {
		return this.imo_number;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getETA() {
		return this.ETA;
	}
	
	public float getMaxDraught() {
		return this.max_draught;
	}
	
	public String getDestination() {
		return this.destination;
	}
	
	public int getSpeedOverGround() {
		return this.speed_over_ground;
	}
	
	public int getLongitude() {
		return this.longitude;
	}
	
	public int getLatitude() {
		return this.latitude;
	}
	
	public boolean isOwn() {
		return this.isOwn;
	}
	
	public String toString() {
		return this.name;
	}
	
	/**
	 * Plain String order on the names, case-sensitive, so two entities with the same name compare
	 * as equal whatever their ids. Default names are digits compared as text, so "10" sorts before
	 * "9".
	 */
	public int compareTo(AISEntity o) {
		return this.getName().compareTo(o.getName());
	}

	private boolean parent;
	private int idOfParent;

	private int grossTonnage = -1;

	private int positionAccuracy = -1;

	/**
	 * Read and written through two accessor pairs,
	 * isVesselTimeStampOutOfDate/setIsTimeStampOutOfDate and
	 * isIsVesselTimeStampOutOfDate/setIsVesselTimeStampOutOfDate.
	 */
	private boolean isVesselTimeStampOutOfDate = false;

	private String lastUpdateKey = "NA";

	private String flag = "NA";


	public boolean isParent() {
		return this.parent;
	}
	public void setParent(boolean bool) {
		this.parent=bool;
	}
	
	/**
	 * Looks the id up in the ids map that the two put methods fill.
	 */
	public boolean isIdOfParent(int id) {
		return this.ids.containsKey(id);
	}
	
	/**
	 * Used as a thread-safe set: each key maps to itself, so adding the same id twice leaves one
	 * entry.
	 */
	private ConcurrentHashMap<Integer, Integer> ids = new ConcurrentHashMap<Integer, Integer>();
	/**
	 * Stays -1 until putIdOfParent is first called; putIdOfParentWithoutUpdate never changes it.
	 */
	private int lastUpdatedParent=-1;
	public void putIdOfParent(int idOfParent) {
		this.lastUpdatedParent = idOfParent;
		this.ids.put(idOfParent, idOfParent);
	}
	public void putIdOfParentWithoutUpdate(int idOfParent) {
		this.ids.put(idOfParent, idOfParent);
	}
	/**
	 * Returns the live map, so entries added or removed by the caller change this entity's parent
	 * set.
	 */
	public ConcurrentHashMap<Integer,Integer> getIds() {
		return ids;
	}
	public int getGrossTonnage() {
		return grossTonnage;
	}
	public void setGrossTonnage(int grossTonnage) {
		this.grossTonnage = grossTonnage;
	}
	public int getPositionAccuracy() {
		return positionAccuracy;
	}
	public void setPositionAccuracy(int positionAccuracy) {
		this.positionAccuracy = positionAccuracy;
	}
	public String getLastUpdateKey() {
		return lastUpdateKey;
	}
	public void setLastUpdateKey(String lastUpdateKey) {
		this.lastUpdateKey = lastUpdateKey;
	}
	public int getLastUpdatedParent() {
		return lastUpdatedParent;
	}
	public boolean isIsVesselTimeStampOutOfDate() {
		return isVesselTimeStampOutOfDate;
	}
	public void setIsVesselTimeStampOutOfDate(boolean isVesselTimeStampOutOfDate) {
		this.isVesselTimeStampOutOfDate = isVesselTimeStampOutOfDate;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	
}
