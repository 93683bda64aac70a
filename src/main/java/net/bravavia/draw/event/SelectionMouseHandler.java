package net.bravavia.draw.event;
public class SelectionMouseHandler implements EventHandler {}
