/*
 * Batches Request objects in order, with a token string and a dc number carried alongside.
 * getRequests hands out the live list, so add and prepend act on whatever list was last given to
 * setRequests.
 */
package net.bravavia.draw.network;

import java.util.ArrayList;
import java.util.List;

public class Requests {
    private List<Request> requests;
    private String token;
    private int dc;

    public Requests() {
        this.requests = new ArrayList<Request>();
        this.token = "";
        this.dc = 0;
    }

    public void add(Request request) {
        this.requests.add(request);
    }

    /**
     * Inserts at index 0 and shifts every existing request back one place.
     */
    public void prepend(Request request) {
        this.requests.add(0, request);
    }

    public void setRequests(List<Request> requests) {
        this.requests = requests;
    }

    public List<Request> getRequests() {
        return this.requests;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

    public void setDc(int dc) {
        this.dc = dc;
    }

    public int getDc() {
        return this.dc;
    }
}
