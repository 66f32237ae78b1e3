// Stand-in for OpenMap's com.bbn.openmap.event.ProjectionEvent (the real OpenMap library cannot be had here):
// tells a layer the map's new projection.
package com.bbn.openmap.event;

import com.bbn.openmap.proj.Projection;

import java.util.EventObject;

public class ProjectionEvent extends EventObject {

    private final transient Projection projection;

    public ProjectionEvent(Object source, Projection projection) {
        super(source);
        this.projection = projection;
    }

    public Projection getProjection() {
        return projection;
    }
}
