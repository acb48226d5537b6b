/*
 * Wraps Honeywell's HSMDecodeComponent in a FrameLayout. Each constructor builds the decoder view
 * from the same context, attributes and style, then adds it as the sole child, filling the frame.
 * enableScanning is passed straight through to that child.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.honeywell.barcode.HSMDecodeComponent;

@SuppressWarnings("unused")
public class KDCSWDecoderComponent extends FrameLayout
{
    /**
     * Assigned in every constructor, so never null after construction.
     */
    private HSMDecodeComponent hsmDecodeComponent;

    public KDCSWDecoderComponent(Context context)
    {
        super(context);
        hsmDecodeComponent = new HSMDecodeComponent(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        super.addView(hsmDecodeComponent, layoutParams);
    }

    public KDCSWDecoderComponent(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        hsmDecodeComponent = new HSMDecodeComponent(context, attrs);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        super.addView(hsmDecodeComponent, layoutParams);
    }

    public KDCSWDecoderComponent(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        hsmDecodeComponent = new HSMDecodeComponent(context, attrs, defStyle);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        super.addView(hsmDecodeComponent, layoutParams);
    }

    /**
     * Adds nothing to the parent's detach handling; the framework dispatches a separate detach
     * callback to the child decoder view.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    public void enableScanning(boolean enable)
    {
        hsmDecodeComponent.enableScanning(enable);
    }
}
