package net.bravavia.draw.swing;
public class ComboBoxRenderer {}
