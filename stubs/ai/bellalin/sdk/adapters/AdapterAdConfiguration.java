// Stand-in for the host ad SDK's per-load adapter configuration: what the host hands an ad adapter
// (context, markup and its type, slot size, API frameworks, viewability and content type).
package ai.bellalin.sdk.adapters;

import android.content.Context;
import android.util.Size;

import org.json.JSONObject;

import java.util.List;

public class AdapterAdConfiguration {
    private final Context mContext;
    private final Object mAdMarkup;
    private final int mAdMarkupType;
    private final Size mAdSize;
    private final List<Integer> apis;
    private final JSONObject viewability;
    private final Short contentType;

    public AdapterAdConfiguration(Context context, Object adMarkup, int adMarkupType, Size adSize,
                                  List<Integer> apis, JSONObject viewability, Short contentType) {
        this.mContext = context;
        this.mAdMarkup = adMarkup;
        this.mAdMarkupType = adMarkupType;
        this.mAdSize = adSize;
        this.apis = apis;
        this.viewability = viewability;
        this.contentType = contentType;
    }

    /** The context the ad is loaded for; the adapters accept only an Activity. */
    public Context getMContext() {
        return mContext;
    }

    /** The markup to render: HTML text, or the native ad's JSON. */
    public Object getMAdMarkup() {
        return mAdMarkup;
    }

    /** The kind of markup, handed on to the renderer. */
    public int getMAdMarkupType() {
        return mAdMarkupType;
    }

    /** The slot size (banners). */
    public Size getMAdSize() {
        return mAdSize;
    }

    /** API frameworks the placement supports (7 = OMID). */
    public List<Integer> getApis() {
        return apis;
    }

    public JSONObject getViewability() {
        return viewability;
    }

    /** 1 display, 2 video. */
    public Short getContentType() {
        return contentType;
    }
}
