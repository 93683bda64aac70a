/*
 * Lists the operations a request or stored item carries; Document treats READ like UPDATE.
 */
package net.bravavia.draw.network;

/**
 * Possible operations on a document
 */
public enum Operation {
    CREATE, READ, UPDATE, DELETE, ERROR
}
