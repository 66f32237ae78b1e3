/*
 * Turns decoded AIS traffic into own-vessel crew alarms, passenger announcements and video
 * signals. Raw NMEA goes in through setNMEAData, decoded reports return in reportReceived, and own
 * positions reach processPositionReport, which builds a footprint polygon and feeds each zone
 * family to an AISStateContext. That context calls back vesselArrived, vesselInsideArea and
 * vesselDepartured, which update the current passage (static currentTrase and insideMap) and the
 * last maneuver and passenger zones, then start timer-driven PA, video and alarm procedures. The
 * single instance restores states from files under ferry in the home directory, or from the
 * broker, and rewrites events.txt every minute.
 */
package com.belvera.traffic.notificationclient;

import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.coords.LatLonPoint;
import com.belvera.mqtt.MQTTEngine;
import com.belvera.mqtt.MsgParser;
import com.belvera.mqtt.entities.DPIArriving;
import com.belvera.mqtt.entities.InternalCurrentConnection;
import com.belvera.mqtt.entities.InternalLastVisitedManueverZone;
import com.belvera.mqtt.entities.InternalLastVisitedPassengerZone;
import com.belvera.mqtt.entities.InternalLeftQuay;
import com.belvera.mqtt.entities.InternalPlayVideo;
import com.belvera.mqtt.entities.InternalVesselStatic;
import com.belvera.mqtt.entities.Location;
import com.belvera.traffic.geofence.AISEventReceiver;
import com.belvera.traffic.geofence.AISStateContext;
import com.belvera.traffic.geofence.AISStateEntity;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.swing.SwingUtilities;

import no.callalia.javaais.ReportFactory;
import no.callalia.javaais.ReportListener;
import no.callalia.javaais.asm.MetHyd11;
import no.callalia.javaais.asm.MetHyd31;
import no.callalia.javaais.reports.AidsToNavigationReport;
import no.callalia.javaais.reports.BaseStationReport;
import no.callalia.javaais.reports.BinaryBroadcastReport;
import no.callalia.javaais.reports.ClassBCSStaticDataReportPartA;
import no.callalia.javaais.reports.ClassBCSStaticDataReportPartB;
import no.callalia.javaais.reports.ExtendedClassBEquipmentPositionReport;
import no.callalia.javaais.reports.PositionReport;
import no.callalia.javaais.reports.Report;
import no.callalia.javaais.reports.StandardClassBReport;
import no.callalia.javaais.reports.StaticVoyageReport;

import org.tritonus.share.sampled.file.TAudioFileFormat;

/**
 * Acts as both the ReportFactory listener and the AISStateContext event receiver, so decoding and
 * zone analysis both feed back into this one instance and share its fields.
 */
public class NMEAHandler implements ReportListener, AISEventReceiver {

    private final ReportFactory factory;
    private final PingThread ping;
    /**
     * 1000*60*60*23 = 82,800,000 ms, or 23 hours, which still fits in int arithmetic;
     * loadStatesFromFile and the two zone readers reject files last modified longer ago than this
     * and fall back to empty state.
     */
    private final long maxFileTimeStampDifference = (1000 * 60 * 60 * 23);
    /**
     * Replaced wholesale by loadStatesFromFile, which is why the constructor attaches the event
     * receiver only after loading.
     */
    private AISStateContext context;
    /**
     * Public and static; getInstance fills it on the first call, so it is null before then.
     */
    public static NMEAHandler theInstance;
    /**
     * Becomes true once the own vessel's identity is known, either from vessel/data.txt at startup
     * or from the first own (AIVDO) static or extended report; processPositionReport runs zone
     * checks only while it is true, and Part A names are captured only while it is false.
     */
    private boolean ownDataIsSet = false;
    /**
     * Own vessel record, static and shared; when no data file exists it starts as AISEntity(0) and
     * is replaced by a new entity on the first own static report.
     */
    private static AISEntity ais;
    /**
     * "NA" means no zone yet. The maneuver and passenger values are persisted to temp.txt and
     * temp2.txt or to the broker whenever they change, while lastVisitedDangerZone lives only in
     * memory and returns to "NA" whenever the footprint touches no danger zone.
     */
    private String lastVisitedManueverZone = "NA";
    private String lastVisitedPassengerZone = "NA";
    private String lastVisitedDangerZone = "NA";
    /**
     * Baseline for the own-position jump filter in processPositionReport; null and -1 mean no
     * accepted position yet, in which case the first position becomes its own baseline and passes
     * with distance 0.
     */
    private LatLonPoint prevPoint = null;
    private long prevUpdate = -1;
    /**
     * Created on the first position report with a 1920 by 1080 pixel canvas and scale 10000, then
     * recentred on every report; it serves only the pixel-space geometry of isBayInsideTriangle,
     * so that method needs at least one prior processPositionReport call.
     */
    private Mercator projection;

    public AISEntity getOwnShip() {
        return ais;
    }

    /**
     * Synchronized so that concurrent first callers construct only one handler, which matters
     * because the constructor starts the state-save thread and the ping thread.
     */
    public synchronized static NMEAHandler getInstance() {
        if (theInstance == null) {
            theInstance = new NMEAHandler();
        }
        return theInstance;
    }

    /**
     * The vessel is read first because that also sets name and ownDataIsSet; loadStatesFromFile
     * then replaces context with a loaded one, and only after that is the event receiver attached,
     * since a receiver set on the earlier context would be dropped with it. Field initializers
     * such as insideMap and hasArrivedAreaForTheFirstTime have already run before this body, even
     * though they are declared further down.
     */
    private NMEAHandler() {
        this.factory = new ReportFactory();
        this.ping = new PingThread();
        ais = readVesselDataFromFile();//read own vessel from file
        factory.setReportListener(this);
        context = new AISStateContext();
        loadStatesFromFile();

        context.setEventReceiver(this);

        // With internal MQTT on, the current passages and last zones come from the broker
        // consumer; otherwise they come from temp.txt and temp2.txt, and the maneuver reader also
        // restores currentTrase.
        if (Context.MQTT_BROKER_ENABLE && Context.MQTT_INTERNAL) {
            readStatesFromBroker();
        } else {
            //use file
            lastVisitedManueverZone = readLastVisitedManueverZoneFromFile();
            lastVisitedPassengerZone = readLastVisitedPassengerZoneFromFile();
        }

        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Crew state: last visited manuever zone=" + lastVisitedManueverZone + ", current connection=" + currentTrase);
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Passenger state: last visited passenger zone=" + lastVisitedPassengerZone);
        // Every 60 s the in-memory state map is rewritten to events.txt; an interrupt is only
        // printed and the loop carries on, so the thread runs for the life of the process.
        Thread stateSaveThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    saveEventsInMemoryToFile();
                }
            }
        });
        stateSaveThread.start();
        this.ping.startThread();
    }

    /**
     * Writes one '#'-separated line per AISStateEntity in the 21-field order loadStatesFromFile
     * expects, truncating the file first. The line ending "\n\r" makes BufferedReader see a blank
     * line after each record; a blank line splits to one field and is skipped by the 21-field
     * check at load. Any failure is printed and the method returns, possibly leaving a partly
     * written file.
     */
    public void saveEventsInMemoryToFile() {
        File fileToSaveEvents = new File(System.getProperty("user.home") + "/ferry/events.txt");
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileToSaveEvents, false))) {
            Iterator it = context.getStateMap().keySet().iterator();
            while (it.hasNext()) {
                AISStateEntity state = context.getStateMap().get(it.next());
                int currentSpeed = state.getCurrentSpeed();
                long end = state.getEnd();
                int maxSpeed = state.getMaxSpeed();
                int minSpeed = state.getMinSpeed();
                String nameOfArea = state.getNameOfArea();
                String nameOfEvent = state.getNameOfEvent();
                String nameOfOwner = state.getNameOfOwner();
                long start = state.getStart();
                long timeStamp = state.getTimeStamp();
                int mmsiOfVessel = state.getMmsiOfVessel();
                String nameOfVessel = state.getNameOfVessel();
                boolean inside = state.isInside();
                boolean confirmInside = state.isConfirmInside();
                boolean lastPosInside = state.isLastPositionInside();
                boolean isInsideSet = state.isIsInsideSet();
                boolean outside = state.isOutside();
                boolean confirmOutside = state.isConfirmOutside();
                boolean isOutsideSet = state.isIsOutsideSet();
                boolean isSignalLoss = state.isSignalLoss();

                // Field order: current speed, end, max speed, min speed, area, event, owner,
                // start, time stamp, MMSI, vessel name, the eight inside, outside and signal-loss
                // flags, the arrived-at-bay flag and the arrival ID. A name containing '#' adds
                // fields, so that record would fail the count check at load and be dropped.
                String toFile = currentSpeed + "#" + end + "#" + maxSpeed + "#" + minSpeed + "#" + nameOfArea + "#" + nameOfEvent + "#" + nameOfOwner + "#" + start + "#" + timeStamp + "#" + mmsiOfVessel + "#" + nameOfVessel + "#" + inside + "#" + confirmInside + "#" + lastPosInside + "#" + isInsideSet + "#" + outside + "#" + confirmOutside + "#" + isOutsideSet + "#" + isSignalLoss + "#" + state.isVesselHasArrivedAtBay() + "#" + state.getArrivalID();
                bw.write(toFile + "\n\r");

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the state map from events.txt. A file older than 23 hours, or any line that fails
     * to parse, throws into the catch and resets every state rather than keeping the lines read so
     * far. For example, a file last modified 24 hours ago gives delta 86,400,000 ms, above
     * 82,800,000, so memory starts empty.
     */
    private void loadStatesFromFile() {
        try {
            ConcurrentHashMap<String, AISStateEntity> stateMap = new ConcurrentHashMap();
            File f = new File(System.getProperty("user.home") + "/ferry/events.txt");
            if (!f.exists()) {
                // A newly created file is empty, so this path reads nothing and ends with zero
                // states loaded rather than an exception.
                f.createNewFile();
            } else {
                long lm = f.lastModified();
                long delta = System.currentTimeMillis() - lm;
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " State File Timestamp (ms): " + delta);
                if (delta > maxFileTimeStampDifference) {
                    throw new Exception("Timestamp set on file is to old (State)");
                }
            }
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;
            int i = 0;
            while ((line = br.readLine()) != null) {

                String[] data = line.split("#");
                // Only 21-field records are used; blank lines left by the "\n\r" separator and any
                // line with a different count are skipped without error.
                if (data.length == 21) {
                    int speed = Integer.parseInt(data[0]);//0
                    long end = Long.parseLong(data[1]);//1
                    int maxSpeed = Integer.parseInt(data[2]);//2
                    int minSpeed = Integer.parseInt(data[3]);//3
                    String nameOfArea = data[4];//4
                    String nameOfEvent = data[5];//5
                    String nameOfOwner = data[6];//6
                    long start = Long.parseLong(data[7]);//7
                    long timeStamp = Long.parseLong(data[8]);//8
                    int mmsiOfVessel = Integer.parseInt(data[9]);//9
                    String nameOfVessel = data[10];//10
                    boolean inside = Boolean.parseBoolean(data[11]);//11
                    boolean confirmInside = Boolean.parseBoolean(data[12]);//12
                    boolean lastPosInside = Boolean.parseBoolean(data[13]);//13
                    boolean isInsideSet = Boolean.parseBoolean(data[14]);//14
                    boolean outside = Boolean.parseBoolean(data[15]);//15
                    boolean confirmOutside = Boolean.parseBoolean(data[16]);//16
                    boolean isOutsideSet = Boolean.parseBoolean(data[17]);//17
                    boolean isSignalLoss = Boolean.parseBoolean(data[18]);//18
                    // Index 19 holds the arrived-at-bay flag written by saveEventsInMemoryToFile.
                    boolean isZeroSet = Boolean.parseBoolean(data[19]);//19
                    long arrivalID = Long.parseLong(data[20]);//20

                    // The key concatenates MMSI, event, owner and area with no separator, the same
                    // pattern processPositionReport uses to look up "Trafikk" states, so both must
                    // keep this order.
                    String key = mmsiOfVessel + "" + nameOfEvent + "" + nameOfOwner + "" + nameOfArea;
                    AISStateEntity state = new AISStateEntity(mmsiOfVessel, nameOfVessel, nameOfArea, nameOfOwner, nameOfEvent);
                    state.setArrivalID(arrivalID);
                    state.setVesselHasArrivedAtBay(isZeroSet);
                    state.setCurrentSpeed(speed);
                    state.setMaxSpeed(maxSpeed);
                    state.setMinSpeed(minSpeed);
                    state.setStart(start);
                    state.setEnd(end);
                    state.setTimeStamp(timeStamp);
                    state.setInside(inside);
                    state.setConfirmInside(confirmInside);
                    state.setLastPositionInside(lastPosInside);
                    state.setIsInsideSet(isInsideSet);
                    state.setOutside(outside);
                    state.setConfirmOutside(confirmOutside);
                    state.setIsOutsideSet(isOutsideSet);
                    state.setSignalLoss(isSignalLoss);

                    stateMap.put(key, state);
                    i++;
                }
            }
            br.close();
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Loaded " + i + " events in memory");
            // The loaded map becomes a fresh AISStateContext, discarding the one the constructor
            // created.
            context = new AISStateContext(stateMap);
        } catch (Exception e) {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Resetting all states in memory");
            context = new AISStateContext();
        }
    }

    /**
     * Takes the consumer's connection map as insideMap and makes its first key, in that map's
     * iteration order, the current passage; that is not necessarily the most recently entered one.
     * Each value is taken only when the consumer has one, so fields otherwise keep their "NA" or
     * null defaults.
     */
    private void readStatesFromBroker() {
        if (Consumer.getInstance().getConnections() != null) {
            insideMap = Consumer.getInstance().getConnections();
            if (!insideMap.isEmpty()) {
                ArrayList<String> l = new ArrayList(insideMap.keySet());
                currentTrase = l.get(0);
            }
        }
        if (Consumer.getInstance().getLastVisitedManueverZone() != null) {
            lastVisitedManueverZone = Consumer.getInstance().getLastVisitedManueverZone();
        }
        if (Consumer.getInstance().getLastVisitedPassengerZone() != null) {
            lastVisitedPassengerZone = Consumer.getInstance().getLastVisitedPassengerZone();
        }
    }

    /**
     * Reads temp.txt, where line one is the last maneuver zone and line two the current passage
     * with "NA" meaning none, and sets the static currentTrase as a side effect. A missing file
     * has lastModified 0, so its age exceeds 23 hours and the method lands in the catch; a file
     * with one line makes readLine return null, and equals then throws into the same catch. Either
     * way the result is "NA" and currentTrase is null.
     */
    private String readLastVisitedManueverZoneFromFile() {
        String bayArea = "NA";
        try {
            File contextFile = new File(System.getProperty("user.home") + "/ferry/temp.txt");
            long lm = contextFile.lastModified();
            long delta = System.currentTimeMillis() - lm;
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Area Crew File Timestamp (ms): " + delta);
            if (delta > maxFileTimeStampDifference) {
                throw new Exception("Timestamp set on file is to old (AreaCrewFile)");
            }
            if (contextFile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(contextFile));
                bayArea = br.readLine();
                currentTrase = br.readLine();
                if (currentTrase.equals("NA")) {
                    currentTrase = null;
                }
                br.close();
            }

        } catch (Exception e) {
            bayArea = "NA";
            currentTrase = null;
        }

        return bayArea;
    }

    /**
     * Reads the first line of temp2.txt as the last passenger zone, with the same 23-hour age rule
     * as the maneuver file; a missing file also fails that age test and gives "NA".
     */
    private String readLastVisitedPassengerZoneFromFile() {
        String bayArea = "NA";
        try {
            File contextFile = new File(System.getProperty("user.home") + "/ferry/temp2.txt");
            long lm = contextFile.lastModified();
            long delta = System.currentTimeMillis() - lm;
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Area Audience File Timestamp (ms): " + delta);
            if (delta > maxFileTimeStampDifference) {
                throw new Exception("Timestamp set on file is to old (AreaAudienceFile)");
            }
            if (contextFile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(contextFile));
                bayArea = br.readLine();
                br.close();
            }
        } catch (Exception e) {
            bayArea = "NA";
        }

        return bayArea;
    }

    /**
     * Overwrites temp.txt with the zone name and the current passage ("NA" when none), the layout
     * readLastVisitedManueverZoneFromFile reads back. Returns true after writing, false when the
     * file can't be created or writing throws.
     */
    private boolean writeLastVisitedManueverZoneToFile(String areaName) {
        try {
            File contextFile = new File(System.getProperty("user.home") + "/ferry/temp.txt");
            if (contextFile.exists() || contextFile.createNewFile()) {
                BufferedWriter bw = new BufferedWriter(new FileWriter(contextFile, false));
                bw.write(areaName + "\n");
                if (currentTrase == null) {
                    bw.write("NA");
                } else {
                    bw.write(currentTrase + "\n");
                }
                bw.close();
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Overwrites temp2.txt with the single zone-name line that
     * readLastVisitedPassengerZoneFromFile reads back; returns true after writing and false on
     * failure.
     */
    private boolean writeLastVisitedPassengerZoneToFile(String areaName) {
        try {
            File contextFile = new File(System.getProperty("user.home") + "/ferry/temp2.txt");

            if (contextFile.exists() || contextFile.createNewFile()) {
                BufferedWriter bw = new BufferedWriter(new FileWriter(contextFile, false));
                bw.write(areaName + "\n");
                bw.close();
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Appends one line per report to a daily history file named yyyy.MM.dd.hlf from the local
     * date, creating the directory and file as needed. Values stay in raw AIS units, and the line
     * order is time, MMSI, latitude, longitude, heading, speed, own flag and then course last,
     * which differs from the parameter order.
     */
    private void writePositionToFile(int mmsi, int latitude, int longitude, int heading, int cog, int speed, boolean own) {
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd");
            String fileName = dateFormatter.format(new Date(System.currentTimeMillis()));
            File contextDirectory = new File(System.getProperty("user.home") + "/ferry/history/");
            if (!contextDirectory.exists()) {
                contextDirectory.mkdirs();
            }

            File contextFile = new File(System.getProperty("user.home") + "/ferry/history/" + fileName + ".hlf");
            if (!contextFile.exists()) {
                contextFile.createNewFile();
            }
            String toFile = System.currentTimeMillis() + "#" + mmsi + "#" + latitude + "#" + longitude + "#" + heading + "#" + speed + "#" + own + "#" + cog;
            BufferedWriter bw = new BufferedWriter(new FileWriter(contextFile, true));
            bw.write(toFile + "\n");
            bw.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hands raw NMEA text to the ReportFactory; decoded reports reach reportReceived through the
     * listener set in the constructor.
     */
    public void setNMEAData(String nmea) {

        factory.setNMEAData(nmea);

    }
    /**
     * Carries the own vessel's name between reports: Part A static reports store it here and Part
     * B reports read it, and "NA" makes Part B wait until a name is known.
     */
    String name = "NA";

    /**
     * Reads vessel/data.txt as six lines: MMSI, name, then dimensions A, B, C and D, the layout
     * writeVesselDataToFile produces. ownDataIsSet turns true only after all six lines parse; a
     * parse error returns AISEntity(0) and leaves it false, so zone checks wait for an own static
     * report.
     */
    private AISEntity readVesselDataFromFile() {
        File vesselDataFile = new File(System.getProperty("user.home") + "/ferry/vessel/data.txt");
        try {
            if (vesselDataFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(vesselDataFile));
                int mmsi = Integer.parseInt(reader.readLine());
                name = reader.readLine();
                int dimA = Integer.parseInt(reader.readLine());
                int dimB = Integer.parseInt(reader.readLine());
                int dimC = Integer.parseInt(reader.readLine());
                int dimD = Integer.parseInt(reader.readLine());
                reader.close();

                ownDataIsSet = true;
                final AISEntity vessel = new AISEntity(mmsi);
                vessel.setIsOwnVessel(true);
                vessel.setName(name);
                // The frame title is updated via invokeLater so the Swing change runs on the event
                // thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        SettingsFrame.getInstance().setTitleOfFrame(vessel.getName());
                    }
                });

                name = vessel.getName();
                vessel.setABCD(dimA, dimB, dimC, dimD);
                return vessel;

            } else {

                // Without a data file the own vessel is a placeholder with MMSI 0 until an own
                // static report arrives.
                return new AISEntity(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new AISEntity(0);
    }

    /**
     * Overwrites vessel/data.txt with six lines, creating the directory when needed; the last
     * value has no line break, which readLine still returns as the final line.
     */
    private void writeVesselDataToFile(int mmsi, String name, int a, int b, int c, int d) {
        try {
            File vesselDataDir = new File(System.getProperty("user.home") + "/ferry/vessel");
            File vesselDataFile = new File(System.getProperty("user.home") + "/ferry/vessel/data.txt");

            if (!vesselDataDir.exists()) {
                vesselDataDir.mkdirs();
            }

            BufferedWriter writer = new BufferedWriter(new FileWriter(vesselDataFile));
            writer.write("" + mmsi);
            writer.newLine();
            writer.write(name);
            writer.newLine();
            writer.write("" + a);
            writer.newLine();
            writer.write("" + b);
            writer.newLine();
            writer.write("" + c);
            writer.newLine();
            writer.write("" + d);
            writer.flush();
            writer.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the own vessel's footprint as a closed ring of six (longitude, latitude) points. AIS
     * positions are in 1/10000 minute, so value/10000/60 gives degrees, e.g. 36,000,000 becomes
     * 60.0. A, B, C and D are distances in metres from the antenna to bow, stern, port and
     * starboard; when they are absent a 20 m by 6 m default is used.
     */
    private Coordinate[] getPolygonOfVessel(AISEntity ais) {
        float lat = (new Float(ais.getLatitude()) / 10000) / 60;
        float lon = (new Float(ais.getLongitude()) / 10000) / 60;
        int A = ais.getA();
        int B = ais.getB();
        int C = ais.getC();
        int D = ais.getD();

        if (A == 0 && B == 0 && C == 0 && D == 0) {
            //Missing ship info, using default ship dimensions
            A = 10;
            B = 10;
            C = 3;
            D = 3;
        }
        int lenght = A + B;
        int beam = C + D;
        // The all-zero case is caught above; this second test also catches a zero length or beam
        // alone, e.g. A=0, B=0, C=2, D=2 gives length 0 and gets the defaults.
        if (lenght == 0 || beam == 0) {
            //Missing ship info, using default ship dimensions
            A = 10;
            B = 10;
            C = 3;
            D = 3;
        }

        Length lengde = Length.METER;

        LatLonPoint gps = new LatLonPoint.Double(lat, lon);
        LatLonPoint gps_center = null;
        // The antenna position is moved sideways onto the centreline. With C=2 and D=6 the half
        // beam is 4, so the point moves 2 m toward heading+90 (starboard); with C the larger it
        // moves toward port instead. Integer division drops odd halves, so C=3, D=4 gives half
        // beam 3 and no shift.
        if (C < D) {
            int width = (C + D) / 2;
            float delta = (width - C);
            gps_center = gps.getPoint(lengde.toRadians(delta), (float) Math.toRadians((ais.getHeading() + 90)));
        } else {
            int width = (C + D) / 2;
            float delta = (width - D);
            gps_center = gps.getPoint(lengde.toRadians(delta), (float) Math.toRadians((ais.getHeading() - 90)));
        }

        // True heading 511 means not available in AIS, so course over ground, stored in tenths of
        // a degree, is used instead; anything other than class type 1 always uses course.
        int heading = ais.getHeading();
        if(heading == 511) {
            heading = ais.getCOG() / 10;
        }
        if (ais.getAISClassType() != 1) {
            heading = ais.getCOG() / 10;
        }
        //*** Calculate points on the go ***///
        LatLonPoint front = gps_center.getPoint(lengde.toRadians(A), (float) Math.toRadians(heading));
        LatLonPoint back = gps_center.getPoint(lengde.toRadians(B), (float) Math.toRadians(heading - 180));

        LatLonPoint r_r = back.getPoint(lengde.toRadians((C + D) / 2), (float) Math.toRadians(heading + 90));
        LatLonPoint r_l = back.getPoint(lengde.toRadians((C + D) / 2), (float) Math.toRadians(heading - 90));

        // The bow shoulders sit cos 45° times the beam back from the bow (about 4.24 m for a 6 m
        // beam) at heading ±135°, which gives the footprint a pointed bow.
        double width = C + D;
        double side_length = Math.cos(Math.toRadians(45)) * width;
        LatLonPoint right_ = front.getPoint((float) lengde.toRadians(side_length), (float) Math.toRadians(heading + 135));
        LatLonPoint left_ = front.getPoint((float) lengde.toRadians(side_length), (float) Math.toRadians(heading - 135));

        // coordinates are given as (longitude, latitude)
        Coordinate[] coordinates = new Coordinate[6];
        // The ring runs bow, starboard shoulder, starboard stern, port stern, port shoulder and
        // back to the bow; repeating the first point closes it, as createPolygon requires.
        coordinates[0] = new Coordinate(front.getLongitude(), front.getLatitude());
        coordinates[1] = new Coordinate(right_.getLongitude(), right_.getLatitude());
        coordinates[2] = new Coordinate(r_r.getLongitude(), r_r.getLatitude());
        coordinates[3] = new Coordinate(r_l.getLongitude(), r_l.getLatitude());
        coordinates[4] = new Coordinate(left_.getLongitude(), left_.getLatitude());
        coordinates[5] = new Coordinate(front.getLongitude(), front.getLatitude());

        return coordinates;
    }
    /**
     * Maps an AtoN's MMSI to its name from AidsToNavigationReport messages; weather reports are
     * forwarded only once their station appears here, so weather from a station whose AtoN report
     * hasn't arrived yet is dropped.
     */
    private HashMap<Integer, String> atonNameMap = new HashMap();

    /**
     * Raw sentences are forwarded over UDP first, either all of them or only own-ship (AIVDO)
     * ones, before any type handling; each branch below is a separate instanceof check.
     */
    public void reportReceived(Report msg) {
        if (Context.DISPATCH_NMEA) {
            if (Context.DISPATCH_ALL_NMEA) {
                UDPNMEADispatcher.getInstance().dispatchDataToRemoteServer(msg.getMessageRawData().getAIVDSentences());
            } else {
                //only dispatch AIVDO messages
                if (msg.isReportAIVDO()) {
                    UDPNMEADispatcher.getInstance().dispatchDataToRemoteServer(msg.getMessageRawData().getAIVDSentences());
                }
            }
        }

        // Base stations broadcast UTC time, which is compared with the local clock, printing a
        // warning when they differ by more than 2000 ms. In AIS, year, month or day 0, hour 24 and
        // minute or second 60 mean not available, so any of those skips the check.
        if (msg instanceof BaseStationReport) {
            // The parser is set to UTC so the parsed time lines up with System.currentTimeMillis,
            // which counts from the UTC epoch.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            BaseStationReport report = (BaseStationReport) msg;
            int year = report.getUtcYear();
            int month = report.getUtcMonth();
            int day = report.getUtcDay();
            
            int hour = report.getUtcHour();
            int min = report.getUtcMin();
            int sec = report.getUtcSec();
            
            if(year != 0 && month != 0 && day != 0 && hour != 24 && min != 60 && sec != 60) {
                //Base station reports have values, check correctness
                String time = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day) + "T" + String.format("%02d", hour) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec);
                try {
                    Date bsDate = dateFormat.parse(time);
                    long currentLocalTime = System.currentTimeMillis();
                    long diff = Math.abs(bsDate.getTime() - currentLocalTime);
                    
                    if(diff > 2000) {
                        System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Local clock is out of sync, diff is " + diff + " ms.");
                    }
                    
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }
            
            
        }

        // Part A carries only the name; surrounding spaces and the '@' padding of AIS text are
        // stripped, and it is kept only while no vessel data is known, so a name from data.txt is
        // not overwritten.
        if (msg instanceof ClassBCSStaticDataReportPartA) {
            ClassBCSStaticDataReportPartA report = (ClassBCSStaticDataReportPartA) msg;
            if (report.isReportAIVDO() && !ownDataIsSet) {
                name = report.getName().trim().replace("@", "");
            }
        }
        // Part B carries the dimensions. It is ignored until a name is available, creates the own
        // entity on the first own report, and only when A, B, C or D differ from the stored values
        // updates the name, title and data file.
        if (msg instanceof ClassBCSStaticDataReportPartB) {
            ClassBCSStaticDataReportPartB report = (ClassBCSStaticDataReportPartB) msg;
            if (report.isReportAIVDO()) {
                if (name.equals("NA")) {
                    return;
                }
                // The entity built here starts from the MMSI alone; the dimension comparison below
                // then sets A to D whenever they differ, and the resource layer is refreshed on
                // the event thread.
                if (!ownDataIsSet) {
                    ownDataIsSet = true;
                    ais = new AISEntity(report.getUserID());
                    ais.setIsOwnVessel(true);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SettingsFrame.getInstance().updateResourceLayer();
                        }
                    });

                }

                // Comparing first keeps the data file and frame from being rewritten on every
                // repeat report; a change in any single dimension triggers the full update.
                if (ais.getA() != report.getA() || ais.getB() != report.getB() || ais.getC() != report.getC() || ais.getD() != report.getD()) {
                    ais.setName(name);
                    //setTitleOfFrame
                    SettingsFrame.getInstance().setTitleOfFrame(ais.getName());
                    name = ais.getName();
                    ais.setABCD(report.getA(), report.getB(), report.getC(), report.getD());

                    //Write to file

                    writeVesselDataToFile(report.getUserID(), name, report.getA(), report.getB(), report.getC(), report.getD());
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SettingsFrame.getInstance().updateResourceLayer();
                        }
                    });

                }
                // Runs on every own Part B report, changed or not; dispatchVesselStatic itself
                // decides whether anything is sent.
                dispatchVesselStatic();
            }
        }
        // Extended class B reports carry both name and dimensions, so the name is taken straight
        // from the report instead of from the name field.
        if (msg instanceof ExtendedClassBEquipmentPositionReport) {
            ExtendedClassBEquipmentPositionReport report = (ExtendedClassBEquipmentPositionReport) msg;
            if (report.isReportAIVDO()) {
                if (!ownDataIsSet) {
                    ownDataIsSet = true;
                    ais = new AISEntity(report.getUserID());
                    ais.setIsOwnVessel(true);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SettingsFrame.getInstance().updateResourceLayer();
                        }
                    });

                }

                if (ais.getA() != report.getA() || ais.getB() != report.getB() || ais.getC() != report.getC() || ais.getD() != report.getD()) {
                    ais.setName(report.getName().trim().replace("@", ""));
                    //setTitleOfFrame
                    SettingsFrame.getInstance().setTitleOfFrame(ais.getName());
                    name = ais.getName();
                    ais.setABCD(report.getA(), report.getB(), report.getC(), report.getD());

                    //Write to file

                    writeVesselDataToFile(report.getUserID(), name, report.getA(), report.getB(), report.getC(), report.getD());
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SettingsFrame.getInstance().updateResourceLayer();
                        };
                    });

                }
                dispatchVesselStatic();
            }
        }
        // Static voyage reports are handled like the extended class B case and also store the IMO
        // number on every own report, whether or not the dimensions changed.
        if (msg instanceof StaticVoyageReport) {
            StaticVoyageReport report = (StaticVoyageReport) msg;
            if (report.isReportAIVDO()) {
                if (!ownDataIsSet) {
                    ownDataIsSet = true;
                    ais = new AISEntity(report.getUserID());
                    ais.setIsOwnVessel(true);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SettingsFrame.getInstance().updateResourceLayer();
                        }
                    });

                }

                //////****Extra info*****/////
                ais.setIMONumber(report.getImoNumber());
                ///**********************////

                if (ais.getA() != report.getA() || ais.getB() != report.getB() || ais.getC() != report.getC() || ais.getD() != report.getD()) {
                    ais.setName(report.getName().trim().replace("@", ""));
                    //setTitleOfFrame
                    SettingsFrame.getInstance().setTitleOfFrame(ais.getName());
                    name = ais.getName();
                    ais.setABCD(report.getA(), report.getB(), report.getC(), report.getD());

                    //Write to file

                    writeVesselDataToFile(report.getUserID(), name, report.getA(), report.getB(), report.getC(), report.getD());
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SettingsFrame.getInstance().updateResourceLayer();
                        };
                    });

                }
                dispatchVesselStatic();
            }
        }

        // Weather messages can go two ways, to the registration client and to the broker, each
        // behind its own flag, so both run when both flags are on. The area passed is the
        // station's entry in WEATHER_STATION_MAP, or the AtoN name again when the station has
        // none.
        if (msg instanceof BinaryBroadcastReport) {
            if(Context.WEATHER_DATA_DISPATCH_TO_REG_SYSTEM){
                BinaryBroadcastReport report = (BinaryBroadcastReport) msg;
            if (report.getAsmObj() != null) {
                if (report.getAsmObj() instanceof MetHyd31) {
                    MetHyd31 weatherReport = (MetHyd31) report.getAsmObj();

                    if (atonNameMap.containsKey(weatherReport.getUser_ID())) {
                        String aton = atonNameMap.get(report.getUserID());
                    
                        if (Context.WEATHER_STATION_MAP.containsKey(weatherReport.getUser_ID())) {
                            String area = Context.WEATHER_STATION_MAP.get(weatherReport.getUser_ID());
                            WeatherDispatcher.getInstance().dispatchMetHyd31ToRegClient(aton, area, weatherReport);
                        } else {
                            // With no area mapping, the AtoN name doubles as the area name.
                            WeatherDispatcher.getInstance().dispatchMetHyd31ToRegClient(aton, aton, weatherReport);
                        }
                    }
                } else if (report.getAsmObj() instanceof MetHyd11) {
                    MetHyd11 weatherReport = (MetHyd11) report.getAsmObj();
                    if (atonNameMap.containsKey(weatherReport.getUser_ID())) {
                        String aton = atonNameMap.get(report.getUserID());
                        if (Context.WEATHER_STATION_MAP.containsKey(weatherReport.getUser_ID())) {
                            String area = Context.WEATHER_STATION_MAP.get(weatherReport.getUser_ID());
                            // with area given
                            WeatherDispatcher.getInstance().dispatchMetHyd11ToRegClient(aton, area, weatherReport);
                        } else {
                            WeatherDispatcher.getInstance().dispatchMetHyd11ToRegClient(aton, aton, weatherReport);
                        }
                    }
                }
            }
        }
            // This broker path repeats the selection above with the same map lookups, differing
            // only in the dispatcher method called.
            if(Context.MQTT_BROKER_ENABLE && Context.MQTT_SEND_WEATHER) {
                BinaryBroadcastReport report = (BinaryBroadcastReport) msg;

            if (report.getAsmObj() != null) {
                if (report.getAsmObj() instanceof MetHyd31) {
                    MetHyd31 weatherReport = (MetHyd31) report.getAsmObj();

                    if (atonNameMap.containsKey(weatherReport.getUser_ID())) {
                        String aton = atonNameMap.get(report.getUserID());
                    
                        if (Context.WEATHER_STATION_MAP.containsKey(weatherReport.getUser_ID())) {
                            String area = Context.WEATHER_STATION_MAP.get(weatherReport.getUser_ID());
                            WeatherDispatcher.getInstance().dispatchMetHyd31ToBroker(aton, area, weatherReport);
                        } else {
                            WeatherDispatcher.getInstance().dispatchMetHyd31ToBroker(aton, aton, weatherReport);
                        }
                    }
                } else if (report.getAsmObj() instanceof MetHyd11) {
                    MetHyd11 weatherReport = (MetHyd11) report.getAsmObj();
                    if (atonNameMap.containsKey(weatherReport.getUser_ID())) {
                        String aton = atonNameMap.get(report.getUserID());
                        if (Context.WEATHER_STATION_MAP.containsKey(weatherReport.getUser_ID())) {
                            String area = Context.WEATHER_STATION_MAP.get(weatherReport.getUser_ID());
                            // with area given
                            WeatherDispatcher.getInstance().dispatchMetHyd11ToBroker(aton, area, weatherReport);
                        } else {
                            WeatherDispatcher.getInstance().dispatchMetHyd11ToBroker(aton, aton, weatherReport);
                        }
                    }
                }
            }
        }

        }

        // Each AtoN report refreshes the station name, with '@' padding removed, so later weather
        // reports from that MMSI can be forwarded.
        if (msg instanceof AidsToNavigationReport) {
            AidsToNavigationReport report = (AidsToNavigationReport) msg;
            atonNameMap.put(report.getUserID(), report.getNameOfAidsToNavigation().replace("@", "").trim());

        }

        // Class A position reports include rate of turn; class B reports have none, so -128, the
        // AIS not-available value, is passed for them.
        if (msg instanceof PositionReport) {
            PositionReport report = (PositionReport) msg;
            processPositionReport(report.getUserID(), report.getLatitude(), report.getLongitude() , report.getSpeedOverGround(), report.getTrueHeading(), report.getCourseOverGround(), report.isReportAIVDO(), report.getRateOfTurn());

        }
        
         if (msg instanceof StandardClassBReport) {
            StandardClassBReport report = (StandardClassBReport) msg;
            processPositionReport(report.getUserID(), report.getLatitude(), report.getLongitude() , report.getSpeedOverGround(), report.getTrueHeading(), report.getCourseOverGround(), report.isReportAIVDO(), -128);

        }

    }

    /**
     * Publishes the own vessel's name, MMSI, IMO and dimensions to the internal static topic;
     * nothing is sent unless the broker and internal MQTT are both enabled.
     */
    private void dispatchVesselStatic() {
        if (Context.MQTT_BROKER_ENABLE && Context.MQTT_INTERNAL) {
            InternalVesselStatic msg = new InternalVesselStatic(ais.getName(), ais.getUserID(), ais.getIMONumber(), ais.getA(), ais.getB(), ais.getC(), ais.getD());
            MQTTEngine.getInstance().sendMsg(msg, new String[]{MQTTEngine.TOPIC_INTERNAL_VESSEL_STATIC});
        }
    }

    /**
     * Handles one position report for any vessel. Latitude and longitude arrive in 1/10000 minute
     * and are divided by 600000 for degrees, e.g. 36,000,000 gives 60.0. Own positions pass a jump
     * filter and go to the broker, every report is logged to history, and for the own vessel with
     * known identity the footprint is tested against every zone family, danger zones, the speed
     * limit and the bays of the current passage.
     */
    private void processPositionReport(int mmsi, int lat, int lon, int sog, int trueHeading, int cog, boolean own, int rot) {
        float latitude = lat / 600000.0f;
        float longitude = lon / 600000.0f;
        if(projection == null){
            projection = new Mercator(new LatLonPoint.Double(latitude, longitude), 10000, 1920, 1080);
        }
        projection.setCenter(latitude, longitude);
        
        /* own ship validation */
        if(own) {
            if(prevUpdate == -1) {
                prevUpdate = System.currentTimeMillis();
            } 
            if(prevPoint == null) {
                prevPoint = new LatLonPoint.Double(latitude, longitude);
            }
            long timeNow = System.currentTimeMillis();
            long deltaTime = timeNow - prevUpdate;
            if(deltaTime < 1000 * 60 * 2) {
            LatLonPoint llp = new LatLonPoint.Double(latitude, longitude);
            Length length = Length.METER;
            // distance gives the great-circle angle in radians, which Length.METER turns into
            // metres.
            double meters = length.fromRadians(llp.distance(prevPoint));
                if(meters > 5000) {
                    //position not valid
                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Position is not valid -> " + meters + " from last position " + mmsi);
                    return;
                }
            }
            prevUpdate = System.currentTimeMillis();
            prevPoint = new LatLonPoint.Double(latitude, longitude);
        }
        
        
        // Speed over ground is in tenths of a knot; 1023 means not available and anything above
        // 500 (50 knots) is treated as abnormal, so those own positions are not published, though
        // they are still written to history below.
        if (Context.MQTT_BROKER_ENABLE && Context.MQTT_SEND_LOCATION && own && sog != 1023 && sog <= 500) {
            double sog_ = sog / 10.0;
            Location location = new Location(latitude, longitude, 0, sog_, trueHeading, 0, 0, 0, System.currentTimeMillis());
            MQTTEngine.getInstance().sendMsg(location, new String[]{MQTTEngine.TOPIC_LOCATION});

            //MQTT RUTER SUPPORT HERE
            if (Context.MQTT_SCHEMA_RUTER) {
                // Knots to metres per second: 10 kn × 1852 / 3600 ≈ 5.14 m/s. This payload is sent
                // at most once and not retained.
                double ms = sog_ * 1852 / 3600; //NM/h to meter/sec
                Location rlocation = new Location(latitude, longitude, 0, ms, trueHeading, 0, 0, 0, System.currentTimeMillis());
                String topic = "sensors/gnss/location";
                String payload = MsgParser.getInstance().fromLocation(rlocation);
                MQTTEngine.getInstance().sendMsg(payload, topic, MqttQos.AT_MOST_ONCE, false);
            }
        }
        // Logging comes before the speed checks, so history also holds reports that are then
        // discarded.
        writePositionToFile(mmsi, lat, lon, trueHeading, cog, sog, own);
        if (sog == 1023) {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " SOG is not available, packet is thrown.");
            return;
        }
        if(sog > 500) {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " SOG is abnormal, packet is thrown.");
            return;
        }

        GeometryFactory gFactory = new GeometryFactory();
        // Zone logic runs only for the own vessel and only once its identity is known; other
        // vessels are logged and go no further.
        if (own && ownDataIsSet) {
            final float speed = sog / 10f;
            int heading = trueHeading;
            // Heading 511 is the AIS not-available value, so course over ground in tenths of a
            // degree is used, e.g. cog 1234 gives 123.
            if (trueHeading == 511) {
                heading = (int) (cog / 10.0);
            }


            ais.setLatitude(lat);
            ais.setLongitude(lon);
            ais.setCOG(cog);
            ais.setHeading(heading);
            ais.setSpeedOverGround(sog);
            ais.setRateOfTurn(rot);



            // The footprint reads the values just stored on ais, so these setters must run before
            // it.
            Polygon vesselPolygon = gFactory.createPolygon(getPolygonOfVessel(ais));

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SettingsFrame.getInstance().setStatus(latitude, longitude, speed, trueHeading, speed);
                }
            });

            // Each zone family goes to the state context with its own event prefix ("TRASE ",
            // "AUDIOINFOZONE ", "VIDEOINFOZONE ", "MANEUVERZONE ", "PASSENGERZONE "), and the
            // arrival and departure callbacks pick their branch from these prefixes. within means
            // the whole footprint lies inside the area.
            for (int i = 0; i < Context.TRASE_LIST.size(); i++) {
                AISAreaEntity area = Context.TRASE_LIST.get(i);
                boolean isInsideArea = vesselPolygon.within(area.getPolygonOfArea());
                context.analyzeMessage(area.getName(), "TRASE " + area.getName(), "user", isInsideArea, mmsi, ais.getName(), sog, 0, false, new LatLonPoint.Double(latitude, longitude), false, 0, "NA", "NA", true);
            }
            
            for(AISAreaEntity area : Context.AUDIO_INFO_ZONE_LIST.values()) {
                boolean isInsideArea = vesselPolygon.within(area.getPolygonOfArea());
                context.analyzeMessage(area.getName(), "AUDIOINFOZONE " + area.getName(), "user", isInsideArea, mmsi, ais.getName(), sog, 0, false, new LatLonPoint.Double(latitude, longitude), false, 0, "NA", "NA", true);
            }
            
             for(AISAreaEntity area : Context.VIDEO_INFO_ZONE_LIST.values()) {
                boolean isInsideArea = vesselPolygon.within(area.getPolygonOfArea());
                context.analyzeMessage(area.getName(), "VIDEOINFOZONE " + area.getName(), "user", isInsideArea, mmsi, ais.getName(), sog, 0, false, new LatLonPoint.Double(latitude, longitude), false, 0, "NA", "NA", true);
            }
            
            for(AISAreaEntity area : Context.MANUEVERZONE_MAP.values()) {
                boolean isInsideArea = vesselPolygon.within(area.getPolygonOfArea());
                context.analyzeMessage(area.getName(), "MANEUVERZONE " + area.getName(), "user", isInsideArea, mmsi, ais.getName(), sog, 0, false, new LatLonPoint.Double(latitude, longitude), false, 0, "NA", "NA", true);
            }
            
            for(AISAreaEntity area : Context.PASSENGERZONE_MAP.values()) {
                boolean isInsideArea = vesselPolygon.within(area.getPolygonOfArea());
                context.analyzeMessage(area.getName(), "PASSENGERZONE " + area.getName(), "user", isInsideArea, mmsi, ais.getName(), sog, 0, false, new LatLonPoint.Double(latitude, longitude), false, 0, "NA", "NA", true);
            }
            
            // danger zones
            boolean isInsideADangerZone = false;
            // A danger zone counts as soon as the footprint is inside it or merely overlaps it.
            // The alarm fires on entering a zone: lastVisitedDangerZone suppresses repeats while
            // the same zone is touched and is cleared once no danger zone is touched, so leaving
            // and re-entering alarms again.
            for (int i = 0; i < Context.DANGER_LIST.size(); i++) {
                AISAreaEntity area = Context.DANGER_LIST.get(i);
                boolean isInsideArea = vesselPolygon.within(area.getPolygonOfArea());
                boolean touchesDangerZone = vesselPolygon.intersects(area.getPolygonOfArea());
                if(isInsideArea || touchesDangerZone) {
                    isInsideADangerZone = true;
                    if(!lastVisitedDangerZone.equals(area.getName())) {
                        // Server messages are dash-separated: name, MMSI, time, a code ("1" here
                        // and at passage departure, "3" for speed, "0" for bay zones), then
                        // context values and position.
                        String mess = "" + ais.getName() + "-" + ais.getUserID() + "-" + System.currentTimeMillis() + "-1-" + currentTrase + "-" + ais.getLatitude() + "-" + ais.getLongitude();
                        runAlarmProcedure(System.getProperty("user.home") + "/ferry/res/enterdangerzone.mp3", "Vessel has left safe passage and entered danger zone '" + area.getName() + "'", true, true, mess, SettingsFrame.getInstance().getBeanByteArray(), false);
                        lastVisitedDangerZone = area.getName();
                    }
                }
            }
            if(!isInsideADangerZone) {
                lastVisitedDangerZone = "NA";
            }
     
            // Speed is compared in knots. LAST_MAX_SPEED_WARNING is null until the first warning;
            // after that a new warning waits MAX_SPEED_WARNING_PAUSE ms, so with a 60000 ms pause
            // a second breach 30 s later stays silent while one 70 s later sounds.
            if(Context.ENABLE_MAX_SPEED_WARNING) {
                float cSpeed = ais.getSpeedOverGround() / 10.0f;
                if(cSpeed > Context.MAX_SPEED_WARNING) {
                    boolean playSpeedWarning = true;
                    if(Context.LAST_MAX_SPEED_WARNING != null) {
                        long delta = (System.currentTimeMillis() - Context.LAST_MAX_SPEED_WARNING);
                        if(delta < Context.MAX_SPEED_WARNING_PAUSE) {
                            playSpeedWarning = false;
                        }
                    } 
                    if(playSpeedWarning) {
                        //run alarm for speed warning
                        Context.LAST_MAX_SPEED_WARNING = new Long(System.currentTimeMillis());
                        String mess = "" + ais.getName() + "-" + ais.getUserID() + "-" + System.currentTimeMillis() + "-3-" + cSpeed + "-" + ais.getLatitude() + "-" + ais.getLongitude();
                        runAlarmProcedure(System.getProperty("user.home") + "/ferry/res/maxspeed.mp3", "Max speed limit warning -> " + cSpeed + ", allowed is " + Context.MAX_SPEED_WARNING, true, true, mess, SettingsFrame.getInstance().getBeanByteArray(), false);
                    }
                }
            }

            // Only bays named in currentTrase are checked; it may hold several names separated by
            // spaces. With no current passage it becomes "", which splits to one empty name, so no
            // bay matches and the bay logic is skipped until a passage is entered.
            boolean isInsideArea = false;
            boolean runProcedure = true;
            String traseNames = currentTrase;
            if (traseNames == null) {
                traseNames = "";
            }
            String[] validAreas = traseNames.split(" ");
            HashMap<String, String> validMap = new HashMap();
            for (int i = 0; i < validAreas.length; i++) {
                validMap.put(validAreas[i], "");
            }

            for (int i = 0; i < Context.AREA_LIST.size(); i++) {
                AISAreaEntity area = Context.AREA_LIST.get(i);
                if (validMap.containsKey(area.getName())) {
                    isInsideArea = vesselPolygon.within(area.getPolygonOfArea());
                    context.analyzeMessage(area.getName(), "Trafikk " + area.getName(), "user", isInsideArea, mmsi, ais.getName(), sog, 0, true, new LatLonPoint.Double(latitude, longitude), false, 0, "NA", "NA", true);
                    // Same key layout loadStatesFromFile builds: MMSI, event, owner, area.
                    String key = mmsi + "Trafikk " + area.getName() + "user" + area.getName();
                    if (context.getStateMap().containsKey(key)) {
                        AISStateEntity state = context.getStateMap().get(key);
                        // Once the state marks the vessel as arrived at the bay, approach and
                        // speed checks for that bay stop; with no state yet they run.
                        runProcedure = !state.isVesselHasArrivedAtBay();
                        // The first bay arrival sets hasArrivedAreaForTheFirstTime for good; it is
                        // not saved, so after a restart the approach and zone-arrival
                        // announcements wait for a new arrival.
                        if (state.isVesselHasArrivedAtBay() && !hasArrivedAreaForTheFirstTime) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    SettingsFrame.getInstance().setInfoMsg("Vessel has arrived an area for the first time. Messages are now allowed.", SettingsFrame.MESSAGE_INFO, Color.GREEN.darker());
                                }
                            });
                            hasArrivedAreaForTheFirstTime = true;
                        }
                    } else {
                        runProcedure = true;
                    }

                    if (runProcedure) {
                        Length meterLength = Length.METER;
                        boolean insideTriangle = true;
                        boolean insideTriangleArrival = true;
                        // Each triangle check is optional and counts as passed when its flag is
                        // off; the normal and arrival variants use separate distances and angles.
                        if (Context.WARN_ONLY_IF_INSIDE_TRIANGLE) {
                            insideTriangle = isBayInsideTriangle(area, ais, Context.WARN_LENGTH_METERS, Context.WARN_DEGREES);
                        }
                        if (Context.WARN_ONLY_IF_INSIDE_TRIANGLE_ARRIVAL) {
                            insideTriangleArrival = isBayInsideTriangle(area, ais, Context.WARN_LENGTH_METERS_ARRIVAL, Context.WARN_DEGREES_ARRIVAL);
                        }
                        // effectively final copies for use inside the threads below
                        boolean isInsideTriangel = insideTriangle;
                        boolean isInsideTriangelArrival = insideTriangleArrival;
                        // For areas with several bays the distance is measured to the bay point
                        // nearest the vessel instead of the single centre; isBayInsideTriangle
                        // still uses the single centre.
                        LatLonPoint centerOfPolygon = area.getBayCenterPoint();
                        if (area.isIsMultipleBay()) {
                            centerOfPolygon = area.getNearestBayPoint(new LatLonPoint.Double(latitude, longitude));
                        }
                        LatLonPoint currentPositionOfVessel = new LatLonPoint.Double(latitude, longitude);
                        // Same centreline shift as getPolygonOfVessel, after which the bow is
                        // placed A metres ahead along the corrected heading; bay distance is
                        // measured from this bow point.
                        LatLonPoint centerOfVessel = null;
                        if (ais.getC() < ais.getD()) {
                            int width = (ais.getC() + ais.getD()) / 2;
                            float delta = (width - ais.getC());

                            centerOfVessel = currentPositionOfVessel.getPoint(meterLength.toRadians(delta), (float) Math.toRadians((ais.getHeading() + 90)));
                        } else {
                            int width = (ais.getC() + ais.getD()) / 2;
                            float delta = (width - ais.getD());

                            centerOfVessel = currentPositionOfVessel.getPoint(meterLength.toRadians(delta), (float) Math.toRadians((ais.getHeading() - 90)));

                        }
                        LatLonPoint front = centerOfVessel.getPoint(meterLength.toRadians(ais.getA()), (float) Math.toRadians(heading));

                        /*
                         * PA/Video "activation" criteria
                         */
                        String areaName = area.getName().toLowerCase();
                        // Default limits come from Context; a bay listed in bayDevMap under its
                        // lowercase name overrides all five values. SAFETY_SPEED.get(2) requires
                        // at least three entries.
                        float crewLimit = Context.NOTIFICATION_LIMIT_CREW;
                        float passLimit = Context.NOTIFICATION_LIMIT_AUDIENCE;
                        float zone0Warning = Context.SAFETY_SPEED.get(0);
                        float zone1Warning = Context.SAFETY_SPEED.get(1);
                        float zone2Warning = Context.SAFETY_SPEED.get(2);

                        if (Context.bayDevMap.containsKey(areaName)) {
                            BayDeviationObject dObj = Context.bayDevMap.get(areaName);
                            crewLimit = dObj.getCrewWarning();
                            passLimit = dObj.getPassWarning();
                            zone0Warning = dObj.getZone0();
                            zone1Warning = dObj.getZone1();
                            zone2Warning = dObj.getZone2();
                        }

                        Length nMiles = Length.NM;

                        // Both distances come from the same angle: metres truncated to int for the
                        // zone test, nautical miles for the announcement limits.
                        int metersFromCenterOfBay = (int) (meterLength.fromRadians(front.distance(centerOfPolygon)));
                        double nauticalMilesFromBay = (nMiles.fromRadians(front.distance(centerOfPolygon)));

                        //alarms
                        if (!Context.MANUEVERZONE_MAP.containsKey(area.getName()) && nauticalMilesFromBay <= crewLimit) {
                            if (!lastVisitedManueverZone.equals(area.getName())) {
                                String previousManueverZone = lastVisitedManueverZone;
                                // The previous zone is kept only for the announcement text.
                                lastVisitedManueverZone = area.getName();
                                if (Context.MQTT_BROKER_ENABLE && Context.MQTT_INTERNAL) {
                                    //use broker
                                    InternalLastVisitedManueverZone icc = new InternalLastVisitedManueverZone(lastVisitedManueverZone, System.currentTimeMillis());
                                    MQTTEngine.getInstance().sendMsg(icc, new String[]{MQTTEngine.TOPIC_INTERNAL_LAST_VISITED_MANUEVER_ZONE});

                                } else {
                                    writeLastVisitedManueverZoneToFile(lastVisitedManueverZone);
                                }

                                if (hasArrivedAreaForTheFirstTime) {
                                    final String out = "Distance from " + area.getName() + " bay is " + Context.NOTIFICATION_LIMIT_CREW + " Nm, vessel should start arrival procedure. Last area was " + previousManueverZone + ".";
                                    final String filename = System.getProperty("user.home") + "/ferry/res/arrivalcrew.mp3";

                                    Thread t = new Thread(new Runnable() {

                                        public void run() {
                                            if (Context.NM_LIMIT_CREW && !isBayInDeviationMap(area.getName())) {
                                                if (isInsideTriangelArrival) {
                                                    runAlarmProcedure(filename, out, false, false, "", null, false);
                                                }
                                            }
                                        }
                                    });
                                    t.start();
                                }

                            }
                        }
                        // Passenger approach works like the crew one with passLimit. The
                        // announcement runs only inside the PA window, outside deviation bays and
                        // inside the arrival triangle; with the RUTER schema the local PA is
                        // skipped, while the broker arrival message still goes out when the broker
                        // is enabled.
                        if (!Context.PASSENGERZONE_MAP.containsKey(area.getName()) && nauticalMilesFromBay <= passLimit) {
                            if (!lastVisitedPassengerZone.equals(area.getName())) {
                                lastVisitedPassengerZone = area.getName();
                                if (Context.MQTT_BROKER_ENABLE && Context.MQTT_INTERNAL) {
                                    InternalLastVisitedPassengerZone icc = new InternalLastVisitedPassengerZone(lastVisitedPassengerZone, System.currentTimeMillis());
                                    MQTTEngine.getInstance().sendMsg(icc, new String[]{MQTTEngine.TOPIC_INTERNAL_LAST_VISITED_PASSENGER_ZONE});

                                } else {
                                    writeLastVisitedPassengerZoneToFile(lastVisitedPassengerZone);
                                }
                                if (hasArrivedAreaForTheFirstTime) {
                                    Thread t = new Thread(new Runnable() {
                                        public void run() {
                                            if (Context.NM_LIMIT_PASSENGERS) {
                                                // The PA window is regenerated before the comparison
                                                // below uses PA_START_DATE and PA_END_DATE.
                                                Context.generateTimePeriodPA();

                                                String pathToArrivalInFewMinutesWithoutArea = System.getProperty("user.home") + "/ferry/res/arrival.mp3";
                                                String pathToOffBoarding = System.getProperty("user.home") + "/ferry/res/arrivaloffboarding.mp3";

                                                // For a bay named X the sequence becomes bay_x.mp3
                                                // then the off-boarding file, or bay_x.mp3,
                                                // bay_x_en.mp3 and off-boarding when PLAY_NO_EN is
                                                // set and the English file exists; without bay_x.mp3
                                                // the generic arrival file is used and the English
                                                // file is never considered.
                                                String[] path = {pathToArrivalInFewMinutesWithoutArea, pathToOffBoarding};
                                                String pathToArrivalInFewMinutesWithArea = System.getProperty("user.home") + "/ferry/res/bay_" + area.getName().toLowerCase() + ".mp3";
                                                if (new File(pathToArrivalInFewMinutesWithArea).exists()) {
                                                    path = new String[]{pathToArrivalInFewMinutesWithArea, pathToOffBoarding};

                                                    if (Context.PLAY_NO_EN) {
                                                        String pathToArrivalInFewMinutesWithAreaEnglish = System.getProperty("user.home") + "/ferry/res/bay_" + area.getName().toLowerCase() + "_en.mp3";
                                                        if (new File(pathToArrivalInFewMinutesWithAreaEnglish).exists()) {
                                                            path = new String[]{pathToArrivalInFewMinutesWithArea, pathToArrivalInFewMinutesWithAreaEnglish, pathToOffBoarding};
                                                        }
                                                    }
                                                }

                                                Date now = new Date(System.currentTimeMillis());

                                                // Both ends are exclusive: a time exactly at
                                                // PA_START_DATE or PA_END_DATE counts as outside the
                                                // window.
                                                if (now.after(Context.PA_START_DATE) && now.before(Context.PA_END_DATE)) {
                                                    if (!isBayInDeviationMap(area.getName())) {
                                                        if (isInsideTriangelArrival) {
                                                            if (!Context.MQTT_SCHEMA_RUTER) {
                                                                runPAProcedure(path);
                                                            }
                                                            if (Context.MQTT_BROKER_ENABLE) {
                                                                //MQTT Support
                                                                HashMap<String, String> msgMap = new HashMap();
                                                                // The broker message carries the arrival text keyed
                                                                // by language code, "no" and "en".
                                                                msgMap.put("no", "Ankommer " + area.getName());
                                                                msgMap.put("en", "Arriving " + area.getName());
                                                                DPIArriving dpiArriving = new DPIArriving(System.currentTimeMillis(), msgMap);
                                                                MQTTEngine.getInstance().sendMsg(dpiArriving, new String[]{MQTTEngine.TOPIC_DPI_ARRIVING});
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    SwingUtilities.invokeLater(new Runnable() {
                                                        public void run() {
                                                            SettingsFrame.getInstance().setInfoMsg("Will not send signal to PA-system, current time is not within valid timeframe.", SettingsFrame.MESSAGE_INFO, Color.BLACK);

                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                    t.start();
                                }
                            }
                        }

                        // Zones are rings around the bay point scaled by vessel length L = A + B.
                        // With L = 100 m and INNER_SONE_MULTIPLIER 3, zone 0 reaches 150 m, zone 1
                        // 200 m and zone 2 300 m, so a bow 180 m from the bay falls in zone 1 and
                        // one beyond 300 m triggers nothing.
                        float lengthOfVessel = ais.getA() + ais.getB();
                        float zone0 = lengthOfVessel * Context.INNER_SONE_MULTIPLIER / 2; //length of vessel times multiplier, divided by two
                        float zone1 = zone0 + (lengthOfVessel / 2);
                        float zone2 = zone0 + lengthOfVessel + lengthOfVessel / 2;

                        String out = null;
                        String filename = null;
                        float maxAllowedSpeedInZone = 0;
                        //determine zone
                        if (metersFromCenterOfBay <= zone0) {
                            //zone 0
                            maxAllowedSpeedInZone = zone0Warning;
                            // Speed is in knots (sog/10). Nothing latches here, so while speed
                            // stays above the zone's limit a fresh alarm is attempted on every
                            // report; runAlarmProcedure drops it when the sound device or port is
                            // busy.
                            if (speed > maxAllowedSpeedInZone) {
                                out = "Alarm " + areaName + " Zone 0: Speed is " + speed + ", max allowed speed in this zone is " + maxAllowedSpeedInZone + ". ";
                                filename = System.getProperty("user.home") + "/ferry/res/3.mp3";
                                // The ENABLE_ZONE flags decide only whether a breach sounds; the
                                // text and file name are set either way.
                                if (Context.ENABLE_ZONE_0) {
                                    String mess = "" + ais.getName() + "-" + ais.getUserID() + "-" + System.currentTimeMillis() + "-0-" + currentTrase + "-" + ais.getLatitude() + "-" + ais.getLongitude() + "-" + areaName + "-0-" + speed + "-" + maxAllowedSpeedInZone;
                                    if (!isBayInDeviationMap(area.getName()) && isInsideTriangel) {
                                        runAlarmProcedure(filename, out, true, true, mess, SettingsFrame.getInstance().getBeanByteArray(), false);
                                    }
                                }
                            }
                        } else if (metersFromCenterOfBay <= zone1) {
                            //zone 1
                            maxAllowedSpeedInZone = zone1Warning;
                            if (speed > maxAllowedSpeedInZone) {
                                out = "Alarm " + areaName + " Zone 1: Speed is " + speed + ", max allowed speed in this zone is " + maxAllowedSpeedInZone + ". ";
                                filename = System.getProperty("user.home") + "/ferry/res/3.mp3";
                                if (Context.ENABLE_ZONE_1) {
                                    String mess = "" + ais.getName() + "-" + ais.getUserID() + "-" + System.currentTimeMillis() + "-0-" + currentTrase + "-" + ais.getLatitude() + "-" + ais.getLongitude() + "-" + areaName + "-1-" + speed + "-" + maxAllowedSpeedInZone;
                                    if (!isBayInDeviationMap(area.getName()) && isInsideTriangel) {
                                        runAlarmProcedure(filename, out, true, true, mess, SettingsFrame.getInstance().getBeanByteArray(), false);
                                    }
                                }
                            }

                        } else if (metersFromCenterOfBay <= zone2) {
                            //zone 2
                            maxAllowedSpeedInZone = zone2Warning;
                            if (speed > maxAllowedSpeedInZone) {
                                out = "Alarm " + areaName + " Zone 2: Speed is " + speed + ", max allowed speed in this zone is " + maxAllowedSpeedInZone + ". ";
                                filename = System.getProperty("user.home") + "/ferry/res/3.mp3";

                                if (Context.ENABLE_ZONE_2) {
                                    String mess = "" + ais.getName() + "-" + ais.getUserID() + "-" + System.currentTimeMillis() + "-0-" + currentTrase + "-" + ais.getLatitude() + "-" + ais.getLongitude() + "-" + areaName + "-2-" + speed + "-" + maxAllowedSpeedInZone;
                                    if (!isBayInDeviationMap(area.getName()) && isInsideTriangel) {
                                        runAlarmProcedure(filename, out, true, true, mess, SettingsFrame.getInstance().getBeanByteArray(), false);
                                    }
                                }
                            }

                        }


                    }
                }

            }
        }
    }

    /**
     * Tests whether the bay centre lies in a triangle ahead of the vessel: the apex is the bow and
     * the other two corners sit at heading ± degrees, at a radius equal to distanceInMeters
     * measured from the antenna. The triangle is built in the projection's pixel space and mapped
     * back to latitude and longitude for a JTS containment test, so projection must already exist.
     */
    private boolean isBayInsideTriangle(AISAreaEntity area, AISEntity ais, float distanceInMeters, int degrees) {
        int heading = ais.getHeading();
        if(heading == 511) {
            heading = ais.getCOG() / 10;
        }
        // In the projection's pixel space y grows downward, so subtracting 90 turns a compass
        // heading into a screen angle: heading 0 becomes −90°, whose cosine 0 and sine −1 point
        // straight up, i.e. north, and heading 90 becomes 0°, pointing right.
        heading -= 90;
        float latitude = ((float) ais.getLatitude()) / 600000;
        float longitude = ((float) ais.getLongitude()) / 600000;
        LatLonPoint llp = new LatLonPoint.Double(latitude, longitude);

        // The first x,y pair of the scaled footprint is the bow, which becomes the triangle's
        // apex.
        int[] arrayAsPixels = getXYPointsOfPolygonScaled(ais);
        //assume front for first 
        Point point = new Point(arrayAsPixels[0], arrayAsPixels[1]);

        Length l = Length.METER;

        LatLonPoint pointAtDistance = llp.getPoint(l.toRadians(distanceInMeters), (float) Math.toRadians(heading));
        Point2D p = projection.forward(pointAtDistance.getLatitude(), pointAtDistance.getLongitude());

        // The radius is the pixel distance from the bow to a point distanceInMeters ahead of the
        // antenna, truncated to whole pixels.
        double r = (int) point.distance(p);//radius

        double angle = Math.toRadians(heading - degrees);

        double x1 = point.x + r * Math.cos(angle);
        double y1 = point.y + r * Math.sin(angle);

        angle = Math.toRadians(heading + degrees);

        double x2 = point.x + r * Math.cos(angle);
        double y2 = point.y + r * Math.sin(angle);

        //create a polygon
        LatLonPoint ll1, ll2, ll3, ll4;
        // The first and last corners repeat the apex, closing the four-point ring createPolygon
        // needs.
        ll1 = projection.inverse(point.x, point.y);
        ll2 = projection.inverse((int) x1, (int) y1);
        ll3 = projection.inverse((int) x2, (int) y2);
        ll4 = projection.inverse(point.x, point.y);

        Coordinate[] array = new Coordinate[4];

        array[0] = new Coordinate(ll1.getLongitude(), ll1.getLatitude());
        array[1] = new Coordinate(ll2.getLongitude(), ll2.getLatitude());
        array[2] = new Coordinate(ll3.getLongitude(), ll3.getLatitude());
        array[3] = new Coordinate(ll4.getLongitude(), ll4.getLatitude());



        GeometryFactory gFactory = new GeometryFactory();
        Polygon polygonOfArea = gFactory.createPolygon(array);
        // JTS contains is false for a point lying exactly on the triangle's edge, so a bay centre
        // on the boundary counts as outside.
        return polygonOfArea.contains(gFactory.createPoint(new Coordinate(area.getBayCenterPoint().getLongitude(), area.getBayCenterPoint().getLatitude())));
    }

    /**
     * Same footprint construction as getPolygonOfVessel, without its default dimensions or
     * heading-511 fallback, projected to pixels and returned as 12 ints: x,y pairs for bow,
     * starboard shoulder, starboard stern, port stern, port shoulder and bow again. With all
     * dimensions zero every point collapses onto the antenna.
     */
    private int[] getXYPointsOfPolygonScaled(AISEntity ais) {
        Length lengde = Length.METER;

        float lat = (new Float(ais.getLatitude()) / 10000) / 60;
        float lon = (new Float(ais.getLongitude()) / 10000) / 60;


        LatLonPoint gps = new LatLonPoint.Double(lat, lon);
        LatLonPoint gps_center = null;
        if (ais.getC() < ais.getD()) {
            int width = (ais.getC() + ais.getD()) / 2;
            float delta = (width - ais.getC());
            gps_center = gps.getPoint(lengde.toRadians(delta), (float) Math.toRadians((ais.getHeading() + 90)));
        } else {
            int width = (ais.getC() + ais.getD()) / 2;
            float delta = (width - ais.getD());
            gps_center = gps.getPoint(lengde.toRadians(delta), (float) Math.toRadians((ais.getHeading() - 90)));
        }

        int heading = ais.getHeading();
        if (ais.getAISClassType() != 1) {
            heading = ais.getCOG() / 10;
        }
        //*** Calculate points on the go ***///
        LatLonPoint front = gps_center.getPoint(lengde.toRadians(ais.getA()), (float) Math.toRadians(heading));
        LatLonPoint back = gps_center.getPoint(lengde.toRadians(ais.getB()), (float) Math.toRadians(heading - 180));

        LatLonPoint r_r = back.getPoint(lengde.toRadians((ais.getC() + ais.getD()) / 2), (float) Math.toRadians(heading + 90));
        LatLonPoint r_l = back.getPoint(lengde.toRadians((ais.getC() + ais.getD()) / 2), (float) Math.toRadians(heading - 90));

        double width = ais.getC() + ais.getD();
        double side_length = Math.cos(Math.toRadians(45)) * width;
        LatLonPoint right_ = front.getPoint((float) lengde.toRadians(side_length), (float) Math.toRadians(heading + 135));
        LatLonPoint left_ = front.getPoint((float) lengde.toRadians(side_length), (float) Math.toRadians(heading - 135));

        Point2D front_p_ = projection.forward(front);
        Point2D right_p_ = projection.forward(right_);
        Point2D r_r_p_ = projection.forward(r_r);
        Point2D r_l_p_ = projection.forward(r_l);
        Point2D left_p_ = projection.forward(left_);

        int[] f_a = new int[12];

        f_a[0] = (int) front_p_.getX();
        f_a[1] = (int) front_p_.getY();

        f_a[2] = (int) right_p_.getX();
        f_a[3] = (int) right_p_.getY();

        f_a[4] = (int) r_r_p_.getX();
        f_a[5] = (int) r_r_p_.getY();

        f_a[6] = (int) r_l_p_.getX();
        f_a[7] = (int) r_l_p_.getY();

        f_a[8] = (int) left_p_.getX();
        f_a[9] = (int) left_p_.getY();

        f_a[10] = (int) front_p_.getX();
        f_a[11] = (int) front_p_.getY();

        return f_a;
    }

    /**
     * Starts false and is set true once, at the first bay arrival; approach and zone-arrival
     * announcements check it.
     */
    private boolean hasArrivedAreaForTheFirstTime = false;

    /**
     * Both maps are keyed by lowercase bay name, so lookups lowercase the given name; a listed bay
     * is kept out of PA, video and several alarms.
     */
    private boolean isBayInDeviationMap(String bay) {
        return Context.bayNoPlayMap.containsKey(bay.toLowerCase());
    }

    private boolean isBayInNoDeparturePlayMap(String bay) {
        return Context.bayNoDeparturePlayMap.containsKey(bay.toLowerCase());
    }

    /**
     * Called by the state context when the vessel enters a zone; the event name is matched by
     * substring in the order TRASE, AUDIOINFOZONE, VIDEOINFOZONE, MANEUVERZONE, PASSENGERZONE, so
     * an area name containing an earlier prefix would route to that earlier branch. Any other
     * event, such as a bay, only shows an info message.
     */
    public void vesselArrived(final AISStateEntity stateOfArrivedVessel) {
        Context.generateTimePeriodPA();
        //Style does not matter here, arrived is arrived

        if (stateOfArrivedVessel.getNameOfEvent().contains("TRASE")) {
            //safe passage
            if (currentTrase == null) {
                // An entered passage becomes current only when none is current; otherwise this
                // branch changes nothing, and vesselInsideArea records the extra passage in
                // insideMap.
                currentTrase = stateOfArrivedVessel.getNameOfArea();
                // The entry gets the current time, so the one-minute pruning in vesselDepartured
                // treats it as fresh.
                insideMap.put(currentTrase, System.currentTimeMillis());
                if (Context.MQTT_BROKER_ENABLE && Context.MQTT_INTERNAL) {
                    if (Context.MQTT_BROKER_ENABLE && Context.MQTT_INTERNAL) {

                        // The published map gives each passage its last-seen time and, when
                        // TRASE_MAP has one, its public name.
                        HashMap<String, ArrayList<Object>> m = new HashMap();
                        for (String s : insideMap.keySet()) {
                            ArrayList a = new ArrayList();
                            a.add(insideMap.get(s));
                            if (Context.TRASE_MAP.containsKey(s)) {
                                String publicName = Context.TRASE_MAP.get(s);
                                a.add(publicName);
                            }
                            m.put(s, a);
                        }
                        InternalCurrentConnection icc = new InternalCurrentConnection(m);
                        System.out.println("Sending msg -> " + icc.toString());
                        MQTTEngine.getInstance().sendMsg(icc, new String[]{MQTTEngine.TOPIC_INTERNAL_CURRENT_CONNECTION});

                    }

                }
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        SettingsFrame.getInstance().setInfoMsg("Vessel is now inside safe passage '" + stateOfArrivedVessel.getNameOfArea() + "'", SettingsFrame.MESSAGE_INFO, Color.GREEN.darker());
                    }
                });
            }
        } else if(stateOfArrivedVessel.getNameOfEvent().contains("AUDIOINFOZONE")) {
            // Audio info zones play a file from ferry/audioinfozone named by the zone's audiofile
            // property. A vessels property limits playback to the listed comma-separated MMSIs; an
            // entry that is not a plain integer, e.g. one with a space, makes parseInt throw and
            // ends the callback. Without that property every vessel triggers playback.
            String areaName = stateOfArrivedVessel.getNameOfArea();
            if(Context.AUDIO_INFO_ZONE_LIST.containsKey(areaName)) {
                AISAreaEntity area = Context.AUDIO_INFO_ZONE_LIST.get(areaName);
                if(area.getProperties().containsKey("audiofile")) {
                    String path = System.getProperty("user.home") + "/ferry/audioinfozone/" + area.getProperties().get("audiofile");
                    if(new File(path).exists()) {
                         //run PA
                        //check vessels property 
                        if (area.getProperties().containsKey("vessels")) {
                            //check to mmsi is in list
                            boolean play = false;
                            String[] vessels = area.getProperties().get("vessels").split(",");
                            for (String aVessel : vessels) {
                                int mmsi = Integer.parseInt(aVessel);
                                if (mmsi == stateOfArrivedVessel.getMmsiOfVessel()) {
                                    play = true;
                                    break;
                                }
                            }
                            if (play) {
                                Date now = new Date(System.currentTimeMillis());
                                if (now.after(Context.PA_START_DATE) && now.before(Context.PA_END_DATE)) {
                                    if (!Context.MQTT_SCHEMA_RUTER) {
                                        runPAProcedure(new String[]{path});
                                    }
                                } else {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            SettingsFrame.getInstance().setInfoMsg("Will not send signal to PA-system, current time is not within valid timeframe.", SettingsFrame.MESSAGE_INFO, Color.BLACK);

                                        }
                                    });
                                }
                            }

                        } else {
                            //no vessels property, play for everyone
                            Date now = new Date(System.currentTimeMillis());
                            if (now.after(Context.PA_START_DATE) && now.before(Context.PA_END_DATE)) {
                                if (!Context.MQTT_SCHEMA_RUTER) {
                                    runPAProcedure(new String[]{path});
                                }
                            } else {
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        SettingsFrame.getInstance().setInfoMsg("Will not send signal to PA-system, current time is not within valid timeframe.", SettingsFrame.MESSAGE_INFO, Color.BLACK);

                                    }
                                });
                            }
                        }
                    } else {
                        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " File not exist -> " + path);
                    }
                }
            }
        } else if (stateOfArrivedVessel.getNameOfEvent().contains("VIDEOINFOZONE")) {
            // Video info zones send the zone's videofile to runCustomVideoProcedure inside the PA
            // window; no deviation or RUTER check applies here.
            String areaName = stateOfArrivedVessel.getNameOfArea();
            if (Context.VIDEO_INFO_ZONE_LIST.containsKey(areaName)) {
                AISAreaEntity area = Context.VIDEO_INFO_ZONE_LIST.get(areaName);
                if (area.getProperties().containsKey("videofile")) {
                    String file = area.getProperties().get("videofile");
                    Date now = new Date(System.currentTimeMillis());
                    if (now.after(Context.PA_START_DATE) && now.before(Context.PA_END_DATE)) {
                        runCustomVideoProcedure(file);
                    }
                }
            }
        } else if (stateOfArrivedVessel.getNameOfEvent().contains("MANEUVERZONE")) {
            // Mirrors the crew approach notice in processPositionReport without the triangle check
            // and shares lastVisitedManueverZone with it, so each zone change is announced once by
            // whichever path sees it first.
            if (!lastVisitedManueverZone.equals(stateOfArrivedVessel.getNameOfArea())) {
                String previousManueverZone = lastVisitedManueverZone;
                lastVisitedManueverZone = stateOfArrivedVessel.getNameOfArea();
                if (Context.MQTT_BROKER_ENABLE && Context.MQTT_INTERNAL) {
                    //use broker
                    InternalLastVisitedManueverZone icc = new InternalLastVisitedManueverZone(lastVisitedManueverZone, System.currentTimeMillis());
                    MQTTEngine.getInstance().sendMsg(icc, new String[]{MQTTEngine.TOPIC_INTERNAL_LAST_VISITED_MANUEVER_ZONE});

                } else {
                    writeLastVisitedManueverZoneToFile(lastVisitedManueverZone);
                }

                if (hasArrivedAreaForTheFirstTime) {
                    final String out = "Arrived maneuver zone " + stateOfArrivedVessel.getNameOfArea() + ", vessel should start arrival procedure. Last area was " + previousManueverZone + ".";
                    final String filename = System.getProperty("user.home") + "/ferry/res/arrivalcrew.mp3";
                    Thread t = new Thread(new Runnable() {

                        public void run() {
                            if (Context.NM_LIMIT_CREW && !isBayInDeviationMap(stateOfArrivedVessel.getNameOfArea())) {
                                runAlarmProcedure(filename, out, false, false, "", null, false);
                            }
                        }
                    });
                    t.start();
                }

            }
        } else if (stateOfArrivedVessel.getNameOfEvent().contains("PASSENGERZONE")) {
            // Builds the same file sequence as the passenger approach notice and shares
            // lastVisitedPassengerZone with it; it plays only inside the PA window, outside
            // deviation bays and without the RUTER schema, and unlike the approach path sends no
            // broker arrival message.
            if (!lastVisitedPassengerZone.equals(stateOfArrivedVessel.getNameOfArea())) {
                lastVisitedPassengerZone = stateOfArrivedVessel.getNameOfArea();
                if (Context.MQTT_BROKER_ENABLE && Context.MQTT_INTERNAL) {
                    InternalLastVisitedPassengerZone icc = new InternalLastVisitedPassengerZone(lastVisitedPassengerZone, System.currentTimeMillis());
                    MQTTEngine.getInstance().sendMsg(icc, new String[]{MQTTEngine.TOPIC_INTERNAL_LAST_VISITED_PASSENGER_ZONE});
                } else {
                    writeLastVisitedPassengerZoneToFile(lastVisitedPassengerZone);
                }
                if (hasArrivedAreaForTheFirstTime) {
                    Thread t = new Thread(new Runnable() {

                        public void run() {
                            if (Context.NM_LIMIT_PASSENGERS) {
                                String pathToArrivalInFewMinutesWithoutArea = System.getProperty("user.home") + "/ferry/res/arrival.mp3";
                                String pathToOffBoarding = System.getProperty("user.home") + "/ferry/res/arrivaloffboarding.mp3";
                                String[] path = {pathToArrivalInFewMinutesWithoutArea, pathToOffBoarding};

                                String pathToArrivalInFewMinutesWithArea = System.getProperty("user.home") + "/ferry/res/bay_" + stateOfArrivedVessel.getNameOfArea().toLowerCase() + ".mp3";


                                if (new File(pathToArrivalInFewMinutesWithArea).exists()) {
                                    path = new String[]{pathToArrivalInFewMinutesWithArea, pathToOffBoarding};

                                    if (Context.PLAY_NO_EN) {
                                        String pathToArrivalInFewMinutesWithAreaEnglish = System.getProperty("user.home") + "/ferry/res/bay_" + stateOfArrivedVessel.getNameOfArea().toLowerCase() + "_en.mp3";
                                        if (new File(pathToArrivalInFewMinutesWithAreaEnglish).exists()) {
                                            path = new String[]{pathToArrivalInFewMinutesWithArea, pathToArrivalInFewMinutesWithAreaEnglish, pathToOffBoarding};
                                        }
                                    }
                                }
                                Date now = new Date(System.currentTimeMillis());

                                if (now.after(Context.PA_START_DATE) && now.before(Context.PA_END_DATE)) {
                                    if (!isBayInDeviationMap(stateOfArrivedVessel.getNameOfArea()) && !Context.MQTT_SCHEMA_RUTER) {
                                        runPAProcedure(path);
                                    }
                                } else {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            SettingsFrame.getInstance().setInfoMsg("Will not send signal to PA-system, current time is not within valid timeframe.", SettingsFrame.MESSAGE_INFO, Color.BLACK);

                                        }
                                    });
                                }
                            }
                        }
                    });
                    t.start();
                }

            }
        } else {
            // Other arrivals, such as bays, only post a message naming the own vessel and the
            // area.
            final String out = "" + ais.getName() + " has arrived " + stateOfArrivedVessel.getNameOfArea();
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    SettingsFrame.getInstance().setInfoMsg(out, SettingsFrame.MESSAGE_INFO, Color.BLACK);

                }
            });
        }

    }
    
    /**
     * Only Tritonus formats expose a "duration" property, in microseconds, which is divided by
     * 1000 for milliseconds, so 4,500,000 µs gives 4500 ms. Other formats return null, and a
     * Tritonus format lacking the key throws NullPointerException when the null is unboxed.
     */
    public static Long getDurationOfAudioFile(File audioFile) throws Exception  {
      AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(audioFile);
      if (fileFormat instanceof TAudioFileFormat) {
          Map<?, ?> properties = ((TAudioFileFormat) fileFormat).properties();
          String key = "duration";
          Long microseconds = (Long) properties.get(key);
          return microseconds / (1000);
      }
      return null;
  }
    /**
     * Name of the current safe passage, or null when none; it may hold several space-separated
     * names, which processPositionReport splits to pick the bays to watch. It is static and is set
     * by the file reader, the broker restore and the arrival, inside and departure callbacks.
     */
    public static String currentTrase = null;
    /**
     * Called by the state context when the vessel leaves a zone, after regenerating both time
     * windows. Info, passenger and maneuver zones are ignored, passages update the current passage
     * and may raise the leave alarm, and every other area counts as a quay departure that notifies
     * the broker or local port, plays the departure PA sequence and sends the video signal.
     */
    public void vesselDepartured(final AISStateEntity stateOfDeparturedVessel, boolean validTimeFrame) {
        Context.generateTimePeriodPA();
        Context.generateTimePeriodVideo();
        if (stateOfDeparturedVessel.getNameOfEvent().contains("AUDIOINFOZONE")) {
            return;
        } else if(stateOfDeparturedVessel.getNameOfEvent().contains("VIDEOINFOZONE")) {
            return;
        } else if(stateOfDeparturedVessel.getNameOfEvent().contains("PASSENGERZONE")) {
            return;
        } else if(stateOfDeparturedVessel.getNameOfEvent().contains("MANEUVERZONE")) {
            //maneuverzone
            return;
        } else if (stateOfDeparturedVessel.getNameOfEvent().contains("TRASE")) {

            //safe passage
            //check if it is matching
            //if not, alarm.
            if (insideMap.containsKey(stateOfDeparturedVessel.getNameOfArea())) {

                // Leaving a passage removes it and, with internal MQTT on, republishes the
                // remaining set.
                insideMap.remove(stateOfDeparturedVessel.getNameOfArea());
                if (Context.MQTT_BROKER_ENABLE && Context.MQTT_INTERNAL) {
                    if (Context.MQTT_BROKER_ENABLE && Context.MQTT_INTERNAL) {

                        HashMap<String, ArrayList<Object>> m = new HashMap();
                        for (String s : insideMap.keySet()) {
                            ArrayList a = new ArrayList();
                            a.add(insideMap.get(s));
                            if (Context.TRASE_MAP.containsKey(s)) {
                                String publicName = Context.TRASE_MAP.get(s);
                                a.add(publicName);
                            }
                            m.put(s, a);
                        }
                        InternalCurrentConnection icc = new InternalCurrentConnection(m);
                        MQTTEngine.getInstance().sendMsg(icc, new String[]{MQTTEngine.TOPIC_INTERNAL_CURRENT_CONNECTION});
                    }

                }
            }
            // Only leaving the current passage triggers this. Remaining passages not refreshed by
            // vesselInsideArea in the last minute are dropped first: one seen 90 s ago goes, one
            // seen 20 s ago stays, and removing through the iterator keeps the loop valid.
            if (currentTrase != null && currentTrase.equals(stateOfDeparturedVessel.getNameOfArea())) {
                Iterator it = insideMap.keySet().iterator();
                while (it.hasNext()) {
                    String traseCandidate = (String) it.next();
                    long lastUpdate = insideMap.get(traseCandidate);
                    if (System.currentTimeMillis() - lastUpdate > 1000 * 60 * 1) {//drop passages not updated within the last minute
                        it.remove();
                        if (Context.MQTT_BROKER_ENABLE && Context.MQTT_INTERNAL) {

                            HashMap<String, ArrayList<Object>> m = new HashMap();
                            for (String s : insideMap.keySet()) {
                                ArrayList a = new ArrayList();
                                a.add(insideMap.get(s));
                                if (Context.TRASE_MAP.containsKey(s)) {
                                    String publicName = Context.TRASE_MAP.get(s);
                                    a.add(publicName);
                                }
                                m.put(s, a);
                            }
                            InternalCurrentConnection icc = new InternalCurrentConnection(m);
                            MQTTEngine.getInstance().sendMsg(icc, new String[]{MQTTEngine.TOPIC_INTERNAL_CURRENT_CONNECTION});
                        }

                    }
                }
                // With no passage left the leave alarm sounds and is reported to the server, and
                // currentTrase becomes null; otherwise the most recently refreshed remaining
                // passage becomes current.
                if (insideMap.isEmpty()) {
                    String mess = "" + ais.getName() + "-" + ais.getUserID() + "-" + System.currentTimeMillis() + "-1-" + currentTrase + "-" + ais.getLatitude() + "-" + ais.getLongitude();
                    runAlarmProcedure(System.getProperty("user.home") + "/ferry/res/traseleave.mp3", "Vessel has left safe passage '" + stateOfDeparturedVessel.getNameOfArea() + "'", true, true, mess, SettingsFrame.getInstance().getBeanByteArray(), false);
                    currentTrase = null;
                } else {

                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Vessel has left safe passage '" + stateOfDeparturedVessel.getNameOfArea() + "', but is also inside " + insideMap.size() + " more trases. Finding the optimal trase..");
                    it = insideMap.keySet().iterator();
                    String cTrase = null;
                    // -1 lies below any real timestamp, so the first candidate is always taken;
                    // with entries last seen at 100 and 200 the one at 200 wins.
                    long latestUpdate = -1;
                    while (it.hasNext()) {
                        String traseCandidate = (String) it.next();
                        long lastUpdate = insideMap.get(traseCandidate);
                        if (lastUpdate > latestUpdate) {
                            //set to current
                            latestUpdate = lastUpdate;
                            cTrase = traseCandidate;
                        }
                    }
                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " New trase is " + cTrase + ", writing to file...");
                    currentTrase = cTrase;
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            SettingsFrame.getInstance().setInfoMsg("Vessel has changed safe passage to '" + currentTrase + "'", SettingsFrame.MESSAGE_INFO, Color.GREEN.darker());
                        }
                    });
                }
            }
            return;
        }

        // A quay departure is announced either to the broker or to the local notifier on port 9999
        // as "DEPARTURE#" plus the area name.
        if (Context.MQTT_BROKER_ENABLE && Context.MQTT_INTERNAL) {
            //send msg to broker
            InternalLeftQuay ilq = new InternalLeftQuay(stateOfDeparturedVessel.getNameOfArea(), System.currentTimeMillis());
            MQTTEngine.getInstance().sendMsg(ilq, new String[]{MQTTEngine.TOPIC_INTERNAL_LEFT_QUAY});
        } else {
            new NetworkNotifier("localhost", 9999, "DEPARTURE#" + stateOfDeparturedVessel.getNameOfArea());
        }

        final String out = "" + ais.getName() + " has left " + stateOfDeparturedVessel.getNameOfArea();
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                SettingsFrame.getInstance().setInfoMsg(out, SettingsFrame.MESSAGE_INFO, Color.BLACK);

            }
        });
        Date now = new Date(System.currentTimeMillis());
        // Stays 0 unless a pre-audio file is queued in the PA window and its duration can be read;
        // runVideoProcedure adds it to the video delay so the video starts after that file.
        long additionalVideoDelay = 0;
        if (now.after(Context.PA_START_DATE) && now.before(Context.PA_END_DATE)) {
            String filename = System.getProperty("user.home") + "/ferry/res/announce.mp3";
            // PLAY_NO_EN swaps in the bilingual file; only this main file must exist, while the
            // optional pre and post files are skipped when missing.
            if (Context.PLAY_NO_EN) {
                filename = System.getProperty("user.home") + "/ferry/res/announce_no_en.mp3";
            }

            if (new File(filename).exists()) {
                if (!isBayInDeviationMap(stateOfDeparturedVessel.getNameOfArea())) {//dont play default departure signal on certain areas
                    if (!isBayInNoDeparturePlayMap(stateOfDeparturedVessel.getNameOfArea())) {
                        ArrayList<String> filesToPlay = new ArrayList();
                        if (Context.PLAY_AUDIO_BEFORE_DEFAULT_DEPARTURE_AUDIO) {
                            //add audiofile before this
                            String preFile = System.getProperty("user.home") + "/ferry/res/" + Context.AUDIO_FILE_BEFORE_DEFAULT_DEPARTURE_AUDIO;
                            if(new File(preFile).exists()) {
                                filesToPlay.add(preFile);
                                
                            if(Context.ADJUST_PRE_AUDIO_DEPARTURE_FOR_VIDEO_SIGNAL) {
                                //find duration of file in ms and add it as additionalDelay
                                try {
                                    // If getDurationOfAudioFile returns null, unboxing into the
                                    // long throws and lands in the catch, leaving the delay at 0.
                                    additionalVideoDelay = getDurationOfAudioFile(new File(preFile));
                                } catch (Exception ex) {
                                    //unable to find duration of audio file, the additional delay is left unchanged
                                    System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to determine length of pre audio file");
                                }
                            }
                        }
                        }

                        filesToPlay.add(filename);
                        if (Context.PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO) {
                            //add audiofile after this
                            String postFile = System.getProperty("user.home") + "/ferry/res/" + Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO;
                            if(new File(postFile).exists()) {
                                filesToPlay.add(postFile);
                            }
                        }
                        // The list is copied into an array for runPAProcedure; with the RUTER
                        // schema nothing is played locally.
                        String[] data = new String[filesToPlay.size()];
                        for(int i = 0; i < filesToPlay.size(); i++) {
                            data[i] = filesToPlay.get(i);
                        }
                        if (!Context.MQTT_SCHEMA_RUTER) {
                            runPAProcedure(data);
                        }
                       
                    } else {
                        System.err.println("Will not run PA departure procedure from bay " + stateOfDeparturedVessel.getNameOfArea());
                    }
                }
            } else {
                System.err.println("File " + filename + " does not exist");
            }
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SettingsFrame.getInstance().setInfoMsg("Will not send signal to PA-system, current time is not within valid timeframe.", SettingsFrame.MESSAGE_INFO, Color.BLACK);

                }
            });
        }
        // The video window is checked separately from the PA window, with the same deviation and
        // no-departure-play exclusions.
        if (now.after(Context.VIDEO_START_DATE) && now.before(Context.VIDEO_END_DATE)) {
            if (!isBayInDeviationMap(stateOfDeparturedVessel.getNameOfArea())) {
                if (!isBayInNoDeparturePlayMap(stateOfDeparturedVessel.getNameOfArea())) {
                    runVideoProcedure(additionalVideoDelay);
                } else {
                    System.err.println("Will not run video departure procedure from bay " + stateOfDeparturedVessel.getNameOfArea());
                }
            }
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SettingsFrame.getInstance().setInfoMsg("Will not send signal to Video-system, current time is not within valid timeframe.", SettingsFrame.MESSAGE_INFO, Color.BLACK);

                }
            });
        }

    }


    /**
     * Maps each passage the vessel is inside to the last time, in ms, it was seen inside;
     * vesselInsideArea refreshes it and vesselDepartured prunes stale entries.
     * readStatesFromBroker may replace it with the consumer's map.
     */
    private HashMap<String, Long> insideMap = new HashMap();

    /**
     * Returns public names of the passages inside, skipping any with no TRASE_MAP entry, so the
     * list can be shorter than insideMap.
     */
    public ArrayList<String> getTraseListInside() {
        ArrayList<String> insideList = new ArrayList();
        for (String nameOfTrase : insideMap.keySet()) {
            if(Context.TRASE_MAP.containsKey(nameOfTrase)) {
                String publicName = Context.TRASE_MAP.get(nameOfTrase);
                insideList.add(publicName);
            }
        }
        return insideList;
    }

    /**
     * Called while the vessel stays inside a zone; for passages it refreshes the timestamp used by
     * the one-minute pruning and adopts the passage as current when none is set.
     */
    public void vesselInsideArea(AISStateEntity stateOfVesselInsideArea) {

        if (stateOfVesselInsideArea.getNameOfEvent().contains("TRASE")) {
            insideMap.put(stateOfVesselInsideArea.getNameOfArea(), System.currentTimeMillis());
            if (currentTrase == null) {
                currentTrase = stateOfVesselInsideArea.getNameOfArea();
                //vessel has now safe passage
            }
        }

    }

    /**
     * Plays a sequence of files over PA after INITIAL_DELAY_PA ms on a new Timer thread. If the PA
     * output (or, without PAN_SOUND, any output), the silencer or the serial port is busy, nothing
     * plays and a red message is shown. Otherwise it sends the pre-audio string, waits 3 s, plays
     * the files, waits 1 s and sends the post-audio string.
     */
    public static void runPAProcedure(final String[] filename) {

        TimerTask task = new TimerTask() {

            public void run() {
                boolean ready = true;

                if (Context.PAN_SOUND && DefaultSoundCardPlayer.getInstance().isPlayingSoundOnPA()) {
                    ready = false;
                } else if (DefaultSoundCardPlayer.getInstance().isPlayingSound()) {
                    ready = false;
                }

                if (ready && !SilenceSoundOutput.getInstance().isInProcess() && !SerialPortSender.getInstance().isPortInUse()) {
                    SerialPortSender.getInstance().dispatchSignalAndWait(Context.SELECTED_PA_SERIAL_PORT, Context.PRE_AUDIO_PA_STRING);
                    // Shown in whole seconds: a 2500 ms delay displays as 2.
                    final long delay = Context.INITIAL_DELAY_PA / 1000;
                    SwingUtilities.invokeLater(() -> {
                        SettingsFrame.getInstance().setInfoMsg("[PA] Signal: " + Context.PRE_AUDIO_PA_STRING + " sent on port " + Context.SELECTED_PA_SERIAL_PORT + ". Delay was " + delay + " seconds", SettingsFrame.MESSAGE_INFO, Color.BLACK);
                    });
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(NMEAHandler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    SwingUtilities.invokeLater(() -> {
                        SettingsFrame.getInstance().setInfoMsg("[PA] Playing info audio file.", SettingsFrame.MESSAGE_INFO, Color.BLACK);
                    });
                    for(String f : filename) {
                         // Files are played in array order, passing 100 with PAN_SOUND and 50
                         // otherwise.
                         DefaultSoundCardPlayer.getInstance().playWithoutCreatingThread(f, Context.PAN_SOUND ? 100 : 50, false);
                    }
                   
                    try {
                        //delay before sending post audio string
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(NMEAHandler.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    SerialPortSender.getInstance().dispatchSignalAndWait(Context.SELECTED_PA_SERIAL_PORT, Context.POST_AUDIO_PA_STRING);
                    SwingUtilities.invokeLater(() -> {
                        SettingsFrame.getInstance().setInfoMsg("[PA] Signal: " + Context.POST_AUDIO_PA_STRING + " sent on port " + Context.SELECTED_PA_SERIAL_PORT, SettingsFrame.MESSAGE_INFO, Color.BLACK);
                    });
                } else {
                    SwingUtilities.invokeLater(() -> {
                        SettingsFrame.getInstance().setInfoMsg("[PA] Unable to play info audio file, device is already in use.", 1, Color.RED);
                    });
                }
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, Context.INITIAL_DELAY_PA);
    }
    
    /**
     * Sends a named video at once: to the broker when internal MQTT is on, otherwise, if the
     * audience link is enabled, to the host in SHIPLOG_AUDIENCE_IP as "FIRE_START_CUSTOM_VIDEO#"
     * plus the name. The address must split into exactly host and port, e.g. "host:5000"; any
     * other form sends nothing and shows no message.
     */
    public static void runCustomVideoProcedure(final String video) {
        TimerTask task = new TimerTask() {
            public void run() {
               
                       if (Context.MQTT_BROKER_ENABLE && Context.MQTT_INTERNAL) {
                        InternalPlayVideo msg = new InternalPlayVideo(video);
                        MQTTEngine.getInstance().sendMsg(msg, new String[]{MQTTEngine.TOPIC_INTERNAL_PLAY_VIDEO_FILE});
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                SettingsFrame.getInstance().setInfoMsg("[VIDEO] Signal sent on local network to broker", SettingsFrame.MESSAGE_INFO, Color.BLACK);

                            }
                        });

                    } else {

                        //audienceenabled
                        if(Context.SHIPLOG_AUDIENCE_ENABLED) {
                        String[] address = Context.SHIPLOG_AUDIENCE_IP.split(":");
                        if (address.length == 2) {
                            final String ip = Context.SHIPLOG_AUDIENCE_IP.split(":")[0];
                            final int port = Integer.parseInt(Context.SHIPLOG_AUDIENCE_IP.split(":")[1]);
                            new NetworkNotifier(ip, port, "FIRE_START_CUSTOM_VIDEO#" + video);
                            SwingUtilities.invokeLater(new Runnable() {

                                public void run() {
                                    SettingsFrame.getInstance().setInfoMsg("[VIDEO] Custom signal sent on local network to " + ip + ":" + port, SettingsFrame.MESSAGE_INFO, Color.BLACK);

                                }
                            });
                        }
                        }
                }
                   
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 0);
    }

    /**
     * Starts the departure video after INITIAL_DELAY_VIDEO plus additionalDelay ms. With the
     * audience link enabled it sends "sample.mpg" to the broker or "FIRE_START_VIDEO" to the
     * configured host; unlike runCustomVideoProcedure, the broker path here also needs that flag.
     * Otherwise it drives the video serial port with the pre string, holds VIDEO_CLOSE_MS, then
     * sends the post string, or shows a red message if the port is busy.
     */
    public static void runVideoProcedure(long additionalDelay) {

        TimerTask task = new TimerTask() {
            
            public void run() {
                //send first
                if (Context.SHIPLOG_AUDIENCE_ENABLED) {

                    if (Context.MQTT_BROKER_ENABLE && Context.MQTT_INTERNAL) {
                        InternalPlayVideo msg = new InternalPlayVideo("sample.mpg");
                        MQTTEngine.getInstance().sendMsg(msg, new String[]{MQTTEngine.TOPIC_INTERNAL_PLAY_VIDEO_FILE});
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                SettingsFrame.getInstance().setInfoMsg("[VIDEO] Signal sent on local network to broker", SettingsFrame.MESSAGE_INFO, Color.BLACK);

                            }
                        });

                    } else {
                        
                    String[] address = Context.SHIPLOG_AUDIENCE_IP.split(":");
                    if (address.length == 2) {
                        final String ip = Context.SHIPLOG_AUDIENCE_IP.split(":")[0];
                        final int port = Integer.parseInt(Context.SHIPLOG_AUDIENCE_IP.split(":")[1]);
                        new NetworkNotifier(ip, port, "FIRE_START_VIDEO");
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                SettingsFrame.getInstance().setInfoMsg("[VIDEO] Signal sent on local network to " + ip + ":" + port, SettingsFrame.MESSAGE_INFO, Color.BLACK);

                            }
                        });
                        }
                    }
                } else {
                    if (!SerialPortSender.getInstance().isPortInUse()) {
                        SerialPortSender.getInstance().dispatchSignalAndWait(Context.SELECTED_VIDEO_SERIAL_PORT, Context.PRE_VIDEO_STRING);
                        final long delay = Context.INITIAL_DELAY_VIDEO / 1000;
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                SettingsFrame.getInstance().setInfoMsg("[VIDEO] Signal " + Context.PRE_VIDEO_STRING + " sent on " + Context.SELECTED_VIDEO_SERIAL_PORT + ". Delay was " + delay + " seconds", SettingsFrame.MESSAGE_INFO, Color.BLACK);

                            }
                        });

                        try {
                            //hold for the configured close time
                            Thread.sleep(Context.VIDEO_CLOSE_MS);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(NMEAHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        SerialPortSender.getInstance().dispatchSignalAndWait(Context.SELECTED_VIDEO_SERIAL_PORT, Context.POST_VIDEO_STRING);
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                SettingsFrame.getInstance().setInfoMsg("[VIDEO] Signal " + Context.POST_VIDEO_STRING + " sent on " + Context.SELECTED_VIDEO_SERIAL_PORT, SettingsFrame.MESSAGE_INFO, Color.BLACK);

                            }
                        });
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                SettingsFrame.getInstance().setInfoMsg("[VIDEO] Unable to send video signal, device is already in use.", 1, Color.RED);

                            }
                        });
                    }
                }
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, Context.INITIAL_DELAY_VIDEO + additionalDelay);
    }

    /**
     * Plays a crew alarm at once on a new Timer thread; isAlarm only picks red text and level 1
     * versus black info text. Audio goes to the secondary sound card, or to the default card
     * framed by the PA port's pre- and post-alarm strings; each path refuses when its device, the
     * silencer or, on the default path, the serial port is busy. The server warning is sent only
     * when the alarm actually plays.
     */
    public static void runAlarmProcedure(final String filename, final String out, final boolean isAlarm, final boolean dispatchToServer, final String msgToServer, final byte[] beanByteArray, final boolean deleteFile) {
        final String pre;
        final Color c;
        final int value;
        if (isAlarm) {
            c = Color.RED;
            pre = "[CREW]";
            value = 1;
        } else {
            c = Color.BLACK;
            pre = "[CREW]";
            value = SettingsFrame.MESSAGE_INFO;
        }

        TimerTask task = new TimerTask() {

            public void run() {

                if (Context.PLAY_CREW_AUDIO_ON_DIFFERENT_S_CARD) {
                    // The secondary-card path ignores PAN_SOUND and the serial port and sends no
                    // relay strings.
                    if (!SecondarySoundCardPlayer.getInstance().isPlayingSound() && !SilenceSoundOutput.getInstance().isInProcess()) {
                        if (dispatchToServer && Context.SEND_WARNING_MESSAGE_TO_SERVER) {
                            WarningMessageDispatcher.getInstance().sendWarningMessage(msgToServer, beanByteArray);

                        }
                        SwingUtilities.invokeLater(() -> {
                            SettingsFrame.getInstance().setInfoMsg(pre + " Playing alarm audio file. " + out, value, c);
                        });
                        SecondarySoundCardPlayer.getInstance().playWithoutCreatingThread(filename, Context.CREW_AUDIO_SND_CARD_INDEX);
                    } else {
                        SwingUtilities.invokeLater(() -> {
                            SettingsFrame.getInstance().setInfoMsg(pre + " Unable to play alarm audio file, device is already in use.", 1, c);
                        });
                    }
                } else {
                    boolean ready = true;

                    // With PAN_SOUND only the bridge channel has to be free; otherwise any
                    // playback on the default card blocks the alarm.
                    if (Context.PAN_SOUND) {
                        if (DefaultSoundCardPlayer.getInstance().isPlayingSoundOnBridge()) {
                            ready = false;
                        }
                    } else {
                        if (DefaultSoundCardPlayer.getInstance().isPlayingSound()) {
                            ready = false;
                        }
                    }

                    if (ready && !SilenceSoundOutput.getInstance().isInProcess() && !SerialPortSender.getInstance().isPortInUse()) {

                        if (dispatchToServer && Context.SEND_WARNING_MESSAGE_TO_SERVER) {
                            WarningMessageDispatcher.getInstance().sendWarningMessage(msgToServer, beanByteArray);

                        }

                        SerialPortSender.getInstance().dispatchSignalAndWait(Context.SELECTED_PA_SERIAL_PORT, Context.PRE_AUDIO_ALARM_STRING);
                        SwingUtilities.invokeLater(() -> {
                            SettingsFrame.getInstance().setInfoMsg(pre + " Signal " + Context.PRE_AUDIO_ALARM_STRING + " sent on " + Context.SELECTED_PA_SERIAL_PORT, value, c);
                            SettingsFrame.getInstance().setInfoMsg(pre + " Playing alarm audio file. " + out, value, c);
                        });
                        
                        // Passes 0 with PAN_SOUND and 50 otherwise; the post-alarm string is sent
                        // after this call returns, on the same timer thread.
                        DefaultSoundCardPlayer.getInstance().playWithoutCreatingThread(filename, Context.PAN_SOUND ? 0:50, true);

                        SwingUtilities.invokeLater(() -> {
                            SettingsFrame.getInstance().setInfoMsg(pre + " Audio file finished, closing relay... ", value, c);
                        });

                        SerialPortSender.getInstance().dispatchSignalAndWait(Context.SELECTED_PA_SERIAL_PORT, Context.POST_AUDIO_ALARM_STRING);
                        SwingUtilities.invokeLater(() -> SettingsFrame.getInstance().setInfoMsg(pre + " Signal " + Context.POST_AUDIO_ALARM_STRING + " sent on " + Context.SELECTED_PA_SERIAL_PORT, value, c));
                    } else {
                        SwingUtilities.invokeLater(() -> {
                            SettingsFrame.getInstance().setInfoMsg(pre + " Unable to play alarm audio file, device is already in use.", 1, c);
                        });
                    }
                }

                if (deleteFile) {
                    // Deletion happens after either outcome, including when the device was busy
                    // and nothing played.
                    new File(filename).delete();
                }
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 0L);
    }

    /**
     * Lets other classes check whether the own vessel's identity has been set.
     */
    public boolean isOwnDataIsSet() {
        return ownDataIsSet;
    }

    public PingThread getPing() {
        return ping;
    }
}
