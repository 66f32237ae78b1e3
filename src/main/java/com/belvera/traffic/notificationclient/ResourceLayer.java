/*
 * Builds the OpenMap graphics for the configured areas around the own ship. updateScreen first
 * rebuilds a graphic list from Context and the SettingsFrame switches, then asks the layer to
 * prepare, and prepare projects that list for the current view. Each area gets bay markers, three
 * nested circles sized from the vessel length, and passenger and crew zones drawn as polygons or
 * limit circles. Danger, TRASE_LIST and info-zone polygons follow. Every graphic is an anonymous
 * subclass that switches on antialiasing before drawing.
 */
package com.belvera.traffic.notificationclient;

import com.bbn.openmap.layer.OMGraphicHandlerLayer;
import com.bbn.openmap.omGraphics.OMCircle;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMPoint;
import com.bbn.openmap.omGraphics.labeled.LabeledOMPoly;
import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.RenderingHints.Key;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ResourceLayer extends OMGraphicHandlerLayer {
	
	/**
	 * Holds the graphics built by the last updateContext. prepare only projects this list, so
	 * changes to Context appear only after updateScreen.
	 */
	private OMGraphicList graphicsListPolygons = new OMGraphicList();
	
	@Override
	public String getName() {
		return "RESOURCELAYER";	
	}	

	/**
	 * Rebuilds the graphics from the current Context and settings, then asks OpenMap to run
	 * prepare for a repaint.
	 */
	public void updateScreen() {
		updateContext();
		doPrepare();
		
	}
	
	
	private void updateContext(){
		// Without a projection nothing is rebuilt, and the previous graphics stay in place.
		if(getProjection() == null){
			return;
		}
		
		// One-pixel dashed outline, 10 pixels drawn and 5 skipped, shared by every polygon and
		// circle.
		BasicStroke stroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 5f, new float[]{10,5}, 0);
		ArrayList<OMGraphic> list = new ArrayList<OMGraphic>();	
		try{
			// Any exception while building, for example from the own ship or an area list, ends in
			// the handler below, which leaves the layer empty rather than partly drawn.
			AISEntity current = NMEAHandler.getInstance().getOwnShip();
			for(int i = 0; i < Context.AREA_LIST.size(); i++){
				final AISAreaEntity area = Context.AREA_LIST.get(i);
				LatLonPoint areaBayPoint = area.getBayCenterPoint();
				
				/* If it is multiple bays, get nearest one for this */
				if(area.isIsMultipleBay()){
					// The own ship's position is divided by 600000 before the lookup. The closest
					// bay then becomes areaBayPoint, which centres every circle below.
					areaBayPoint = area.getNearestBayPoint(new LatLonPoint.Double(current.getLatitude()/600000f,current.getLongitude()/600000f));
					
					for(int j = 0; j < area.getAllMultipleBays().size(); j++){
						LatLonPoint llp = area.getAllMultipleBays().get(j);
						// An exact coordinate comparison skips the chosen bay, which is drawn once
						// below in cyan. Every other bay of the area gets a small yellow dot.
						if(llp.getLatitude() != areaBayPoint.getLatitude() || llp.getLongitude() != areaBayPoint.getLongitude()){
							// Adds the antialiasing hint to the Graphics2D before the normal
							// OpenMap drawing. Every anonymous graphic in this method repeats this
							// override.
							OMPoint omp = new OMPoint(llp.getLatitude(), llp.getLongitude(), 4 ) {
								public void render(Graphics g) {

									Map<Key, Object> map = new HashMap<Key, Object>();
									map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
									((Graphics2D) g).addRenderingHints(map);
								
									super.render(g);
								}
							};
							
							omp.setFillPaint(Color.YELLOW);
							omp.setOval(true);
							list.add(omp);
						}
					}
				}
				
				// The cyan dot marks the bay used for this area's circles: the fixed bay centre,
				// or the nearest bay for multi-bay areas.
				OMPoint omp = new OMPoint(areaBayPoint.getLatitude(), areaBayPoint.getLongitude(), 4 ) {
					public void render(Graphics g) {

						Map<Key, Object> map = new HashMap<Key, Object>();
						map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						((Graphics2D) g).addRenderingHints(map);
					
						super.render(g);
					}
				};
				omp.setOval(true);
				omp.setFillPaint(Color.CYAN);
				list.add(omp);
				
				OMCircle circle1;
				OMCircle circle2;
				OMCircle circle3;

				// Built for every area, but added to the list only when isPassDeparture is on.
				LabeledOMPoly areaPoly = new LabeledOMPoly(area.getCoordinates(),0,1 ) {
					public void render(Graphics g) {

						Map<Key, Object> map = new HashMap<Key, Object>();
						map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						((Graphics2D) g).addRenderingHints(map);
					
						super.render(g);
					}
				};
				
				areaPoly.setText(area.getName()+" - Bay Area");
				areaPoly.setFont(new Font("Arial",Font.BOLD,11));
				areaPoly.setFillPaint(area.getColor());
				areaPoly.setLinePaint(Color.BLACK);
				areaPoly.setStroke(stroke);
				
							
				Length meters = Length.METER;
				// Zone radii in meters grow from the vessel length A+B. With 100 m and
				// INNER_SONE_MULTIPLIER 3, zone1 = 100*3/2 = 150, zone2 = 150+50 = 200 and zone3 =
				// 150+100+50 = 300.
				float lengthOfVessel =  current.getA()+current.getB();
				float zone1 = lengthOfVessel*Context.INNER_SONE_MULTIPLIER/2;
				float zone2 = zone1+(lengthOfVessel/2);
				float zone3 = zone1+lengthOfVessel+(lengthOfVessel/2);
				
				
				circle1 = new OMCircle(areaBayPoint.getLatitude(), areaBayPoint.getLongitude(),zone1,meters) {
					public void render(Graphics g) {

						Map<Key, Object> map = new HashMap<Key, Object>();
						map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						((Graphics2D) g).addRenderingHints(map);
					
						super.render(g);
					}
				};
				
				// An alpha of 80 out of 255 keeps the fills translucent, so the nested circles and
				// the chart show through each other.
				circle1.setFillPaint(new Color(255,0,0,80));
				circle1.setLinePaint(Color.BLACK);
				circle1.setStroke(stroke);
				
				circle2 = new OMCircle(areaBayPoint.getLatitude(), areaBayPoint.getLongitude(),zone2,meters) {
					public void render(Graphics g) {

						Map<Key, Object> map = new HashMap<Key, Object>();
						map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						((Graphics2D) g).addRenderingHints(map);
					
						super.render(g);
					}
				};
				
				circle2.setFillPaint(new Color(255,128,0,80));
				circle2.setLinePaint(Color.BLACK);
				circle2.setStroke(stroke);
				
				
				circle3 = new OMCircle(areaBayPoint.getLatitude(), areaBayPoint.getLongitude(),zone3,meters) {
					public void render(Graphics g) {

						Map<Key, Object> map = new HashMap<Key, Object>();
						map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						((Graphics2D) g).addRenderingHints(map);
					
						super.render(g);
					}
				};
				
				circle3.setFillPaint(new Color(0,255,0,80));
				circle3.setLinePaint(Color.BLACK);
				circle3.setStroke(stroke);
				
				OMCircle  circle4 ;
				OMCircle  circle5 ;	
				Length nMiles = Length.NM;
				
				String areaName = area.getName().toLowerCase();
				
				// The passenger and crew circle radii, in nautical miles, default to the global
				// limits. A bayDevMap entry, looked up by the lower-cased area name, overrides
				// both.
				float crewLimit = Context.NOTIFICATION_LIMIT_CREW;
				float passLimit = Context.NOTIFICATION_LIMIT_AUDIENCE;
				if(Context.bayDevMap.containsKey(areaName)){
					BayDeviationObject dObj = Context.bayDevMap.get(areaName);
					crewLimit = dObj.getCrewWarning();
					passLimit = dObj.getPassWarning();
				}
				
				// The three vessel-length circles are always added. The graphics below depend on
				// the settings frame.
				list.add(circle1);
				list.add(circle2);
				list.add(circle3);
				
				if(SettingsFrame.getInstance().isPassArrival()){
					// The zone maps are keyed by the area name as given, not lower-cased. A
					// configured passenger zone polygon takes the place of the passLimit circle.
					if(Context.PASSENGERZONE_MAP.containsKey(area.getName())){
						
						LabeledOMPoly passPoly = new LabeledOMPoly(Context.PASSENGERZONE_MAP.get(area.getName()).getCoordinates(),0,1 ) {
							public void render(Graphics g) {

								Map<Key, Object> map = new HashMap<Key, Object>();
								map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
								((Graphics2D) g).addRenderingHints(map);
							
								super.render(g);
							}
						};
						
						passPoly.setText(area.getName()+" - Passenger Zone");
						passPoly.setFont(new Font("Arial",Font.BOLD,11));
						passPoly.setFillPaint(Context.PASSENGERZONE_MAP.get(area.getName()).getColor());
						passPoly.setLinePaint(Color.BLACK);
						passPoly.setStroke(stroke);
						
						list.add(passPoly);
						
					}else{
						circle5 = new OMCircle(areaBayPoint.getLatitude(), areaBayPoint.getLongitude(), passLimit,nMiles) {
							public void render(Graphics g) {

								Map<Key, Object> map = new HashMap<Key, Object>();
								map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
								((Graphics2D) g).addRenderingHints(map);
							
								super.render(g);
							}
						};
						
						circle5.setFillPaint(new Color(0,128,0,80));
						circle5.setLinePaint(Color.BLACK);
						circle5.setStroke(stroke);
						list.add(circle5);
					}
				}
				if(SettingsFrame.getInstance().isCrewArrival()){
					// The same choice for crew: a maneuver zone polygon if one exists for the
					// area, otherwise a circle of crewLimit nautical miles.
					if(Context.MANUEVERZONE_MAP.containsKey(area.getName())){
						
						
						LabeledOMPoly manPoly = new LabeledOMPoly(Context.MANUEVERZONE_MAP.get(area.getName()).getCoordinates(),0,1 ) {
							public void render(Graphics g) {

								Map<Key, Object> map = new HashMap<Key, Object>();
								map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
								((Graphics2D) g).addRenderingHints(map);
							
								super.render(g);
							}
						};
						
						manPoly.setText(area.getName()+" - Maneuever Zone");
						manPoly.setFont(new Font("Arial",Font.BOLD,11));
						manPoly.setFillPaint(Context.MANUEVERZONE_MAP.get(area.getName()).getColor());
						manPoly.setLinePaint(Color.BLACK);
						manPoly.setStroke(stroke);
						
						list.add(manPoly);
					}else{
						circle4 = new OMCircle(areaBayPoint.getLatitude(), areaBayPoint.getLongitude(), crewLimit,nMiles) {
							public void render(Graphics g) {

								Map<Key, Object> map = new HashMap<Key, Object>();
								map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
								((Graphics2D) g).addRenderingHints(map);
							
								super.render(g);
							}
						};
						
						circle4.setFillPaint(new Color(128, 0, 128, 80));
						circle4.setLinePaint(Color.BLACK);
						circle4.setStroke(stroke);
						list.add(circle4);
					}
					

				}
				if(SettingsFrame.getInstance().isPassDeparture()){
					list.add(areaPoly);
				}
			
			}
			// Danger and TRASE_LIST polygons are always added, and none of them gets a text label.
			for(int j = 0; j < Context.DANGER_LIST.size(); j++){
				final AISAreaEntity area = Context.DANGER_LIST.get(j);
				
				LabeledOMPoly areaPoly = new LabeledOMPoly(area.getCoordinates(),0,1) {
					public void render(Graphics g) {

						Map<Key, Object> map = new HashMap<Key, Object>();
						map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						((Graphics2D) g).addRenderingHints(map);
					
						super.render(g);
					}
				};
				areaPoly.setFont(new Font("Arial",Font.BOLD,11));
				areaPoly.setFillPaint(area.getColor());
				areaPoly.setLinePaint(Color.BLACK);
				areaPoly.setStroke(stroke);
				
				list.add(areaPoly);
			
			}
		
			
			for(int j = 0; j < Context.TRASE_LIST.size(); j++){
				final AISAreaEntity area = Context.TRASE_LIST.get(j);
				
				LabeledOMPoly areaPoly = new LabeledOMPoly(area.getCoordinates(),0,1) {
					public void render(Graphics g) {

						Map<Key, Object> map = new HashMap<Key, Object>();
						map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						((Graphics2D) g).addRenderingHints(map);
					
						super.render(g);
					}
				};
				areaPoly.setFont(new Font("Arial",Font.BOLD,11));
				areaPoly.setFillPaint(area.getColor());
				areaPoly.setLinePaint(Color.BLACK);
				areaPoly.setStroke(stroke);
				
				list.add(areaPoly);
			}
			
			// Audio and video info zones are shown together behind one setting. Each is labelled
			// with its name and a tag for its kind.
			if(SettingsFrame.getInstance().isInfoZone()){
				for(final AISAreaEntity area: Context.AUDIO_INFO_ZONE_LIST.values()){
					LabeledOMPoly areaPoly = new LabeledOMPoly(area.getCoordinates(),0,1) {
						public void render(Graphics g) {

							Map<Key, Object> map = new HashMap<Key, Object>();
							map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
							((Graphics2D) g).addRenderingHints(map);
						
							super.render(g);
						}
					};
					areaPoly.setFont(new Font("Arial",Font.BOLD,11));
					areaPoly.setText(area.getName()+"[AUDIOINFOZONE]");
					areaPoly.setFillPaint(area.getColor());
					areaPoly.setLinePaint(Color.BLACK);
					areaPoly.setStroke(stroke);
					list.add(areaPoly);
				}
				for(final AISAreaEntity area: Context.VIDEO_INFO_ZONE_LIST.values()){
					LabeledOMPoly areaPoly = new LabeledOMPoly(area.getCoordinates(),0,1) {
						public void render(Graphics g) {

							Map<Key, Object> map = new HashMap<Key, Object>();
							map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
							((Graphics2D) g).addRenderingHints(map);
						
							super.render(g);
						}
					};
					areaPoly.setFont(new Font("Arial",Font.BOLD,11));
					areaPoly.setText(area.getName()+"[VIDEOINFOZONE]");
					areaPoly.setFillPaint(area.getColor());
					areaPoly.setLinePaint(Color.BLACK);
					areaPoly.setStroke(stroke);
					list.add(areaPoly);
				}
			}
		
							
			
			
			// Replaces the published list only once every graphic is built. On failure, the
			// handler below publishes an empty list instead.
			graphicsListPolygons = new OMGraphicList(list);
			
			
			
		}catch(Exception ex){
			System.err.println("[Vessellayer]: Error during prepare");
			ex.printStackTrace();
			graphicsListPolygons = new OMGraphicList();
		}
	}
	
	
	/**
	 * Runs when doPrepare is called. generate projects every graphic into screen coordinates for
	 * the current view before the list is returned for drawing.
	 */
	@Override
	public OMGraphicList prepare() {
	
		graphicsListPolygons.generate(getProjection());
		return graphicsListPolygons;
		
	}
	
	/**
	 * Forward-projects the point to pixel coordinates and tests it against the visible rectangle
	 * from (0,0) to width by height. A projection must already be set.
	 */
	public boolean isInCurrentMapProjection(float lat, float lon){
		Point2D point = this.getProjection().forward(lat, lon);
		if(new Rectangle(0, 0, this.getProjection().getWidth(), this.getProjection().getHeight()).contains(point)){
			return true;
		}else{
			return false;
		}
	}
	
	
}
