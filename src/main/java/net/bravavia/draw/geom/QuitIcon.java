package net.bravavia.draw.geom;
public class QuitIcon {}
