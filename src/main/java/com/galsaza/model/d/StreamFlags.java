/*
 * Plain holder of the capability, plm and stream masks that SourceUtils tests bit by bit.
 */
package com.galsaza.model.d;

public class StreamFlags {
    public int capability;
    public int plmSupport;
    public int streams;

    public StreamFlags(int mCapability, int mPlmSupport, int mStreams) {
        this.capability = mCapability;
        this.plmSupport = mPlmSupport;
        this.streams = mStreams;
    }
}
