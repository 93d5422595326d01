/*
 * Holds the SDK version constants; BuildVersion joins version and build number, giving
 * "5.3.0-SNAPSHOT.unknown" with the values set here.
 */
package com.ge.dig.sws.grid.core;

public final class Version {

    /*
        Versions below follow semantic versioning.
    */
    private static final String version = "5.3.0-SNAPSHOT";
    private static final String buildnumber = "unknown";
    private static final String commit = "unknown";

    public final static String Version = version;
    public final static String BuildVersion = Version + "." + buildnumber;
    public final static String Commit = commit;

}
