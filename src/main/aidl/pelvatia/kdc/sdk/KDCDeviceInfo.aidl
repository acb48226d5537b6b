package pelvatia.kdc.sdk;

parcelable KDCDeviceInfo;
