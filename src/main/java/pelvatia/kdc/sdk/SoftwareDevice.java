/*
 * Stands for the phone's camera decoder as a Parcelable with no state of its own: every instance
 * reports the same fixed name, and a parcel round trip yields a fresh instance.
 */
package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The phone's own camera decoder, as a device a KDCDevice can hold.
 */
public class SoftwareDevice implements Parcelable {

    private static final String DEVICE_NAME = "SoftwareDecoder";

    public SoftwareDevice() {
    }

    public String getDeviceName() {
        return DEVICE_NAME;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written, and createFromParcel reads nothing back, so the two stay in step with no
     * fields to order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<SoftwareDevice> CREATOR = new Parcelable.Creator<SoftwareDevice>() {
        @Override
        public SoftwareDevice createFromParcel(Parcel source) {
            return new SoftwareDevice();
        }

        @Override
        public SoftwareDevice[] newArray(int size) {
            return new SoftwareDevice[size];
        }
    };
}
