/*
 * Names the map tile styles that a MappingService can turn into a tile source.
 */
package net.bravavia.draw.maps;

/**
 * Map types supported.
 */
public enum MapService 
{
    STREETMAP, CYCLEMAP, TRANSPORT, LANDSCAPE, OUTDOORS, AERIAL, BING;
}
