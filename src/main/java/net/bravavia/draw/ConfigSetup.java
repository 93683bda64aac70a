package net.bravavia.draw;
public class ConfigSetup {}
