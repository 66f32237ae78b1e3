/*
 * Holds a vessel's name, mmsi, imo and four integers named A to D, all set once in the constructor
 * and read through getters. toString prints every field on its own line.
 */
package com.belvera.mqtt.entities;

public class InternalVesselStatic {
    private String name;
    private int mmsi;
    private int imo;
    /**
     * The four values are declared on one line and are stored and returned exactly as passed to
     * the constructor.
     */
    private int A,B,C,D;

    public InternalVesselStatic(String name, int mmsi, int imo, int a, int b, int c, int d) {
        this.name = name;
        this.mmsi = mmsi;
        this.imo = imo;
        A = a;
        B = b;
        C = c;
        D = d;
    }

    @Override
    public String toString() {
        // The text starts with a newline, puts each field on its own line ending in a comma, and
        // leaves the comma off the last line.
        String data = "\nname: "+name+",\n" +
                "mmsi: "+mmsi+",\n" +
                "imo: "+imo+",\n" +
                "A: "+A+",\n" +
                "B: "+B+",\n" +
                "C: "+C+",\n" +
                "D: "+D+"";
        return data;
    }

    public String getName() {
        return name;
    }

    public int getMmsi() {
        return mmsi;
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

    public int getImo() {
        return imo;
    }
}
