package com.calraren.prosimity.models;

/**
 * Carries the user's setting flags and a complements string. Every boolean starts false and
 * complements starts empty, so a new instance reads as all settings off with no complements. The
 * setters store values as given with no checks, so complements can still be set to null. Unlike
 * UsersAroundLocationModel, which keeps complements as a list, this model holds them as a single
 * string.
 */
public class SettingModel {
    private boolean networkingMood = false;
    private boolean summaryVisibility = false;
    private boolean complementVisibility = false;
    private boolean acceptanceFlag = false;
    private boolean isActive = false;
    /**
     * A single string, not a list; any splitting into separate items is left to callers.
     */
    private String complements = "";

    public boolean isAcceptanceFlag() {
        return acceptanceFlag;
    }

    public void setAcceptanceFlag(boolean acceptanceFlag) {
        this.acceptanceFlag = acceptanceFlag;
    }

    public boolean isSummaryVisibility() {
        return summaryVisibility;
    }

    public void setSummaryVisibility(boolean summaryVisibility) {
        this.summaryVisibility = summaryVisibility;
    }

    public boolean isComplementVisibility() {
        return complementVisibility;
    }

    public void setComplementVisibility(boolean complementVisibility) {
        this.complementVisibility = complementVisibility;
    }

    public String getComplements() {
        return complements;
    }

    public void setComplements(String complements) {
        this.complements = complements;
    }

    public boolean isNetworkingMood() {
        return networkingMood;
    }

    public void setNetworkingMood(boolean networkingMood) {
        this.networkingMood = networkingMood;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }
}
