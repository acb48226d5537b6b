package pelvatia.kdc.sdk;

/**
 * The magnetic tracks a reader reads, one bit each (bit n for the track with ordinal n).
 */
public class KDCMSRTrack {

    private int _tracks;

    public KDCMSRTrack() {
    }

    KDCMSRTrack(byte[] data) {
        _tracks = (data == null) ? 0 : KDCConverter.ToInt32(data);
    }

    int GetTracks() {
        return _tracks;
    }

    public boolean IsEnabled(KDCConstants.MSRTrack track) {
        return (_tracks & (1 << track.ordinal())) != 0;
    }

    public void Enable(KDCConstants.MSRTrack track, boolean bEnable) {
        if (bEnable) {
            _tracks |= 1 << track.ordinal();
        } else {
            _tracks &= ~(1 << track.ordinal());
        }
    }
}
