package net.bravavia.draw.maps;
public class Mapping {}
