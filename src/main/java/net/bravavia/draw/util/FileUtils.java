package net.bravavia.draw.util;
public class FileUtils {}
