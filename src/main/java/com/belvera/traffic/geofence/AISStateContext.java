/*
 * Tracks, per vessel, event, owner and area, whether a vessel has arrived in and left a geofenced
 * area, and tells an AISEventReceiver. analyzeMessage takes one position report at a time. It
 * compares inside/outside with the previous report, needs two reports in a row before it confirms
 * an entry or exit, and checks speed, minimum dwell time and an optional parent event before
 * firing arrival, inside or departure callbacks. State lives in a ConcurrentHashMap under a key
 * built the same way in three methods. An optional background thread started by startCleanUpThread
 * calls run, which drops states whose last report is older than the lost-signal limit and reports
 * those as departures.
 */
package com.belvera.traffic.geofence;

import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class AISStateContext implements Runnable {
	
	private AISEventReceiver eventReceiver;
	/**
	 * Keys are mmsi + event name + owner + area name joined as text; analyzeMessage,
	 * stateListContainsKey and callers of removeEvent must build them the same way.
	 */
	private ConcurrentHashMap<String, AISStateEntity> stateMap;
	private volatile boolean shouldCleanUpStates;
	/**
	 * maxLostSignalValue defaults to 7200000 ms (120 min).
	 */
	private long cleanUpStateInterval, maxLostSignalValue;
	private boolean debug;
	
	public AISStateContext() {
		stateMap = new ConcurrentHashMap<String, AISStateEntity>();
		maxLostSignalValue = 7200000;
		cleanUpStateInterval = 60000;
		debug = false;
	}
	
	/**
	 * Uses the caller's map directly, so states stay shared with whoever passed it in.
	 */
	public AISStateContext(ConcurrentHashMap<String, AISStateEntity> stateMap) {
		this.stateMap = stateMap;
		maxLostSignalValue = 7200000;
		cleanUpStateInterval = 60000;
		debug = false;
	}
	
	public void setEventReceiver(AISEventReceiver eventReceiver) {
		this.eventReceiver = eventReceiver;
	}
	
	public void enableDebug(boolean enable) {
		this.debug = enable;
	}
	
	public ConcurrentHashMap<String, AISStateEntity> getStateMap() {
		return stateMap;
	}
	/**
	 * A child event, one whose parent event name is not "NA", is ignored until the parent event
	 * has state for the same vessel and owner. The timestamp and the area settings are refreshed
	 * before the drift check, so even a report that is ignored as drift keeps the state alive for
	 * the cleanup thread.
	 */
	public void analyzeMessage(String areaName, String eventName, String eventOwner, boolean currentPositionInsideArea,
			int mmsiOfVessel, String nameOfVessel, int currentVesselSpeed, long minTimeWithinArea, boolean speedMustBeZeroToStart, LatLonPoint.Double position, boolean denyDrifting, int maxDriftDistance, String nameOfParentEvent, String nameOfParentArea, boolean skipDriftCheck) {
		String key = "" + mmsiOfVessel + "" + eventName + "" + eventOwner + "" + areaName;
		if (!nameOfParentEvent.equals("NA")) {
			String keyOfParentEvent = "" + mmsiOfVessel + "" + nameOfParentEvent + "" + eventOwner + "" + nameOfParentArea;
			if (!stateMap.containsKey(keyOfParentEvent))
				return;
		}
		AISStateEntity state = stateMap.get(key);
		if (state == null) {
			state = new AISStateEntity(mmsiOfVessel, nameOfVessel, areaName, eventOwner, eventName);
			stateMap.put(key, state);
		}
		long currentTime = System.currentTimeMillis();
		state.setTimeStamp(currentTime);
		state.setMinTimeWithinArea(minTimeWithinArea);
		state.setSpeedMustBeZeroToStart(speedMustBeZeroToStart);
		state.setDenyDrifting(denyDrifting);
		state.setMaxDriftDistance(maxDriftDistance);
		// Drift filter: the previous report was inside, this one is outside, and both speeds are
		// under 5. If the vessel is still within maxDriftDistance metres of the last stored
		// position, the report is dropped and the inside state is kept.
		if(denyDrifting && !skipDriftCheck) {
			if(state.isLastPositionInside() && !currentPositionInsideArea && state.getCurrentSpeed() < 5 && currentVesselSpeed < 5) {
				double distanceFromStartInRadians = state.getLastRecordedPosition().distance(position);
				Length meters = Length.METER;
				// distance() gives an angle in radians on the sphere; Length.METER turns it into
				// metres for comparison with maxDriftDistance.
				double distanceFromStart = meters.fromRadians(distanceFromStartInRadians);
				if(distanceFromStart < maxDriftDistance) {
					return;
				}
			}
		}
		state.setLastRecordedPosition(position);
		int recordedMaxSpeed = state.getMaxSpeed();
		int recordedMinSpeed = state.getMinSpeed();
		state.setCurrentSpeed(currentVesselSpeed);
		if (currentVesselSpeed > recordedMaxSpeed) {
			state.setMaxSpeed(currentVesselSpeed);
		}
		// -1 marks "no minimum yet", so the first report always sets it.
		if (recordedMinSpeed == -1 || currentVesselSpeed < recordedMinSpeed) {
			state.setMinSpeed(currentVesselSpeed);
		}
		// Must be read before setLastPositionInside overwrites it; the four cases below depend on
		// the previous and current flags together.
		boolean prevPositionInsideArea = state.isLastPositionInside();
		state.setLastPositionInside(currentPositionInsideArea);
		if (currentPositionInsideArea && prevPositionInsideArea) {
			state.setInside(true);
			state.setConfirmInside(true);
			state.setOutside(false);
			state.setConfirmOutside(false);
		} else if (currentPositionInsideArea && !prevPositionInsideArea) {
			state.setInside(true);
			state.setConfirmInside(false);
			state.setOutside(false);
			state.setConfirmOutside(false);
			// A fresh entry clears any earlier end time, so a later departure computes its
			// duration from a new end.
			state.setEnd(0);
		} else if (!currentPositionInsideArea && prevPositionInsideArea) {
			state.setOutside(true);
			state.setConfirmOutside(false);
			state.setInside(false);
			state.setConfirmInside(false);
		} else if (!currentPositionInsideArea && !prevPositionInsideArea) {
			state.setOutside(true);
			state.setConfirmOutside(true);
			state.setInside(false);
			state.setConfirmInside(false);
			// Two outside reports in a row reset the stopped flag, so a later arrival must stop
			// again when speedMustBeZeroToStart is set.
			state.setVesselHasArrivedAtBay(false);
			
		}
		// After arrival, every further confirmed-inside report fires vesselInsideArea.
		if (state.isInside() && state.isConfirmInside() && state.isIsInsideSet()) {
			if (eventReceiver != null)
				eventReceiver.vesselInsideArea(state);
		} else if (state.isInside() && state.isConfirmInside() && !state.isIsInsideSet()) {
			boolean proceed = true;
			// Example: raw speed 4 gives 0.4 and marks the vessel as stopped; 5 gives 0.5 and does
			// not.
			float speed = (float)currentVesselSpeed/10;
			if (speed < 0.5) {
				state.setVesselHasArrivedAtBay(true);
			}
			if (speedMustBeZeroToStart && !state.isVesselHasArrivedAtBay())
				proceed = false;
			if (proceed) {
				// Arrival ids are recomputed on every attempt until arrival fires. A child copies
				// the parent's arrival id and uses the current time only as its sub id.
				long arrivalId = System.currentTimeMillis();
				if (!nameOfParentEvent.equals("NA")) {
					String keyOfParentEvent = "" + mmsiOfVessel + "" + nameOfParentEvent + "" + eventOwner + "" + nameOfParentArea;
					AISStateEntity parentEventState = stateMap.get(keyOfParentEvent);
					if (parentEventState == null)
						return;
					state.setArrivalID(parentEventState.getArrivalID());
					state.setArrivalSubID(arrivalId);
				} else {
					state.setArrivalID(arrivalId);
					state.setArrivalSubID(arrivalId);
				}
				// Start is set only once, at the first attempt that passes the speed check, so the
				// dwell time counts from there.
				if (state.getStart() == 0) {
					state.setStart(currentTime);
				}
				long recordedStart = state.getStart();
				long timeWithinArea = currentTime - recordedStart;
				if (timeWithinArea < state.getMinTimeWithinArea())
					proceed = false;
				if (proceed) {
					state.setIsOutsideSet(false);
					state.setIsInsideSet(true);
					if (eventReceiver != null)
						eventReceiver.vesselArrived(state);
				}
			}
		} else if (state.isOutside() && state.isConfirmOutside()  && state.isIsInsideSet() && !state.isIsOutsideSet()) {

			if(state.getEnd() == 0) {
				state.setEnd(currentTime);
			}
			state.setOutside(true);
			state.setConfirmOutside(false);
			state.setInside(false);
			state.setConfirmInside(false);

			state.setIsInsideSet(false);
			state.setIsOutsideSet(false);
			long timeWithinArea = state.getEnd() - state.getStart();
			if (timeWithinArea >= state.getMinTimeWithinArea()) {
				state.setIsOutsideSet(true);
				state.setIsInsideSet(false);
				if (eventReceiver != null) {
					state.setSignalLoss(false);
					eventReceiver.vesselDepartured(state, true);
				}
			} else {
				state.setIsOutsideSet(true);
				state.setIsInsideSet(false);
				if (eventReceiver != null) {
					state.setSignalLoss(false);
					eventReceiver.vesselDepartured(state, false);
				}
			}
			stateMap.remove(key);
		} else if (state.isOutside() && state.isConfirmOutside() && !state.isIsInsideSet() && state.getStart() != 0) {
			long recordedStart = state.getStart();
			long timeWithinArea = currentTime - recordedStart;
			System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() +  " Event departure not valid for event " + state.getNameOfEvent() + 
					" in area " + state.getNameOfArea() + " for vessel " + state.getNameOfVessel() + 
					" for user " + state.getNameOfOwner() + ". Time within is " + timeWithinArea + ". Min time is " + state.getMinTimeWithinArea() + ". Start is " + new Date(state.getStart()) + " end is " + state.getEnd());
			
			stateMap.remove(key);
		
		}
		
	}
	
	public void removeEvent(String key) {
		stateMap.remove(key);
	}
	
	public boolean stateListContainsKey(int mmsiOfVessel, String eventName, String eventOwner, String areaName) {
		String key = "" + mmsiOfVessel + "" + eventName + "" + eventOwner + "" + areaName;
		return stateMap.containsKey(key);
	}
	
	/**
	 * Measured in milliseconds.
	 * Default: 60 sec.
	 * */
	public void setCleanUpStateInterval(long cleanUpStateInterval) {
		this.cleanUpStateInterval = cleanUpStateInterval;
	}
	
	public long getCleanUpStateInterval() {
		return this.cleanUpStateInterval;
	}
	
	/**
	 * Starts a thread that, every CleanUpStateInterval, removes all states that have not been
	 * updated within the lost signal value (milliseconds, default: 120 min).
	 * */
	public void startCleanUpThread() {
		this.shouldCleanUpStates=true;
		Thread cut = new Thread(this);
		cut.setName("StateCleanUpThread");
		cut.start();
	}
	public void stopCleanUpThread() {
		this.shouldCleanUpStates=false;
	}
	
	public void setLostSignalValue(long lostSignalValue) {
		maxLostSignalValue = lostSignalValue;
	}
	
	public long getLostSignalValue() {
		return this.maxLostSignalValue;
	}
	
	private void performStateCleanUp() {
		// ConcurrentHashMap iterators do not throw ConcurrentModificationException, so removing
		// entries while iterating and while analyzeMessage runs is allowed.
		Iterator it = stateMap.keySet().iterator();
		while(it.hasNext()) {
			try {
				String key = (String)it.next();
				AISStateEntity stateWithPossibleSignalLoss = stateMap.get(key);
				long currentTime = System.currentTimeMillis();
				long lastSeen = stateWithPossibleSignalLoss.getTimeStamp();
				long timeSinceSignalLoss = currentTime - lastSeen;
				// Only states with no report for longer than maxLostSignalValue are touched;
				// states that never got a start time are removed without a callback.
				if(timeSinceSignalLoss > maxLostSignalValue) {
					if(stateWithPossibleSignalLoss.getStart() != 0) {
						long eventStartTime = stateWithPossibleSignalLoss.getStart();
						long eventEndTime = lastSeen;
						if(stateWithPossibleSignalLoss.getEnd() != 0) {
							eventEndTime = stateWithPossibleSignalLoss.getEnd();
						}
						long timeWithinArea = eventEndTime - eventStartTime;
						// Unlike analyzeMessage, the dwell time here must be strictly greater than
						// the minimum. After both setEnd calls the stored end is lastSeen.
						if(timeWithinArea > stateWithPossibleSignalLoss.getMinTimeWithinArea()) {
							stateWithPossibleSignalLoss.setEnd(eventEndTime);
							stateWithPossibleSignalLoss.setEnd(lastSeen);
							if(eventReceiver!=null) {
								stateWithPossibleSignalLoss.setSignalLoss(true);
								eventReceiver.vesselDepartured(stateWithPossibleSignalLoss, true);
							}
						} else {
							stateWithPossibleSignalLoss.setEnd(eventEndTime);
							stateWithPossibleSignalLoss.setEnd(lastSeen);
							if(eventReceiver!=null) {
								stateWithPossibleSignalLoss.setSignalLoss(true);
								eventReceiver.vesselDepartured(stateWithPossibleSignalLoss, false);
							}
						}
					}
					stateMap.remove(key);
				}
			} catch(Exception e) {
				if(debug)
					System.err.println("ERROR: CleanUpThread unable to remove state! -> " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * The flag is checked only between cycles, so after stopCleanUpThread one more sleep and sweep
	 * can still run. An interrupt is logged and the sweep runs anyway. Each startCleanUpThread
	 * call starts another thread running this loop.
	 */
	public void run() {
		while(shouldCleanUpStates) {
			try {
				Thread.sleep(cleanUpStateInterval);
			} catch (InterruptedException ex) {
				if(debug)
					System.err.println("ERROR: CleanUpThread unable to sleep! -> " + ex.getMessage());
			}
			performStateCleanUp();
		}
	}
}
