package com.normetix.api;

/**
 * Stand-in for the SIP engine's audio routing state.
 */
public class MediaState {
    public boolean isSpeakerphoneOn;
    public boolean isBluetoothScoOn;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaState)) {
            return false;
        }
        MediaState m = (MediaState) o;
        return m.isSpeakerphoneOn == isSpeakerphoneOn && m.isBluetoothScoOn == isBluetoothScoOn;
    }

    @Override
    public int hashCode() {
        return (isSpeakerphoneOn ? 1 : 0) + (isBluetoothScoOn ? 2 : 0);
    }
}
