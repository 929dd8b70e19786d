// Stand-in for AMap's Marker (com.amap.api 3dmap is not served here): a point kept in its map's
// marker list until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final BitmapDescriptor icon;
    private LatLng position;
    private boolean clickable = true;
    private float zIndex;

    /** Called by the map: the marker adds itself to the map's list and leaves it on remove(). */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        this.icon = options.icon;
        this.position = options.position;
        owner.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /** Draws this marker above the others: it moves to the end of the map's list. */
    public void setToTop() {
        if (owner.remove(this)) owner.add(this);
    }

    public void remove() {
        owner.remove(this);
    }

    public void destroy() {
        remove();
    }
}
