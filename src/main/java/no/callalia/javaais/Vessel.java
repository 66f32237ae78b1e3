/*
 * Plain mutable holder for one vessel's identity, position and motion values, set and read through
 * paired accessors with no checks or conversions.
 */
package no.callalia.javaais;

public class Vessel {

	/**
	 * Every field starts at the Java default, 0 for numbers and null for name, so an unset value
	 * reads the same as a real zero.
	 */
	private int mmsi;

	private int imo;

	private int type;

	private String name;

	/**
	 * Stored exactly as passed to setTimestamp; nothing here fixes its unit.
	 */
	private long timestamp;

	private double latitude;

	private double longitude;

	private double sog;

	private double cog;

	private double heading;

	public Vessel() {
	}

	public int getMmsi() {
		return mmsi;
	}

	public void setMmsi(int mmsi) {
		this.mmsi = mmsi;
	}

	public int getImo() {
		return imo;
	}

	public void setImo(int imo) {
		this.imo = imo;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getSog() {
		return sog;
	}

	public void setSog(double sog) {
		this.sog = sog;
	}

	public double getCog() {
		return cog;
	}

	public void setCog(double cog) {
		this.cog = cog;
	}

	public double getHeading() {
		return heading;
	}

	public void setHeading(double heading) {
		this.heading = heading;
	}
}
