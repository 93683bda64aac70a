package net.bravavia.draw.event.behaviours;
public class MapItemBehaviour implements ItemBehaviours {}
