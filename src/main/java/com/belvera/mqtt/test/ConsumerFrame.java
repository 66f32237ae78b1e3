/*
 * Shows one window with the subscribed topic names above a scrolling log of received messages.
 * getInstance creates the frame lazily; the constructor lays it out and sizes it but does not make
 * it visible. setTopics and appendInformationMessage can be called from any thread, because each
 * queues its Swing change onto the event dispatch thread with invokeLater.
 */
package com.belvera.mqtt.test;

import java.awt.BorderLayout;
import java.util.Date;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ConsumerFrame extends JFrame {

    private static ConsumerFrame theInstance = null;

    private final JList<String> topicList = new JList<>();
    private final JTextArea messageArea = new JTextArea();

    public static ConsumerFrame getInstance() {
        if (theInstance == null)
            theInstance = new ConsumerFrame();

        return theInstance;
    }

    private ConsumerFrame() {
        super("MQTT consumer");
        // Closing this window ends the whole JVM, not just the frame.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        messageArea.setEditable(false);
        JScrollPane topicScroll = new JScrollPane(topicList);
        topicScroll.setBorder(BorderFactory.createTitledBorder("Subscribed topics"));
        JScrollPane messageScroll = new JScrollPane(messageArea);
        messageScroll.setBorder(BorderFactory.createTitledBorder("Received messages"));

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topicScroll, messageScroll);
        // The topic pane gets the top 180 pixels, and the message log fills the rest of the 900 by
        // 700 window.
        split.setDividerLocation(180);
        getContentPane().add(split, BorderLayout.CENTER);
        setSize(900, 700);
    }

    public void setTopics(final String[] topics) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                topicList.setListData(topics);
            }
        });
    }

    public void appendInformationMessage(final String label, final String text, final String topic) {
        // The time is taken when the call is made, not when the queued update runs, so it marks
        // when the message arrived. The console line is printed at once on the calling thread.
        final String time = new Date(System.currentTimeMillis()).toString();
        System.out.println("[INFO] " + time + " " + label + " received on " + topic);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                messageArea.append("[" + time + "] " + label + " (" + topic + "):" + text + "\n\n");
                // Moving the caret to the end of the document keeps the newest message in view.
                messageArea.setCaretPosition(messageArea.getDocument().getLength());
            }
        });
    }
}
