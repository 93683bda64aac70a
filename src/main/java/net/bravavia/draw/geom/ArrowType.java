/*
 * Three arrow settings, NONE, END and BOTH, in declared order.
 */
package net.bravavia.draw.geom;

public enum ArrowType
{
  NONE, END, BOTH
}
