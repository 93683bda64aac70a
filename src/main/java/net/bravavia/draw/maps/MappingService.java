/*
 * Declares what a map viewer behind the drawing canvas must offer. It attaches to a canvas and a
 * StreetMap item, picks a tile source, sizes the viewer in pixels, sets or steps the zoom
 * (optionally about a point) and pans the map.
 */
package net.bravavia.draw.maps;

import java.awt.Point;

import net.bravavia.draw.DrawingCanvas;
import net.bravavia.draw.geom.StreetMap;

import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;

interface MappingService 
{
    /**
     * Connect the map tile service to the interface components.
     * @param canvas the Drawing canvas
     * @param map
     */
    void connect(DrawingCanvas canvas, StreetMap map);
    
    /**
     * What a refresh redraws or reloads is left to the implementation.
     */
    void refresh();
    
    /**
     * Translates a MapService value into the tile source used for it; the result is what
     * setTileSource takes.
     */
    TileSource getMapService(MapService mapService);
    
    /**
     * The map source, implmented by the MapService enum
     * @param source 
     */
    void setTileSource(TileSource source);
    
    /**
     * Set dimensions of map viewer in pixels
     * @param w
     */
    void setWidth(double w);
    
    /**
     * Set dimensions of map viewer in pixels
     * @param h
     */
    void setHeight(double h);
    
    /**
     * Overloaded method
     * @param zoom
     * @param point
     */
    void setZoom(int zoom, Point point);
    
    /**
     * Programmatically set the maps zoom
     * @param zoom
     */
    void setZoom(int zoom);
    
    /**
     * Query the current zoom level
     * @return zoom level
     */
    int getZoom();
    
    /**
     * Programmatically zoom in the map\n
     */
    void zoomIn();
    
    /**
     * Programmatically zoom in the map\n
     * @param point
     */
    void zoomIn(Point point);
    
    /**
     * Programmatically zoom out in the map\n
     */
    void zoomOut();
    
    /**
     * Pans the map by the given offsets; the unit and direction are up to the implementation.
     */
    void moveMap(int dx, int dy);
    
}
