/*
 * Holds the connection map built by MsgParser. toString prints it with HashMap and ArrayList
 * formatting, so entry times appear as raw millisecond numbers rather than dates.
 */
package com.belvera.mqtt.entities;

import java.util.ArrayList;
import java.util.HashMap;

public class InternalCurrentConnection {

    private HashMap<String, ArrayList<Object>> connections; //name -> [entered (Long ms), public name (optional)]

    public InternalCurrentConnection(HashMap<String, ArrayList<Object>> connections) {
        this.connections = connections;
    }

    @Override
    public String toString() {
        String data = "\nconnections: "+connections+"";
        return data;
    }

    public HashMap<String, ArrayList<Object>> getConnections() {
        return connections;
    }
}
