/*
 * Plain holder of the band's profile fields with a getter and setter for each. equals compares
 * every field and treats null and empty site lists alike through getSites, while hashCode uses a
 * subset of those fields.
 */
package com.mivevex.artistapp.data;

import com.mivevex.shared.util.ObjectUtils;

import java.util.Arrays;

/**
 * The band's profile settings, as sent in the band's sync data and edited on the profile tab.
 */
public class Settings {
    private String mBio;
    private String mLocation;
    private long mGenreID;
    private String mTagList;
    /**
     * Starts empty, but setSites may still store null, which getSites turns into a new empty
     * array.
     */
    private String[] mSites = new String[0];

    public Settings() {
    }

    /**
     * Empty static method; calling it does nothing beyond making sure the class is loaded and
     * initialized.
     */
    static void hook() {
    }

    public String getBio() {
        return mBio;
    }

    public void setBio(String bio) {
        mBio = bio;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public long getGenreID() {
        return mGenreID;
    }

    public void setGenreID(long genreID) {
        mGenreID = genreID;
    }

    public String getTagList() {
        return mTagList;
    }

    public void setTagList(String tags) {
        mTagList = tags;
    }

    /**
     * Never null.
     */
    public String[] getSites() {
        // Hands back the stored array itself, so writing into it changes these settings.
        return mSites == null ? new String[0] : mSites;
    }

    public void setSites(String[] sites) {
        mSites = sites;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Settings)) return false;
        Settings other = (Settings)o;
        // Calling getSites on both sides makes null sites equal to an empty array.
        return ObjectUtils.areEqual(mBio, other.mBio) && ObjectUtils.areEqual(mLocation, other.mLocation)
            && mGenreID == other.mGenreID && ObjectUtils.areEqual(mTagList, other.mTagList)
            && Arrays.equals(getSites(), other.getSites());
    }

    @Override
    public int hashCode() {
        // Uses only bio and genre, a subset of what equals compares, so settings that are equal
        // still hash alike.
        return ObjectUtils.hashCodeOf(Settings.class, mBio, mGenreID);
    }
}
