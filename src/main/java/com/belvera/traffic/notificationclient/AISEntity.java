package com.belvera.traffic.notificationclient;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Used for keeping all the paramaters of a vessel and easily manipulate them. <br><br>
 * Holds the following parameters:<br>
 * <ul>
 * <li> user_ID  - MMSI-id </li>
 * <li> name -  Name of the vessel </li>
 * <li> imo_number - - </li>
 * <li> A, B, C, D - Used for knowing where the antennae is placed on the vessel. Gives exact vessel-position </li>
 * <li> latitude - Position of vessel ininteger form: latitude = (latitude*60*10000)</li>
 * <li> longitude - Position of vessel ininteger form: longitude = (longitude*60*10000)</li>
 * <li> source_type - Integer giving what kind of radio source. See \ref dataCoding  "data coding"  section</li>
 * <li> UTC - Time stamp for msg</li>
 * <li> COG - degrees, not radians</li>
 * <li> heading - degrees, not radians</li>
 * <li> length - length of ship</li>
 * <li> width - width of ship</li>
 * <li> type_of_shipandcargotype - type of ship and cargo. See \ref dataCoding  "data coding"  section</li>
 * </ul>
 */
public class AISEntity implements Comparable<AISEntity> {

    /**
     * This field is public, so writing it directly skips the name update done by setUserID.
     */
    public int user_ID;
    private boolean isOwn, isSelected;
    private int imo_number;
    private String name;
    private String ETA;
    private float max_draught;
    private String destination;
    private int speed_over_ground;
    /**
     * Positions are stored as minutes times 10000; for example, 59.5 degrees is 59.5*60*10000 =
     * 35700000. Both start at -1 until a position is set.
     */
    private int longitude, latitude;
    public int source_type;
    private int type_of_ship_and_cargo_type;
    private String call_sign;
    private int A, B, C, D;
    public long UTCSecond;
    private int cog, heading;
    private long timeStamp;
    private int length, width;
    private int nav_status;
    private boolean is_ais;
    private boolean isBaseStation;
    private String mailAddress;
    private boolean parent;
	private int BTA = -1;
	private int positionAccuracy = -1;
    /**
     * This starts at -128 rather than the -1 used for the other unset fields.
     */
    private int rateOfTurn = -128;
    private int aisClassType;
    private boolean distressCodeActive = false;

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

	public AISEntity(int user_ID) {
        isBaseStation = false;
        parent = false;
        isOwn = false;
        // idOfParent is set, but ids stays empty, so isIdOfParent returns false even for this
        // vessel's own user_ID until putIdOfParent is called.
        this.idOfParent = user_ID;
        A = 0;
        B = 0;
        C = 0;
        D = 0;
        UTCSecond = 0;
        is_ais = true;
        nav_status = -1;
        // These are placeholder dimensions used until real ones are set.
        length = 30;
        width = 8;
        timeStamp = System.currentTimeMillis();
        heading = 0;
        cog = 0;
        // Here -1 marks ship type, IMO number, draught and speed as not yet received.
        type_of_ship_and_cargo_type = -1;
        imo_number = -1;
        // The name defaults to the id as text; for example, id 123456789 gives "123456789".
        name = "" + user_ID;
        ETA = "N/A";
        max_draught = -1;
        destination = "N/A";
        speed_over_ground = -1;
        longitude = -1;
        latitude = -1;
        call_sign = "N/A";
        this.user_ID = user_ID;
        // New vessels start selected.
        isSelected = true;
        aisClassType = 1;
        // This uses "NA", while ETA, destination and call sign use "N/A", so checks for unset
        // values must test the right one.
        this.mailAddress = "NA";
    }
	
	 public long getUTCSecond() {
		return UTCSecond;
	}

	public void setUTCSecond(long uTCSecond) {
		UTCSecond = uTCSecond;
	}

	/**
     * Set this if vessel is base station
     *
     * @param isBaseStation true if base station
     */
    public void setIsBaseStation(boolean isBaseStation) {
        this.isBaseStation = isBaseStation;
    }

    /**
     * Base station?
     *
     * @return True if base station
     */
    public boolean isBaseStation() {
        return this.isBaseStation;
    }

    public int getAISClassType() {
        return aisClassType;
    }

    public void setAISClassType(int type) {
        aisClassType = type;
    }

    /**
     *
     * @param A- |\ |.. |
     * @param B- |.\ |.. |
     * @param C- |..\|.. |
     * @param D- |...\ |.. |
     */
    public void setABCD(int A, int B, int C, int D) {
        this.A = A;
        this.B = B;
        this.C = C;
        this.D = D;
    }

	/**
     * Used for keeping track if this is an AIS-vessel or a radar-ghost
     *
     * @param flag if true -> is AIS
     */
    public void setIsAIS(boolean flag) {
        is_ais = flag;
    }

    /**
     * used for checking if ais or not
     *
     * @return true if is ais
     */
    public boolean isAIS() {
        return is_ais;
    }

    /**
     * Time-Stamp for latest msg from vessel
     *
     * @param ts
     */
    public void setTimeStamp(long ts) {
        this.timeStamp = ts;
    }

    /**
     * Returns stored time-stamp in system
     *
     * @return time-stamp
     */
    public long getTimeStamp() {
        return this.timeStamp;
    }

    public void setCOG(int cog) {
        this.cog = cog;
    }

    public int getCOG() {
        return this.cog;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int h) {
        this.heading = h;
    }

    /**
     * Returns true if selected by user.
     *
     * @return
     */
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Sets the selected flag.
     *
     * @param isSelected
     */
    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setUserID(int u) {
        this.user_ID = u;
        // Only a name still equal to "0", left from an entity made with id 0, follows the new id;
        // a name set through setName is kept.
        if (name.equals("0")) {
            name = "" + u;
        }
    }

    public void setIsOwnVessel(boolean isOwn) {
        this.isOwn = isOwn;
    }

    public void setIMONumber(int i) {
        imo_number = i;
    }

    public void setCallSign(String s) {
        // Quotes, ampersands and angle brackets become spaces, so the string length stays the
        // same. A null argument throws NullPointerException.
        s = s.replace("'", " ");
        s = s.replace("&", " ");
        s = s.replace("\"", " ");
        s = s.replace("<", " ");
        s = s.replace(">", " ");
        //replacing  ' , & ,",< and > 
        s = s.replace("\ufffd", " ");
        call_sign = s;
    }

    public void setName(String s) {
        // This applies the same replacements as setCallSign, with the same length and null
        // behaviour.
        s = s.replace("'", " ");
        s = s.replace("&", " ");
        s = s.replace("\"", " ");
        s = s.replace("<", " ");
        s = s.replace(">", " ");
        s = s.replace("\ufffd", " ");
        name = s;
    }

    public void setETA(String s) {
        ETA = s;
    }

    public void setMaxDraught(float f) {
        max_draught = f;
    }

    public void setDestination(String s) {
        // This applies the same replacements as setCallSign, with the same length and null
        // behaviour.
        s = s.replace("'", " ");
        s = s.replace("&", " ");
        s = s.replace("\"", " ");
        s = s.replace("<", " ");
        s = s.replace(">", " ");
        s = s.replace("\ufffd", " ");
        destination = s;
    }

    public void setSpeedOverGround(int i) {
        speed_over_ground = i;
    }

    public void setLongitude(int i) {
        longitude = i;
    }

    public void setLatitude(int i) {
        latitude = i;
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
        return call_sign;
    }

    public int getType() {
        return this.type_of_ship_and_cargo_type;
    }

    public int getNavStatus() {
        return this.nav_status;
    }

    public int getIMONumber() {
        return imo_number;
    }

    public String getName() {
        return name;
    }

    public String getETA() {
        return ETA;
    }

    public float getMaxDraught() {
        return max_draught;
    }

    public String getDestination() {
        return destination;
    }

    public int getSpeedOverGround() {
        return speed_over_ground;
    }

    public int getLongitude() {
        return longitude;
    }

    public int getLatitude() {
        return latitude;
    }

    public boolean isOwn() {
        return isOwn;
    }

    public String toString() {
        return name;
    }

    public int compareTo(AISEntity o) {
        // This orders by display name only, so two vessels with the same name compare as equal and
        // a sorted set keeps only one of them.
        return this.getName().compareTo(o.getName());
    }
    private int idOfParent;

    /**
     * True if this vessel is a parent
     *
     * @return parent flag
     */
    public boolean isParent() {
        return this.parent;
    }

    public void setParent(boolean p) {
        this.parent = p;
    }

    /**
     * used for comparing vessels, needed since a single ship can send 2 mmsi
     * id's
     *
     * @param idOfParent
     * @return true if the id is registered for this ship
     */
    public boolean isIdOfParent(int idOfParent) {
        // Key and value are both the id, so the map serves as a thread-safe set.
        if (ids.containsKey(idOfParent)) {
            return true;
        }
        return false;
    }
    private ConcurrentHashMap<Integer, Integer> ids = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Used if a ship sends two MMSI ID's
     *
     * @param idOfParent
     */
    public void putIdOfParent(int idOfParent) {
        ids.put(idOfParent, idOfParent);
    }

    /**
     * This returns the live map, not a copy, so changes made by callers affect isIdOfParent.
     */
    public ConcurrentHashMap<Integer, Integer> getIds() {
        return ids;
    }

	/**
	 * @return the bTA
	 */
	public int getBTA() {
		return BTA;
	}

	/**
	 * @param bTA the bTA to set
	 */
	public void setBTA(int bTA) {
		BTA = bTA;
	}

	/**
	 * @return the positionAccuracy
	 */
	public int getPositionAccuracy() {
		return positionAccuracy;
	}

	/**
	 * @param positionAccuracy the positionAccuracy to set
	 */
	public void setPositionAccuracy(int positionAccuracy) {
		this.positionAccuracy = positionAccuracy;
	}

	public int getA() {
		return A;
	}

	public int getB() {
		return B;
	}

	public int getC() {
		return C;
	}

	public int getD() {
		return D;
	}

    public int getRateOfTurn() {
        return rateOfTurn;
    }

    public void setRateOfTurn(int rateOfTurn) {
        this.rateOfTurn = rateOfTurn;
    }
}
