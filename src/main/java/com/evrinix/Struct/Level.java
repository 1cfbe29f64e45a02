/*
 * Holds the state of one quiz level: its number, description, image, integer score and average
 * score, advertising and certificate flags, and an ordered list of Request items. Progress is
 * tracked by a Status value plus the public counters numRightAnswer, numBadAnswer and
 * nActualRequest, which callers change directly rather than through setters. The class does no
 * validation and makes no status transitions itself, so any order of steps is left to its callers.
 */
package com.evrinix.Struct;

import java.util.ArrayList;

public class Level {
    private Boolean scoredCalculated = false;
    /**
     * Lifecycle states of a level, declared in the order initialized, downloaded, started,
     * finished; a new Level starts as initialized and only setStatus changes it.
     */
    public enum Status{
        initialized,
        downloaded,
        started,
        finished
    }
    private Status status = Status.initialized;
    private int numLevel = 0;
    private String description = "";
    private String levelImage = "";
    private int punteggioLivello = 0;
    /**
     * Average score kept as a float, separate from the integer punteggioLivello.
     */
    private float mediaPunteggio = 0;
    private Boolean haveAdvertise = false;
    private int idAdvertise = 0;
    private String imageAdvertise = "";
    private String linkAdvertise = "";
    private Boolean linkClicked = false;
    private Boolean haveCertificate = false;
    /**
     * Public counters with no setters; callers change them directly, and nothing in this class
     * resets them.
     */
    public int numRightAnswer = 0;
    /**
     * Index into requests of the current question; -1 means none has been selected yet, since 0 is
     * the first valid index.
     */
    public int nActualRequest = -1;
    private Boolean haveSendedAnswer = false;
    /**
     * Requests in the order they were added; addRequest appends to this list, while setRequests
     * stores the caller's list itself, so later changes to that list show here too.
     */
    private ArrayList<Request> requests = new ArrayList<>();
    public int numBadAnswer = 0;

    public int getNumLevel() {
        return numLevel;
    }

    public void setNumLevel(int level) {
        this.numLevel = level;
    }

    public String getLevelImage() {
        return levelImage;
    }

    public void setLevelImage(String levelImage) {
        this.levelImage = levelImage;
    }

    public ArrayList<Request> getRequests() {
        return requests;
    }

    public void setRequests(ArrayList<Request> requests) {
        this.requests = requests;
    }

    public void addRequest(Request request) {
        this.requests.add(request);
    }

    public int getPunteggioLivello() {
        return punteggioLivello;
    }

    public void setPunteggioLivello(int punteggioLivello) {
        this.punteggioLivello = punteggioLivello;
    }

    public float getMediaPunteggio() {
        return mediaPunteggio;
    }

    public void setMediaPunteggio(float mediaPunteggio) {
        this.mediaPunteggio = mediaPunteggio;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Boolean getHaveAdvertise() {
        return haveAdvertise;
    }

    public void setHaveAdvertise(Boolean haveAdvertise) {
        this.haveAdvertise = haveAdvertise;
    }

    public String getImageAdvertise() {
        return imageAdvertise;
    }

    public void setImageAdvertise(String imageAdvertise) {
        this.imageAdvertise = imageAdvertise;
    }

    public String getLinkAdvertise() {
        return linkAdvertise;
    }

    public void setLinkAdvertise(String linkAdvertise) {
        this.linkAdvertise = linkAdvertise;
    }

    public int getIdAdvertise() {
        return idAdvertise;
    }

    public void setIdAdvertise(int id_advertise) {
        this.idAdvertise = id_advertise;
    }

    public Boolean getHaveCertificate() {
        return haveCertificate;
    }

    public void setHaveCertificate(Boolean haveCertificate) {
        this.haveCertificate = haveCertificate;
    }

    public Boolean getLinkClicked() {
        return linkClicked;
    }

    public void setLinkClicked(Boolean linkClicked) {
        this.linkClicked = linkClicked;
    }

    public Boolean getHaveSendedAnswer() {
        return haveSendedAnswer;
    }

    public void setHaveSendedAnswer(Boolean haveSendedAnswer) {
        this.haveSendedAnswer = haveSendedAnswer;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getScoredCalculated() {
        return scoredCalculated;
    }

    public void setScoredCalculated(Boolean scoredCalculated) {
        this.scoredCalculated = scoredCalculated;
    }
}
