/*
 * Carries the four corner points of a region, together with the width and height of the image they
 * were measured in, across Android Parcels. writeToParcel packs all six values into one Bundle
 * under fixed keys. The CREATOR rebuilds an instance through the Parcel constructor, which reads
 * that Bundle back using the same keys.
 */
package pelvatia.kdc.sdk;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class KDCDataBounds implements Parcelable
{

    /**
     * Corner points are kept as the caller's own references, so later changes to those mutable
     * Point objects show through the getters.
     */
    private Point topLeft, topRight, bottomLeft, bottomRight;
    private int imgWidth, imgHeight;

    public KDCDataBounds (Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, int nImageWidth, int nImageHeight)
    {
        super ();
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
        imgWidth = nImageWidth;
        imgHeight = nImageHeight;
    }

    /**
     * CREATOR builds instances through this constructor; every field keeps its default until
     * readFromParcel fills it.
     */
    KDCDataBounds (Parcel in)
    {
        readFromParcel (in);
    }

    /**
     * 
     * @return top left
     */
    public Point GetTopLeft ()
    {
        return topLeft;
    }

    /**
     * 
     * @return top right
     */
    public Point GetTopRight ()
    {
        return topRight;
    }

    /**
     * 
     * @return bottom left
     */
    public Point GetBottomLeft ()
    {
        return bottomLeft;
    }

    /**
     * 
     * @return bottom right
     */
    public Point GetBottomRight ()
    {
        return bottomRight;
    }

    /**
     * 
     * @return image width
     */
    public int GetOriginalImageWidth ()
    {
        return imgWidth;
    }

    /**
     * 
     * @return image height
     */
    public int GetOriginalImageHeight ()
    {
        return imgHeight;
    }

    private void readFromParcel (Parcel in)
    {
        // The class loader is passed so the Bundle can unmarshal the Point values it holds. A key
        // missing from the Bundle reads back as null for a point and 0 for a size.
        final Bundle bundle = in.readBundle (getClass ().getClassLoader ());
        topLeft = bundle.getParcelable ("_topLeft");
        topRight = bundle.getParcelable ("_topRight");
        bottomLeft = bundle.getParcelable ("_bottomLeft");
        bottomRight = bundle.getParcelable ("_bottomRight");
        imgWidth = bundle.getInt ("_imgWidth");
        imgHeight = bundle.getInt ("_imgHeight");
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        // The values travel as named Bundle entries, so their order does not matter, but each key
        // here must match the one read in readFromParcel.
        final Bundle bundle = new Bundle ();
        bundle.putParcelable ("_topLeft", topLeft);
        bundle.putParcelable ("_topRight", topRight);
        bundle.putParcelable ("_bottomLeft", bottomLeft);
        bundle.putParcelable ("_bottomRight", bottomRight);
        bundle.putInt ("_imgWidth", imgWidth);
        bundle.putInt ("_imgHeight", imgHeight);
        dest.writeBundle (bundle);
    }

    public static final Parcelable.Creator<KDCDataBounds> CREATOR = new Parcelable.Creator<KDCDataBounds>()
    {

        @Override
        public KDCDataBounds createFromParcel (Parcel in)
        {
            return new KDCDataBounds (in);
        }

        @Override
        public KDCDataBounds [] newArray (int size)
        {
            return new KDCDataBounds[size];
        }
    };
}
