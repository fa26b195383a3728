// Stand-in for the Open Measurement SDK: the integration partner (name and version) a session is reported for.
package com.iab.omid.library.mesonai.adsession;

public final class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        // Blank name or version is accepted, unlike the OM SDK.
        return new Partner(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
