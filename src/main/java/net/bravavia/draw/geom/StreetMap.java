package net.bravavia.draw.geom;

/**
 * A street map on the canvas: a picture whose image is drawn from map tiles at its latitude,
 * longitude and zoom.
 */
public class StreetMap extends Picture {
    private double latitude;
    private double longitude;
    private int zoom;

    public StreetMap() {
    }

    public StreetMap(double x, double y) {
        super(x, y);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }
}
