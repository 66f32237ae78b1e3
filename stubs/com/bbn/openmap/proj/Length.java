// Stand-in for OpenMap's com.bbn.openmap.proj.Length (the real OpenMap library cannot be had here):
// units of length on a sphere of radius 6378137 m, converted to and from radians of arc.
package com.bbn.openmap.proj;

public enum Length {

    METER(Mercator.PLANET_RADIUS_METERS),
    NM(Mercator.PLANET_RADIUS_METERS / 1852.0);

    private final double unitsPerRadian;

    Length(double unitsPerRadian) {
        this.unitsPerRadian = unitsPerRadian;
    }

    public float toRadians(float value) {
        return (float) (value / unitsPerRadian);
    }

    public double toRadians(double value) {
        return value / unitsPerRadian;
    }

    public double fromRadians(double radians) {
        return radians * unitsPerRadian;
    }
}
