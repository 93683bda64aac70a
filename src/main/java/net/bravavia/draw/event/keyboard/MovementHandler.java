package net.bravavia.draw.event.keyboard;
public class MovementHandler {}
