package net.bravavia.draw.event.keyboard;
public class MapKeyboardHandler {}
