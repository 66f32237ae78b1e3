// Stand-in for OpenMap's com.bbn.openmap.LayerHandler (the real OpenMap library cannot be had here):
// the real one manages the layer list; here MapHandler.add puts each layer on the map itself.
package com.bbn.openmap;

public class LayerHandler {
}
