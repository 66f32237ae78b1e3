/*
 * Callback target told when a tracked vessel arrives, stays inside or departs.
 */
package com.belvera.traffic.geofence;

public interface AISEventReceiver {
	public void vesselArrived(AISStateEntity entity);
	public void vesselDepartured(AISStateEntity entity, boolean inRangeForCharge);
	public void vesselInsideArea(AISStateEntity entity);
}
