/*
 * Builds the client's single main window. Along the top are a status row (position, speed,
 * heading, gate) and a row of check boxes. Below are tabs for a styled message log and two raw
 * text views, with a map split beside them when Context.SHOW_MAP is set. Other threads call the
 * public setters, and each one routes its Swing work through onEdt, so callers need not be on the
 * event thread. getBeanByteArray renders the map to PNG bytes.
 */
package com.belvera.traffic.notificationclient;

import com.bbn.openmap.dataAccess.mapTile.OSMMapTileCoordinateTransform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Main window of the notification client: own ship status, map, message log
 * and raw NMEA / gate sentences.
 */
public class SettingsFrame extends JFrame {

    /**
     * Level that setInfoMsg prints in normal weight; any other level value makes the line bold.
     */
    public static final int MESSAGE_INFO = 0;

    /** When true, DataListener hands every NMEA line to the raw data view. */
    public static volatile boolean DROP_DATA = false;

    /** When true, AutomaticGateListener hands every gate sentence to the gate view. */
    public volatile boolean dumpGateSentences = false;

    /**
     * OSM zoom level whose scale is used only for the first map centring.
     */
    private static final int INITIAL_ZOOM_LEVEL = 14;

    private static SettingsFrame theInstance;

    /**
     * SimpleDateFormat keeps mutable state, but it is only used inside an onEdt lambda, so
     * formatting always happens on the event thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    private ShiplogMapBean map;
    /**
     * Stays false until setStatus first centres the map. After that the map's current scale is
     * reused, so a zoom the user picked is kept.
     */
    private boolean mapCentered = false;

    private final JLabel positionLabel = new JLabel("Position: -");
    private final JLabel speedLabel = new JLabel("Speed: -");
    private final JLabel headingLabel = new JLabel("Heading: -");
    private final JLabel gateLabel = new JLabel("Gate: -");

    private final JCheckBox dropDataBox = new JCheckBox("Show raw NMEA");
    private final JCheckBox dumpGateBox = new JCheckBox("Show gate sentences");
    /**
     * The four layer boxes start selected, and their state is read through isPassArrival,
     * isCrewArrival, isPassDeparture and isInfoZone.
     */
    private final JCheckBox passArrivalBox = new JCheckBox("Passenger arrival", true);
    private final JCheckBox crewArrivalBox = new JCheckBox("Crew arrival", true);
    private final JCheckBox passDepartureBox = new JCheckBox("Passenger departure", true);
    private final JCheckBox infoZoneBox = new JCheckBox("Info zones", true);

    private final JTextPane messagePane = new JTextPane();
    private final JTextArea nmeaArea = new JTextArea();
    private final JTextArea gateArea = new JTextArea();

    /**
     * Synchronized so that concurrent first calls build only one frame. The first call also makes
     * the frame visible.
     */
    public static synchronized SettingsFrame getInstance() {
        if (theInstance == null) {
            theInstance = new SettingsFrame();
            theInstance.setVisible(true);
        }
        return theInstance;
    }

    private SettingsFrame() {
        super("Notification client");
        // Closing the window ends the whole JVM.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        initComponents();
        setSize(1280, 800);
        setLocationRelativeTo(null);
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Main window created");
    }

    private void initComponents() {
        JPanel status = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 4));
        Font bold = positionLabel.getFont().deriveFont(Font.BOLD, 14f);
        for (JLabel l : new JLabel[]{positionLabel, speedLabel, headingLabel, gateLabel}) {
            l.setFont(bold);
            status.add(l);
        }

        JPanel boxes = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 2));
        for (JCheckBox b : new JCheckBox[]{dropDataBox, dumpGateBox, passArrivalBox, crewArrivalBox, passDepartureBox, infoZoneBox}) {
            boxes.add(b);
        }
        // Each click copies the box state into its flag, so the flag mirrors the box; both start
        // unselected and false.
        dropDataBox.addActionListener(e -> DROP_DATA = dropDataBox.isSelected());
        dumpGateBox.addActionListener(e -> dumpGateSentences = dumpGateBox.isSelected());
        for (JCheckBox b : new JCheckBox[]{passArrivalBox, crewArrivalBox, passDepartureBox, infoZoneBox}) {
            // Toggling any of the layer boxes repaints the resource layer.
            b.addActionListener(e -> updateResourceLayer());
        }

        JPanel north = new JPanel(new BorderLayout());
        north.add(status, BorderLayout.NORTH);
        north.add(boxes, BorderLayout.SOUTH);

        messagePane.setEditable(false);
        nmeaArea.setEditable(false);
        gateArea.setEditable(false);
        nmeaArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        gateArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Messages", new JScrollPane(messagePane));
        tabs.addTab("NMEA", new JScrollPane(nmeaArea));
        tabs.addTab("Gate", new JScrollPane(gateArea));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(north, BorderLayout.NORTH);
        // Without SHOW_MAP the map field stays null, which is why every map access below checks it
        // first.
        if (Context.SHOW_MAP) {
            map = new ShiplogMapBean();
            map.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, map, tabs);
            // The map gets 65 % of any extra width on resize, and the divider starts at 820 of the
            // 1280 pixel width.
            split.setResizeWeight(0.65);
            split.setDividerLocation(820);
            getContentPane().add(split, BorderLayout.CENTER);
        } else {
            getContentPane().add(tabs, BorderLayout.CENTER);
        }
    }

    /** Runs r on the event thread: at once when already there, else handed over. */
    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    public void setTitleOfFrame(final String name) {
        // A null name restores the default title; any other name is trimmed first.
        onEdt(() -> setTitle(name == null ? "Notification client" : name.trim()));
    }

    public void setStateOfGate(final boolean closed) {
        onEdt(() -> {
            gateLabel.setText(closed ? "Gate: CLOSED" : "Gate: OPEN");
            // Closed is shown in dark green, open in red.
            gateLabel.setForeground(closed ? Color.GREEN.darker() : Color.RED);
        });
    }

    public void setInfoMsg(final String text, final int level, final Color color) {
        // Taken before the hand-off so the stamp is the call time, not the later moment when the
        // event thread runs the lambda.
        final Date time = new Date();
        onEdt(() -> {
            String line = "[" + timeFormat.format(time) + "] " + text + "\n";
            SimpleAttributeSet attrs = new SimpleAttributeSet();
            StyleConstants.setForeground(attrs, color == null ? Color.BLACK : color);
            StyleConstants.setBold(attrs, level != MESSAGE_INFO);
            StyledDocument doc = messagePane.getStyledDocument();
            try {
                // Appends at the end of the document; on BadLocationException the trace is printed
                // and the line is lost.
                doc.insertString(doc.getLength(), line, attrs);
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
            // Moves the caret to the end so the pane scrolls to the newest line.
            messagePane.setCaretPosition(doc.getLength());
        });
    }

    public void setStatus(final float lat, final float lon, final float speed, final int heading, final float sog) {
        onEdt(() -> {
            positionLabel.setText(String.format("Position: %.5f, %.5f", lat, lon));
            // The label shows the sog argument with one decimal; for example, 12.34 becomes
            // "Speed: 12.3 kn".
            speedLabel.setText(String.format("Speed: %.1f kn", sog));
            // A heading of 511 is shown as n/a instead of a degree value.
            headingLabel.setText(heading == 511 ? "Heading: n/a" : "Heading: " + heading + "\u00B0");
            if (map != null && map.getVesselLayer() != null) {
                // On the first call the scale comes from zoom 14 through the OSM tile transform.
                // Later calls keep the current scale, so only the centre follows the position.
                float scale = mapCentered ? map.getMapBean().getScale()
                        : new OSMMapTileCoordinateTransform().getScaleForZoom(INITIAL_ZOOM_LEVEL);
                map.setCenterAndScale(lat, lon, scale);
                mapCentered = true;
                // Repaints the vessel layer after the re-centring.
                map.getVesselLayer().updateScreen();
            }
        });
    }

    public void appendNMEADateToDisplay(final String line) {
        onEdt(() -> appendRaw(nmeaArea, line));
    }

    public void dumpGateSentence(final String line) {
        onEdt(() -> appendRaw(gateArea, line));
    }

    /**
     * Appends one line and moves the caret to the end so the view scrolls with new data.
     */
    private void appendRaw(JTextArea area, String line) {
        area.append(line + "\n");
        area.setCaretPosition(area.getDocument().getLength());
    }

    public void updateResourceLayer() {
        onEdt(() -> {
            if (map != null && map.getResourceLayer() != null) {
                map.getResourceLayer().updateScreen();
            }
        });
    }

    /**
     * @return the map as it is shown, as PNG, or null without a map
     */
    public byte[] getBeanByteArray() {
        // Returns null when there is no map or the map has no size yet, since a BufferedImage
        // cannot have zero width or height.
        if (map == null || map.getWidth() <= 0 || map.getHeight() <= 0) {
            return null;
        }
        try {
            BufferedImage img = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            // Paints the component into the image instead of onto the screen.
            map.paint(g);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception ex) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to create map image: " + ex.getMessage());
            return null;
        }
    }

    public boolean isPassArrival() {
        return passArrivalBox.isSelected();
    }

    public boolean isCrewArrival() {
        return crewArrivalBox.isSelected();
    }

    public boolean isPassDeparture() {
        return passDepartureBox.isSelected();
    }

    public boolean isInfoZone() {
        return infoZoneBox.isSelected();
    }
}
