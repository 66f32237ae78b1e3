/*
 * Draws an OpenMap layer around the own ship. The layer shows the hull outline, a predicted turn
 * track that turns red when it ends on land, dashed warning triangles ahead of the bow, and
 * colour-coded ping result cells. Two background threads keep the coastline data current: the
 * constructor's thread loads a shapefile spatial index once, and each projection change starts a
 * thread that rebuilds the JTS coastline polygons for a 1500 m box around the map centre.
 * prepare() runs on every redraw. It first sets pixelPerMeter, which the scaled hull method needs,
 * then reads the coastline polygons under the list's own lock. Any exception during prepare()
 * yields an empty graphic list instead of a partial one.
 */
package com.belvera.traffic.notificationclient;

import com.bbn.openmap.dataAccess.shape.EsriPolygon;
import com.bbn.openmap.dataAccess.shape.EsriPolygonList;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.layer.OMGraphicHandlerLayer;
import com.bbn.openmap.layer.shape.SpatialIndex;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMPoint;
import com.bbn.openmap.omGraphics.OMPoly;
import com.bbn.openmap.omGraphics.OMRect;
import com.bbn.openmap.omGraphics.labeled.LabeledOMPoly;
import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * VesselLayer contains AIS VesselObjects and draws vessels on this layer.
 * 
 */
public class VesselLayer extends OMGraphicHandlerLayer {

	/**
	 * Screen pixels per ground metre across the top edge of the view. It stays -1 until the first
	 * prepare(), and getXYPointsOfPolygonScaledUpdated is only called after prepare() has set it.
	 */
	private double pixelPerMeter = -1d;
	/**
	 * Coastline polygons in (longitude, latitude) degrees. The coastline thread replaces the
	 * contents and prepare() tests against them; both do so while synchronized on this list.
	 */
	private final ArrayList<Polygon> listOfPolygon = new ArrayList<Polygon>();
	private final GeometryFactory factory = new GeometryFactory();

	/**
	 * Written by the loader thread only after spatialIndex is assigned. Because the flag is
	 * volatile, a reader that sees true also sees the index.
	 */
	private volatile boolean spatialIndexLoaded = false;
	private SpatialIndex spatialIndex;
	/**
	 * True while a coastline thread has been started but has not yet taken the lock. This keeps at
	 * most one thread waiting behind the one that is computing.
	 */
	private final AtomicBoolean coastLinesQueued = new AtomicBoolean(false);

	/**
	 * Loading the index can take a while, so it runs on its own thread and the layer is usable at
	 * once. If the file is absent, the flag never becomes true and all coastline work is skipped.
	 */
	public VesselLayer() {

		// Initialize spatial index (coastlines)
		Runnable run = new Runnable() {

			@Override
			public void run() {

				File contextFile = new File(System.getProperty("user.home") + "/ferry/coastline/coast.shp");

				if (contextFile.exists()) {

					// This call takes time
					spatialIndex = SpatialIndex.locateAndSetShapeData(System.getProperty("user.home") + "/ferry/coastline/coast.shp");
					// Set last, after spatialIndex, so other threads never see the flag without
					// the index.
					spatialIndexLoaded = true;
					System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Spatial index for coast lines loaded");
				}

			}

		};

		new Thread(run).start();

	}

	/**
	 * Projects the position to screen pixels and tests it against the view rectangle.
	 * Rectangle.contains includes the left and top edges but excludes x == width and y == height.
	 */
	public boolean isInCurrentMapProjection(float lat, float lon) {

		Point2D point = getProjection().forward(lat, lon);

		Rectangle r = new Rectangle(0, 0,
				getProjection().getWidth(),
				getProjection().getHeight());

		return r.contains(point);

	}

	/**
	 * 
	 * @see int[] getXYPointsOfPolygonScaledUpdated(AISEntity ais) - this
	 *      implementation draws the ship using rounded edges.
	 * 
	 */
	private int[] getXYPointsOfPolygonScaled(AISEntity ais) {

		// Builds a closed pentagon for the hull in real metres: bow tip, starboard shoulder, two
		// stern corners, port shoulder, bow tip again. Each corner is projected separately, so the
		// shape follows the map scale.
		Length lengde = Length.METER;

		// The AIS position is an integer in ten-thousandths of a minute; dividing by 10000 and
		// then by 60 gives degrees.
		float lat = new Float(ais.getLatitude()) / 10000f / 60f;
		float lon = new Float(ais.getLongitude()) / 10000f / 60f;

		// Default and initial gps point of AIS message
		LatLonPoint gps = new LatLonPoint.Double(lat, lon);

		LatLonPoint gps_center = null;

		// The reported position lies C metres from one side and D from the other. The code moves
		// it sideways to the hull centreline. Example: C=4, D=10 gives width=7 and delta=3, so the
		// point moves 3 m to starboard and ends 7 m from each side. The sums use integer division,
		// so odd widths lose half a metre.
		if (ais.getC() < ais.getD()) {

			// StarBoard
			int width = (ais.getC() + ais.getD()) / 2;
			float delta = width - ais.getC();

			gps_center = gps.getPoint(lengde.toRadians(delta), (float) Math.toRadians(ais.getHeading() + 90));

		} else {

			// Port
			int width = (ais.getC() + ais.getD()) / 2;
			float delta = width - ais.getD();

			gps_center = gps.getPoint(lengde.toRadians(delta), (float) Math.toRadians(ais.getHeading() - 90));
		}

		// Heading is used for class 1 entities; every other class uses COG divided by ten, since
		// COG is stored in tenths of a degree.
		int heading = ais.getHeading();

		if (ais.getAISClassType() != 1) {

			heading = ais.getCOG() / 10;

		}

		// gps point - front center
		LatLonPoint front = gps_center.getPoint(lengde.toRadians(ais.getA()), (float) Math.toRadians(heading));

		// gps point - back center
		LatLonPoint back = gps_center.getPoint(lengde.toRadians(ais.getB()), (float) Math
				.toRadians(heading - 180));

		LatLonPoint frontStarBoard = gps_center.getPoint(lengde.toRadians((ais.getC() + ais.getD()) / 2),
				(float) Math.toRadians(heading + 90));

		LatLonPoint frontPort = gps_center.getPoint(lengde.toRadians((ais.getC() + ais.getD()) / 2),
				(float) Math.toRadians(heading - 90));

		// gps points for back border
		LatLonPoint r_r = back.getPoint(lengde.toRadians((ais.getC() + ais.getD()) / 2), (float) Math
				.toRadians(heading + 90));
		LatLonPoint r_l = back.getPoint(lengde.toRadians((ais.getC() + ais.getD()) / 2), (float) Math
				.toRadians(heading - 90));

		// side_length = cos45 × beam. Measured from the bow at ±135°, it places each shoulder half
		// a beam to the side and half a beam aft of the tip. Example: a 20 m beam gives 14.14 m,
		// so each shoulder is 10 m aside and 10 m aft.
		double width = ais.getC() + ais.getD();

		double side_length = Math.cos(Math.toRadians(45)) * width;

		// gps point - bow point
		LatLonPoint right_ = front.getPoint((float) lengde.toRadians(side_length), (float) Math.toRadians(heading +
				135));

		// gps point - bow point
		LatLonPoint left_ = front.getPoint((float) lengde.toRadians(side_length), (float) Math.toRadians(heading -
				135));

		// Transform latitude and longitude gps points to (x,y) KOOR
		Point2D front_p_ = getProjection().forward(front);
		Point2D right_p_ = getProjection().forward(right_);

		Point2D r_r_p_ = getProjection().forward(r_r);
		Point2D r_l_p_ = getProjection().forward(r_l);
		Point2D left_p_ = getProjection().forward(left_);

		// Twelve ints for six x,y pairs. The last pair repeats the bow so the outline closes.
		int[] points = new int[12];

		// Scaled and transformed position and polygon points
		points[0] = (int) front_p_.getX();
		points[1] = (int) front_p_.getY();

		points[2] = (int) right_p_.getX();
		points[3] = (int) right_p_.getY();

		points[4] = (int) r_r_p_.getX();
		points[5] = (int) r_r_p_.getY();

		points[6] = (int) r_l_p_.getX();
		points[7] = (int) r_l_p_.getY();

		points[8] = (int) left_p_.getX();
		points[9] = (int) left_p_.getY();

		points[10] = (int) front_p_.getX();
		points[11] = (int) front_p_.getY();

		return points;
	}

	/**
	 * 
	 * @see int[] getXYPointsOfPolygonScaledUpdated(AISEntity ais) - this implementation draws the ship as a
	 *      fixed-size symbol regardless of map scale
	 * 
	 */
	private int[] getXYPointsOfPolygonUnscaled(AISEntity ais) {

		// Fixed symbol size in pixels: l is the hull length and w the half-beam, whatever the map
		// scale.
		double l = 17;
		double w = 4;

		// 600000 = 10000 × 60, the same conversion to degrees as in the scaled version.
		float lat = ais.getLatitude() / 600000f;
		float lon = ais.getLongitude() / 600000f;

		Point2D p = getProjection().forward(lat, lon);

		int x = (int) p.getX();
		int y = (int) p.getY();

		int heading = ais.getHeading();

		if (ais.getAISClassType() != 1) {

			heading = ais.getCOG() / 10;

		}

		double course = Math.toRadians(heading);

		// Screen y grows downward, so a move along compass heading h adds sin(h)·d to x and
		// subtracts cos(h)·d from y. This step moves back by l/2 so the symbol centres on the
		// position; x,y is then the middle of the stern.
		x = x - (int) ((Math.sin(course) * l) / 2.0);
		y = y + (int) ((Math.cos(course) * l) / 2.0);

		// The bow tip sits l + w/0.9 ≈ 21.4 px ahead of the stern middle, about 4.4 px beyond the
		// shoulders.
		double bow = 0.9;

		int[] points = new int[12];

		points[0] = x + (int) (Math.sin(course) * (l + w / bow));
		points[1] = y - (int) (Math.cos(course) * (l + w / bow));

		// The shoulders are l px forward and w px to port (course − 90°) or starboard (course +
		// 90°). The stern corners at indexes 4 and 6 are offset the same way but stay at the
		// stern.
		points[2] = x + (int) (Math.sin(course) * l) + (int) (Math.sin(course - Math.PI / 2) * w);
		points[3] = y - (int) (Math.cos(course) * l) - (int) (Math.cos(course - Math.PI / 2) * w);

		points[4] = x + (int) (Math.sin(course - Math.PI / 2) * w);
		points[5] = y - (int) (Math.cos(course - Math.PI / 2) * w);

		points[6] = x + (int) (Math.sin(course + Math.PI / 2) * w);
		points[7] = y - (int) (Math.cos(course + Math.PI / 2) * w);

		points[8] = x + (int) (Math.sin(course) * l) + (int) (Math.sin(course + Math.PI / 2) * w);
		points[9] = y - (int) (Math.cos(course) * l) - (int) (Math.cos(course + Math.PI / 2) * w);

		points[10] = x + (int) (Math.sin(course) * (l + w / bow));
		points[11] = y - (int) (Math.cos(course) * (l + w / bow));

		return points;
	}

	/**
	 * Builds the rounded hull in screen pixels with the bow pointing straight up, then rotates it
	 * into place. Because the hull is built in pixels from pixelPerMeter, prepare() must run
	 * first.
	 */
	private int[] getXYPointsOfPolygonScaledUpdated(AISEntity ais) {

		Length lengde = Length.METER;

		float lat = ais.getLatitude() / 10000f / 60f;
		float lon = ais.getLongitude() / 10000f / 60f;

		// Default and initial gps point of AIS message
		LatLonPoint gps = new LatLonPoint.Double(lat, lon);

		LatLonPoint gps_center = null;

		if (ais.getC() < ais.getD()) {

			// STAR BOARD
			int width = (ais.getC() + ais.getD()) / 2;
			float delta = width - ais.getC();

			gps_center = gps.getPoint(lengde.toRadians(delta), (float) Math.toRadians(ais.getHeading() + 90));

		} else {

			// PORT
			int width = (ais.getC() + ais.getD()) / 2;
			float delta = width - ais.getD();

			gps_center = gps.getPoint(lengde.toRadians(delta), (float) Math.toRadians(ais.getHeading() - 90));
		}

		// 511 is the AIS value for heading not available; COG in tenths of a degree is used
		// instead.
		int heading = ais.getHeading();

		// NOT AVAILABLE AIS
		if (heading == 511) {

			heading = ais.getCOG() / 10;

		}

		// The hull is drawn with heading 0, which points up in getPoint's angle system (−90° =
		// screen up). trueHeading is kept for the final rotation.
		int trueHeading = heading;

		heading = 0;

		// C+D to pixels
		double w = (ais.getC() + ais.getD()) * pixelPerMeter;

		// The projected hull centre. It is the pivot of the rotation and the origin of every point
		// below.
		Point2D gpsPoint_ = getProjection().forward(gps_center.getLatitude(), gps_center.getLongitude());

		Point2D.Double gpsPoint = new Point2D.Double(gpsPoint_.getX(), gpsPoint_.getY());

		// (A+B)/2 uses integer division before it becomes a double, so an odd length drops half a
		// metre.
		double halflength = (ais.getA() + ais.getB()) / 2;

		// sternSize = beam/8 in pixels. It sets how far the stern corners stop short of the stern
		// and how far the stern curve bulges.
		double sternSize = w / 8.0;

		// Front is A metres up and rear is B metres down from the pivot. Centre is then the true
		// midpoint: measured from the pivot it lies at (B−A)/2, so it is exactly halflength from
		// both ends.
		Point2D.Double newFrontPoint = getPoint(gpsPoint, heading - 90, ais.getA() * pixelPerMeter);
		Point2D.Double newRearPoint = getPoint(gpsPoint, heading - 270, ais.getB() * pixelPerMeter);
		Point2D.Double newCenterPoint = getPoint(new Point2D.Double(newFrontPoint.x, newFrontPoint.y),
				heading - 270, ((ais.getA() + ais.getB()) / 2.0) * pixelPerMeter);
		Point2D.Double newLeftPoint = getPoint(new Point2D.Double(newCenterPoint.x, newCenterPoint.y),
				heading - 180, ((ais.getC() + ais.getD()) / 2.0) * pixelPerMeter);
		// The straight sides run from 2/3 of the half-length ahead of the centre to sternSize
		// short of the stern. The bow curve spans the remaining third.
		Point2D.Double newFrontLeftPoint = getPoint(new Point2D.Double(newLeftPoint.x, newLeftPoint.y),
				heading - 90, (halflength - halflength / 3.0) * pixelPerMeter);
		Point2D.Double newRearLeftPoint = getPoint(new Point2D.Double(newLeftPoint.x, newLeftPoint.y),
				heading - 270, (halflength * pixelPerMeter) - sternSize);
		Point2D.Double newFrontRightPoint = getPoint(new Point2D.Double(newFrontLeftPoint.x, newFrontLeftPoint.y),
				heading, w);
		Point2D.Double newRightPoint = getPoint(new Point2D.Double(newCenterPoint.x, newCenterPoint.y),
				heading, ((ais.getC() + ais.getD()) / 2.0) * pixelPerMeter);
		Point2D.Double newRearRightPoint = getPoint(new Point2D.Double(newRightPoint.x, newRightPoint.y),
				heading - 270, (halflength * pixelPerMeter) - sternSize);
		// arcCenter is the midpoint of the two shoulder points. Placing the bow control point as
		// far beyond the bow tip as the tip is from arcCenter makes the quadratic curve pass
		// exactly through the tip: its midpoint is ¼·P0 + ½·C + ¼·P2.
		Point2D.Double arcCenterPoint = getPoint(new Point2D.Double(newFrontLeftPoint.x, newFrontLeftPoint.y),
				heading, w / 2.0);
		// By the same rule, the stern corners at halflength−sternSize and the control point at
		// halflength+sternSize put the stern curve's midpoint exactly on the rear point.
		Point2D.Double newBackCtrlPoint = getPoint(newRearPoint, heading - 270, sternSize);

		double arcDistance = arcCenterPoint.distance(newFrontPoint);

		Point2D.Double newFrontCtrlPoint = getPoint(newFrontPoint, heading - 90, arcDistance);

		ArrayList<Coordinate> coords = new ArrayList<Coordinate>();

		QuadCurve2D.Double curveBack = new QuadCurve2D.Double(newRearRightPoint.x, newRearRightPoint.y,
				newBackCtrlPoint.x, newBackCtrlPoint.y, newRearLeftPoint.x, newRearLeftPoint.y);
		QuadCurve2D.Double curveFront = new QuadCurve2D.Double(newFrontLeftPoint.x, newFrontLeftPoint.y,
				newFrontCtrlPoint.x, newFrontCtrlPoint.y, newFrontRightPoint.x, newFrontRightPoint.y);

		// A flattening tolerance of 1 px turns each curve into line segments. A flattened iterator
		// yields only MOVETO and LINETO, so two doubles per segment are enough.
		PathIterator geoPointIterator = curveFront.getPathIterator(null, 1);

		while (!geoPointIterator.isDone()) {

			double[] segment = new double[2];
			geoPointIterator.currentSegment(segment);
			coords.add(new Coordinate(segment[0], segment[1]));
			geoPointIterator.next();
		}

		// Bow points run left to right, then stern points run right to left. The straight hull
		// sides are the gaps between the two curves.
		geoPointIterator = curveBack.getPathIterator(null, 1);

		while (!geoPointIterator.isDone()) {

			double[] segment = new double[2];
			geoPointIterator.currentSegment(segment);
			coords.add(new Coordinate(segment[0], segment[1]));
			geoPointIterator.next();
		}

		// A JTS polygon needs a closed ring, so the first point is repeated.
		coords.add(coords.get(0));

		Coordinate[] originalPointsGeom = coords.toArray(new Coordinate[coords.size()]);

		GeometryFactory factory = new GeometryFactory();

		int count = 0;

		// Rotates about the pivot rounded to whole pixels. With y pointing down on screen, a
		// positive angle turns clockwise, which matches compass heading.
		Geometry storePointsGeom = AffineTransformation.rotationInstance(Math.toRadians(trueHeading),
				(int) gpsPoint_.getX(),
				(int) gpsPoint_.getY()).transform(factory.createPolygon(originalPointsGeom));

		// The rotated coordinates are flattened to x,y ints, rounding rather than truncating.
		int[] finalPolygon = new int[storePointsGeom.getCoordinates().length * 2];

		for (Coordinate store : storePointsGeom.getCoordinates()) {

			finalPolygon[count] = (int) Math.round(store.x);
			count++;
			finalPolygon[count] = (int) Math.round(store.y);
			count++;

		}

		return finalPolygon;
	}

	/** Obtain a point given origin, degree and distance **/
	private static Point2D.Double getPoint(Point2D.Double center, double angle, double distance) {

		// Angle 0 points to +x. On screen, with y down, −90° points up and angles increase
		// clockwise.
		double theta = Math.toRadians(angle);
		Point2D.Double p = new Point2D.Double();
		p.x = center.x + distance * Math.cos(theta);
		p.y = center.y + distance * Math.sin(theta);

		return p;
	}

	@Override
	public String getName() {
		return "VESSELLAYER";
	}

	/**
	 * updates the layer on the screen
	 */
	public void updateScreen() {

		// Asks the OpenMap layer to run prepare() again and repaint with fresh data.
		doPrepare();
	}

	/**
	 * Rebuilds the coastline polygons around the current map centre from the spatial index. It
	 * does nothing until the index has loaded.
	 */
	private void calculateCoastLines() {

		if (spatialIndexLoaded) {

			long time = System.currentTimeMillis();

			// Half-width of the query box in metres. The box's corners come from points 1500 m
			// north, east, south and west of the centre.
			long meters = 1500;

			// Bounding box around the projection center

			LatLonPoint center = (LatLonPoint) getProjection().getCenter();

			LatLonPoint north_ = center.getPoint(Length.METER.toRadians(meters), Math.toRadians(0));
			LatLonPoint east_ = center.getPoint(Length.METER.toRadians(meters), Math.toRadians(90));
			LatLonPoint south_ = center.getPoint(Length.METER.toRadians(meters), Math.toRadians(180));
			LatLonPoint west_ = center.getPoint(Length.METER.toRadians(meters), Math.toRadians(270));

			double ulLat = north_.getY();
			double ulLon = west_.getX();
			double lrLat = south_.getY();
			double lrLon = east_.getX();

			// The min/max pairs keep the box ordered in any hemisphere before it is passed to the
			// index.
			double xmin = Math.min(ulLon, lrLon);
			double xmax = Math.max(ulLon, lrLon);
			double ymin = Math.min(ulLat, lrLat);
			double ymax = Math.max(ulLat, lrLat);

			try {

				ArrayList<Polygon> polygons = new ArrayList<Polygon>();

				OMGraphicList omgList = new OMGraphicList();

				omgList = spatialIndex.getOMGraphics(xmin, ymin, xmax, ymax, omgList, DrawingAttributes.getDefaultClone(),
						getProjection(), coordTransform);

				for (OMGraphic graphic : omgList) {

					if (graphic instanceof EsriPolygonList) {

						EsriPolygonList epl = (EsriPolygonList) graphic;

						for (OMGraphic esriObj : epl.getTargets()) {

							if (esriObj instanceof EsriPolygon) {

								EsriPolygon ep = (EsriPolygon) esriObj;

								// Cache as JTS
								Coordinate poly[] = new Coordinate[ep.getLatLonArray().length / 2];

								int index = 0;

								// The array alternates latitude and longitude in radians. The loop
								// advances i a second time inside the body to read the longitude,
								// so it takes one pair per pass and yields length/2 coordinates.
								for (int i = 0; i < ep.getLatLonArray().length; i++) {

									double lat = Math.toDegrees(ep.getLatLonArray()[i]);
									double lon = Math.toDegrees(ep.getLatLonArray()[++i]);

									Coordinate c = new Coordinate(lon, lat);

									poly[index] = c;
									index++;

								}

								// Coordinates are stored as (lon, lat) degrees, the x,y order that
								// prepare() uses for its own JTS points.
								polygons.add(factory.createPolygon(poly));

							} else {
								System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unknown object in list:"
										+ esriObj);
							}
						}
					} else if (graphic instanceof EsriPolygon) {

						EsriPolygon ep = (EsriPolygon) graphic;

						// Cache as JTS
						Coordinate poly[] = new Coordinate[ep.getLatLonArray().length / 2];

						int index = 0;

						for (int i = 0; i < ep.getLatLonArray().length; i++) {

							double lat = Math.toDegrees(ep.getLatLonArray()[i]);
							double lon = Math.toDegrees(ep.getLatLonArray()[++i]);

							Coordinate c = new Coordinate(lon, lat);

							poly[index] = c;
							index++;

						}

						polygons.add(factory.createPolygon(poly));

					} else if (graphic instanceof OMGraphicList) {

						// Only empty nested lists pass silently; non-empty ones are logged and not
						// converted.
						OMGraphicList ep = (OMGraphicList) graphic;

						if (!ep.isEmpty()) {
							System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString()
									+ " Unhandled graphics list: " + ep.size());
						}

					} else {
						System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unknown object:"
								+ graphic);
					}
				}

				// The list is replaced only after every polygon has been built. On an exception or
				// out-of-memory error, the previous polygons stay in place.
				synchronized (listOfPolygon) {

					// Only overwrite if everything went ok!
					listOfPolygon.clear();
					listOfPolygon.addAll(polygons);

				}

				long delta = System.currentTimeMillis() - time;

				System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString()
						+ " Calculated coast lines in " + delta + "ms. Size of list is "
						+ listOfPolygon.size());

			} catch (Exception e) {
				System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString()
						+ " Error reading coast lines from spatial context (Exception)");
			} catch (OutOfMemoryError error) {
				System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString()
						+ " Error reading coast lines from spatial context (OOM Error)");
			}

		}
	}

	/**
	 * The base class handles the redraw; coastline work runs on another thread so the screen
	 * update is not held up.
	 */
	@Override
	public void projectionChanged(ProjectionEvent pe) {

		// Make sure not to trap screen update using threading for getting new
		// coast lines!

		super.projectionChanged(pe);

		// Only one thread may be queued. While a thread waits, further projection changes are
		// dropped, and that thread later computes for whatever projection is current when it gets
		// the lock.
		if (spatialIndexLoaded && coastLinesQueued.compareAndSet(false, true)) {

			Runnable run = new Runnable() {

				@Override
				public void run() {

					// One calculation at a time, each for the projection current when it starts
					synchronized (coastLinesQueued) {
						// The flag is cleared before computing, so a projection change during the
						// computation queues one more run.
						coastLinesQueued.set(false);
						calculateCoastLines();
					}
				}

			};

			new Thread(run).start();

		}
	}

	/**
	 * Method for updating information from the vessel layer
	 */
	@Override
	public OMGraphicList prepare() {

		// Calculate pixels pr meter (land)
		Projection currentProjection = getProjection();

		// Pixels per metre comes from the view width and the ground distance across its top edge.
		// Example: 1000 px over 2000 m gives 0.5.
		LatLonPoint upperLeft = (LatLonPoint) getProjection().inverse(new Point(0, 0));
		LatLonPoint upperRight_ = (LatLonPoint) getProjection().inverse(new Point(currentProjection.getWidth(), 0));

		pixelPerMeter = currentProjection.getWidth() / Length.METER.fromRadians(upperLeft.distance(upperRight_));

		ArrayList<OMGraphic> list = new ArrayList<OMGraphic>();

		OMGraphicList graphicsListPolygons = new OMGraphicList();

		try {

			float scale = getProjection().getScale();

			// The own ship is the only vessel drawn; positions, speeds and dimensions all come
			// from it.
			AISEntity current = NMEAHandler.getInstance().getOwnShip();

			LabeledOMPoly polygonOfVessel = null;

			int heading = current.getHeading();

			if (heading == 511) {

				heading = current.getCOG() / 10;

			}

			// aHeading keeps the compass heading for the track prediction. heading becomes the
			// screen angle (compass − 90°) used by the cos/sin triangle maths below.
			final int aHeading = heading;

			heading = heading - 90;

			// Own ship position, used for the warning triangles

			LatLonPoint llp = new LatLonPoint.Double(current.getLatitude() / 600000f, current.getLongitude() / 600000f);
			Point2D point = getProjection().forward(llp.getLatitude(), llp.getLongitude());

			// Always computed, because its bow point is the start of the turn track and the apex
			// of the triangles at large scales.
			int scaledPoints[] = getXYPointsOfPolygonScaled(current);

			// Above scale 30000 a fixed 17 px symbol replaces the true-size hull. Its tip becomes
			// the triangle apex.
			if (scale > 30000) {

				int polygonPoints[] = getXYPointsOfPolygonUnscaled(current);

				polygonOfVessel = new LabeledOMPoly(polygonPoints); // (x,y)
				// koordinater

				point = new Point(polygonPoints[0], polygonPoints[1]);

			} else {

				int polygonPoints[] = getXYPointsOfPolygonScaledUpdated(current);

				// Update original point due to changes from method
				point = new Point(scaledPoints[0], scaledPoints[1]);

				// Antialiasing is switched on only for the curved true-size hull.
				polygonOfVessel = new LabeledOMPoly(polygonPoints) {

					@Override
					public void render(java.awt.Graphics g) {

						Map map = new HashMap();
						map.put(RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_ON);
						((Graphics2D) g).addRenderingHints(map);

						super.render(g);

					};

				}; // (x,y) koordinater
			}

			// -128 means no turn information available
			if ((current.getRateOfTurn() != -128) && !listOfPolygon.isEmpty()) {

				LatLonPoint frontLL = (LatLonPoint) getProjection().inverse(new Point2D.Double(scaledPoints[0], scaledPoints[1]));

				// Maps the raw AIS rate of turn to a signed value: sign × 4.733 × √|ROT|. Example:
				// ROT 25 gives 4.733 × 5 ≈ 23.7, and ROT −16 gives −18.9.
				double rateOfTurn = Math.signum(current.getRateOfTurn()) * 4.733
						* Math.sqrt(Math.abs(current.getRateOfTurn()));

				// Use 1 if not altered
				double min = 1;

				// Values beyond ±126 are not converted. They become ±5 with min halved to 0.5.
				if (current.getRateOfTurn() > 126) {

					rateOfTurn = 5;
					// 30 seconds
					min = 0.5;

				} else if (current.getRateOfTurn() < -126) {

					rateOfTurn = -5;
					// 30 seconds
					min = 0.5;

				} else if (current.getRateOfTurn() != 0) {

					System.out.println(current.getRateOfTurn());

					System.out.println(rateOfTurn);

				}

				// pos is the end of the turning track. pos_ is a straight-line run over half the
				// time, and its last pair is the Bézier control point. Both use speed over ground
				// divided by ten.
				double pos[] = StaticFunctions.calculateNextPosition(frontLL.getLatitude(),
						frontLL.getLongitude(), current.getSpeedOverGround() / 10.0,
						aHeading, rateOfTurn, min);

				double pos_[] = StaticFunctions.calculateNextPosition(frontLL.getLatitude(),
						frontLL.getLongitude(), current.getSpeedOverGround() / 10.0,
						aHeading, 0.0, min / 2.0);

				// Create turn Curve

				Point2D projected = getProjection().forward(
						new LatLonPoint.Double(pos[0], pos[1]));

				Point2D projectedControl = getProjection().forward(
						new LatLonPoint.Double(pos_[pos_.length - 2], pos_[pos_.length - 1]));

				// The curve starts at the scaled bow pixel and ends at the projected track end.
				// Its points are truncated to ints to form an open dashed polyline.
				double curve[][] = StaticFunctions.createBezier(scaledPoints[0], scaledPoints[1],
						projected.getX(),
						projected.getY(),
						projectedControl.getX(),
						projectedControl.getY());

				ArrayList<double[]> l = new ArrayList<double[]>();

				l.addAll(Arrays.asList(curve));

				int curvePoints[] = new int[l.size() * 2];

				int index = 0;

				for (int i = 0; i < l.size(); i++) {

					double curvePoint[] = l.get(i);

					curvePoints[index] = (int) curvePoint[0];
					index++;
					curvePoints[index] = (int) curvePoint[1];
					index++;
				}

				// Predicted position of the ship
				OMPoint p = new OMPoint(pos[0], pos[1]);
				// The predicted end point is drawn in green; the land test below repaints it red.
				p.setOval(true);
				p.setFillPaint(Color.green);
				p.setRadius(5);

				list.add(p);

				OMPoly pol = new OMPoly(curvePoints);
				pol.setIsPolygon(false);
				pol.setLinePaint(Color.RED);

				Stroke dotted = new BasicStroke(2, BasicStroke.CAP_BUTT,
						BasicStroke.JOIN_BEVEL, 5, new float[] { 10, 5 }, 0);

				pol.setStroke(dotted);

				list.add(pol);

				OMPoint pS = new OMPoint(scaledPoints[0], scaledPoints[1]);
				pS.setOval(false);
				pS.setFillPaint(Color.GREEN);
				pS.setRadius(5);

				OMPoint pC = new OMPoint(pos_[pos_.length - 2], pos_[pos_.length - 1]);
				pC.setOval(false);
				pC.setFillPaint(Color.GREEN);
				pC.setRadius(5);

				// JTS points are (lon, lat), so pos[1] goes first, matching the stored coastline
				// polygons.
				Coordinate c = new Coordinate(pos[1], pos[0]);

				try {

					synchronized (listOfPolygon) {

						if (StaticFunctions.contain(listOfPolygon, factory.createPoint(c))) {

							// Point p shows whether the predicted position touches land
							p.setFillPaint(Color.red);
						}

					}
				} catch (Exception e) {
					System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString()
							+ " Error geofencing coast lines");
				}

			}

			// Warning triangles ahead of the vessel
			Polygon polygonOfArea = null;
			OMPoly dirPoly = null;

			Polygon polygonOfAreaArrival = null;
			OMPoly dirPolyArrival = null;

			// Each triangle's apex is at the ship and it opens ±degrees around the heading. Its
			// side length in pixels comes from projecting the configured distance. Example:
			// heading 90 with 30° gives screen angles −30° and +30°.
			if (Context.WARN_ONLY_IF_INSIDE_TRIANGLE) {

				float distanceInMeters = Context.WARN_LENGTH_METERS;
				int degrees = Context.WARN_DEGREES;

				Length l = Length.METER;

				LatLonPoint tip = llp.getPoint(l.toRadians(distanceInMeters), (float) Math.toRadians(heading));

				Point2D p = getProjection().forward(tip.getLatitude(), tip.getLongitude());

				// The radius is truncated to whole pixels before the corners are placed.
				double r = (int) point.distance(p);

				double angle = Math.toRadians(heading - degrees);

				double x1 = point.getX() + r * Math.cos(angle);
				double y1 = point.getY() + r * Math.sin(angle);

				angle = Math.toRadians(heading + degrees);

				double x2 = point.getX() + r * Math.cos(angle);
				double y2 = point.getY() + r * Math.sin(angle);

				int pList[] = new int[8];

				pList[0] = (int) point.getX();
				pList[1] = (int) point.getY();

				pList[2] = (int) x1;
				pList[3] = (int) y1;

				pList[4] = (int) x2;
				pList[5] = (int) y2;

				pList[6] = pList[0];
				pList[7] = pList[1];

				// The triangle is converted back to lat/lon so the bay centre of each area can be
				// tested against it in degrees.
				LatLonPoint ll1 = (LatLonPoint) getProjection().inverse((int) point.getX(), (int) point.getY());
				LatLonPoint ll2 = (LatLonPoint) getProjection().inverse((int) x1, (int) y1);
				LatLonPoint ll3 = (LatLonPoint) getProjection().inverse((int) x2, (int) y2);

				Coordinate triangle[] = new Coordinate[4];

				triangle[0] = new Coordinate(ll1.getLongitude(), ll1.getLatitude());
				triangle[1] = new Coordinate(ll2.getLongitude(), ll2.getLatitude());
				triangle[2] = new Coordinate(ll3.getLongitude(), ll3.getLatitude());
				triangle[3] = new Coordinate(ll1.getLongitude(), ll1.getLatitude());

				polygonOfArea = factory.createPolygon(triangle);

				// The triangle is drawn dashed and unfilled; an area inside it gives it a
				// translucent fill below.
				dirPoly = new OMPoly(pList) {

					@Override
					public void render(java.awt.Graphics g) {

						Map map = new HashMap();
						map.put(RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_ON);
						((Graphics2D) g).addRenderingHints(map);

						super.render(g);

					};

				};

				dirPoly.setLinePaint(Color.DARK_GRAY);

				Stroke dotted = new BasicStroke(1, BasicStroke.CAP_BUTT,
						BasicStroke.JOIN_BEVEL, 5, new float[] { 10, 5 }, 0);

				dirPoly.setStroke(dotted);

				list.add(dirPoly);
			}

			// Same construction with the arrival settings. A hit fills this triangle green instead
			// of red.
			if (Context.WARN_ONLY_IF_INSIDE_TRIANGLE_ARRIVAL) {

				float distanceInMeters = Context.WARN_LENGTH_METERS_ARRIVAL;
				int degrees = Context.WARN_DEGREES_ARRIVAL;

				Length l = Length.METER;

				LatLonPoint tip = llp.getPoint(l.toRadians(distanceInMeters), (float) Math.toRadians(heading));

				Point2D p = getProjection().forward(tip.getLatitude(), tip.getLongitude());

				double r = (int) point.distance(p);

				double angle = Math.toRadians(heading - degrees);

				double x1 = point.getX() + r * Math.cos(angle);
				double y1 = point.getY() + r * Math.sin(angle);

				angle = Math.toRadians(heading + degrees);

				double x2 = point.getX() + r * Math.cos(angle);
				double y2 = point.getY() + r * Math.sin(angle);

				int pList[] = new int[8];

				pList[0] = (int) point.getX();
				pList[1] = (int) point.getY();

				pList[2] = (int) x1;
				pList[3] = (int) y1;

				pList[4] = (int) x2;
				pList[5] = (int) y2;

				pList[6] = pList[0];
				pList[7] = pList[1];

				LatLonPoint ll1 = (LatLonPoint) getProjection().inverse((int) point.getX(), (int) point.getY());
				LatLonPoint ll2 = (LatLonPoint) getProjection().inverse((int) x1, (int) y1);
				LatLonPoint ll3 = (LatLonPoint) getProjection().inverse((int) x2, (int) y2);

				Coordinate triangle[] = new Coordinate[4];

				triangle[0] = new Coordinate(ll1.getLongitude(), ll1.getLatitude());
				triangle[1] = new Coordinate(ll2.getLongitude(), ll2.getLatitude());
				triangle[2] = new Coordinate(ll3.getLongitude(), ll3.getLatitude());
				triangle[3] = new Coordinate(ll1.getLongitude(), ll1.getLatitude());

				polygonOfAreaArrival = factory.createPolygon(triangle);

				dirPolyArrival = new OMPoly(pList) {

					@Override
					public void render(java.awt.Graphics g) {
						Map map = new HashMap();
						map.put(RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_ON);
						((Graphics2D) g).addRenderingHints(map);

						super.render(g);

					};

				};

				Stroke dotted = new BasicStroke(1, BasicStroke.CAP_BUTT,
						BasicStroke.JOIN_BEVEL, 5, new float[] { 10, 5 }, 0);

				dirPolyArrival.setStroke(dotted);

				dirPolyArrival.setLinePaint(Color.DARK_GRAY);

				list.add(dirPolyArrival);
			}

			polygonOfVessel.setFont(new Font("Arial", Font.BOLD, 11));

			// Speed over ground is in tenths, so under 0.5 after dividing by ten shows the hull
			// yellow instead of green.
			if (((float) current.getSpeedOverGround() / 10f) < 0.5)
				polygonOfVessel.setFillPaint(Color.YELLOW);
			else
				polygonOfVessel.setFillPaint(Color.GREEN);

			// The hull goes at index 0 of the list.
			list.add(0, polygonOfVessel);

			for (int i = 0; i < Context.AREA_LIST.size(); i++) {

				AISAreaEntity area = Context.AREA_LIST.get(i);

				LatLonPoint areaBayPoint = area.getBayCenterPoint();

				AISEntity fake = new AISEntity(i);

				fake.setLatitude((int) (areaBayPoint.getLatitude() * 600000.0f));
				fake.setLongitude((int) (areaBayPoint.getLongitude() * 600000.0f));

				// polygonOfArea is non-null exactly when this flag is set, so the same flag guards
				// the test.
				if (Context.WARN_ONLY_IF_INSIDE_TRIANGLE) {

					// Check if entity (bay) point is inside polygon

					if (polygonOfArea
							.contains(factory.createPoint(new Coordinate(areaBayPoint.getLongitude(), areaBayPoint
									.getLatitude())))) {

						Color fillPaint = Color.RED;

						// Alpha 40 keeps the red fill translucent enough for the map to show
						// through.
						fillPaint = new Color(fillPaint.getRed(), fillPaint.getGreen(), fillPaint.getBlue(), 40);

						dirPoly.setFillPaint(fillPaint);

					}
				}

				if (Context.WARN_ONLY_IF_INSIDE_TRIANGLE_ARRIVAL) {

					// Check if entity (bay) point is inside polygon

					if (polygonOfAreaArrival
							.contains(factory.createPoint(new Coordinate(areaBayPoint.getLongitude(), areaBayPoint
									.getLatitude())))) {

						Color fillPaint = Color.GREEN;

						fillPaint = new Color(fillPaint.getRed(), fillPaint.getGreen(), fillPaint.getBlue(), 40);

						dirPolyArrival.setFillPaint(fillPaint);

					}
				}

				fake.setName("BAY POINT");

				AISEntity areaEntity = new AISEntity(i);

				areaEntity.setLatitude((int) (area.getCoordinates()[0] * 600000.0));
				areaEntity.setLongitude((int) (area.getCoordinates()[1] * 600000.0));

				areaEntity.setName(area.getName().toUpperCase());

				if (isInCurrentMapProjection(areaBayPoint.getLatitude(), areaBayPoint.getLongitude())) {

					Length meters = Length.METER;

					float lengthOfVessel = current.getA() + current.getB();

					float zone0 = (lengthOfVessel * Context.INNER_SONE_MULTIPLIER / 2f);

					float zone1 = zone0 + lengthOfVessel / 2f;

					float zone2 = zone0 + lengthOfVessel + lengthOfVessel / 2f;

					LatLonPoint distAz = areaBayPoint.getPoint(meters.toRadians(zone0), (float) Math.toRadians(90));

					AISEntity fakeCircleText1 = new AISEntity(i);
					fakeCircleText1.setLatitude((int) (distAz.getLatitude() * 600000.0f));
					fakeCircleText1.setLongitude((int) (distAz.getLongitude() * 600000.0f));

					fakeCircleText1.setName("ZONE 0 - MAX SPEED: " + Context.SAFETY_SPEED.get(0) + " Kn");

					LatLonPoint distAz2 = areaBayPoint.getPoint(meters.toRadians(zone1), (float) Math.toRadians(90));

					AISEntity fakeCircleText2 = new AISEntity(i);
					fakeCircleText2.setLatitude((int) (distAz2.getLatitude() * 600000.0f));
					fakeCircleText2.setLongitude((int) (distAz2.getLongitude() * 600000.0f));

					fakeCircleText2.setName("ZONE 1 - MAX SPEED: " + Context.SAFETY_SPEED.get(1) + " Kn");

					LatLonPoint distAz3 = areaBayPoint.getPoint(meters.toRadians(zone2), (float) Math.toRadians(90));

					AISEntity fakeCircleText3 = new AISEntity(i);
					fakeCircleText3.setLatitude((int) (distAz3.getLatitude() * 600000.0f));
					fakeCircleText3.setLongitude((int) (distAz3.getLongitude() * 600000.0f));

					fakeCircleText3.setName("ZONE 2 - MAX SPEED: " + Context.SAFETY_SPEED.get(2) + " Kn");

				}

			}

			if (NMEAHandler.getInstance().getPing() != null) {

				// The ping results are copied into a local map, so this loop walks a snapshot.
				HashMap<String, PingResult> pResMap = new HashMap<String, PingResult>(NMEAHandler.getInstance()
						.getPing()
						.getRegisteredPingResults());

				Iterator iter = pResMap.keySet().iterator();

				// Truncates each coordinate toward zero to three decimals to find its 0.001° grid
				// cell. Example: 59.91234 becomes 59.912, a cell spanning 59.912 to 59.913. The
				// comma is replaced because some locales format decimals with a comma.
				DecimalFormat threeDecimals = new DecimalFormat("###0.000");

				threeDecimals.setRoundingMode(RoundingMode.DOWN);

				while (iter.hasNext()) {

					PingResult pRes = pResMap.get(iter.next());

					Point2D p = getProjection().forward(pRes.getLat(), pRes.getLon());

					float latKey = Float.parseFloat(threeDecimals.format(pRes.getLat()).replace(",", "."));
					float lonKey = Float.parseFloat(threeDecimals.format(pRes.getLon()).replace(",", "."));

					Point2D lowerLeft = getProjection().forward(latKey, lonKey);
					// The cell is drawn from its corner to the corner 0.001° further in both
					// latitude and longitude.
					Point2D upperRight = getProjection().forward(latKey + 0.001f, lonKey + 0.001f);

					OMRect rec = new OMRect((int) lowerLeft.getX(), (int) lowerLeft.getY(),
							(int) upperRight.getX(), (int) upperRight.getY()) {

						@Override
						public void render(java.awt.Graphics g) {
							Map map = new HashMap();
							map.put(RenderingHints.KEY_ANTIALIASING,
									RenderingHints.VALUE_ANTIALIAS_ON);
							((Graphics2D) g).addRenderingHints(map);

							super.render(g);

						};

					};

					OMPoint omp = new OMPoint((int) p.getX(), (int) p.getY(), 1) {

						@Override
						public void render(java.awt.Graphics g) {
							Map map = new HashMap();
							map.put(RenderingHints.KEY_ANTIALIASING,
									RenderingHints.VALUE_ANTIALIAS_ON);
							((Graphics2D) g).addRenderingHints(map);

							super.render(g);

						};

					}; // (x,y) koordinater

					omp.setFillPaint(Color.BLACK);

					int alpha = 150;

					// Only the values 0, 25, 50, 75 and 100 get a red-to-green colour; any other
					// value is drawn solid blue.
					if (pRes.getResult() == 0)
						rec.setFillPaint(new Color(255, 0, 0, alpha));
					else if (pRes.getResult() == 25)
						rec.setFillPaint(new Color(255, 128, 64, alpha));
					else if (pRes.getResult() == 50)
						rec.setFillPaint(new Color(255, 255, 0, alpha));
					else if (pRes.getResult() == 75)
						rec.setFillPaint(new Color(181, 230, 29, alpha));
					else if (pRes.getResult() == 100)
						rec.setFillPaint(new Color(0, 255, 0, alpha));
					else
						rec.setFillPaint(Color.blue);

					list.add(rec);
					list.add(omp);

				}

			}

			// The graphics are projected once here. If anything above throws, an empty list is
			// returned instead.
			graphicsListPolygons = new OMGraphicList(list);
			graphicsListPolygons.generate(getProjection());

		} catch (Exception ex) {
			System.err.println("[Vessellayer]: Error during prepare");
			ex.printStackTrace();
			graphicsListPolygons = new OMGraphicList();
		}

		return graphicsListPolygons;
	}

}
