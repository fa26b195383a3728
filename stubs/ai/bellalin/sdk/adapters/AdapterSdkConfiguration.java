// Stand-in for the host ad SDK's adapter initialisation configuration: the context the host
// initialises an adapter with.
package ai.bellalin.sdk.adapters;

import android.content.Context;

public class AdapterSdkConfiguration {
    private final Context mContext;

    public AdapterSdkConfiguration(Context context) {
        this.mContext = context;
    }

    public Context getMContext() {
        return mContext;
    }
}
