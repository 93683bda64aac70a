package net.bravavia.draw;
public class TransferActionListener {}
