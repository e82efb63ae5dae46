/*
 * Wraps a dotted version string and orders versions by the same rule as
 * NetworkUtils.compareVersions. The first differing dot-separated component is compared as an
 * integer; otherwise the version with more components is greater.
 */
package com.pelnenor.ncheck.logging;

public class VersionNumber implements Comparable{
    private String version;

    public VersionNumber(String version){
        this.version = version;
    }

    public int compareVersion(VersionNumber versionNumber){
        String[] currentVersionSplit = this.getVersion().split("\\.");
        String[] newVersionSplit = versionNumber.getVersion().split("\\.");
        int currentLower = 0;
        for(int i = 0; i < currentVersionSplit.length && i < newVersionSplit.length; i++){
            if(!currentVersionSplit[i].equals(newVersionSplit[i])){
                break;
            }
            currentLower++;
        }
        // For example, "2.0" vs "2.0.1" gives signum(2 - 3) = -1, while "3.10" vs "3.2" gives 1
        // because 10 > 2.
        return Integer.signum(currentLower < currentVersionSplit.length &&
                currentLower < newVersionSplit.length ?
                Integer.valueOf(currentVersionSplit[currentLower])
                        .compareTo(Integer.valueOf(newVersionSplit[currentLower]))
                : currentVersionSplit.length - newVersionSplit.length);
    }

    public String getVersion(){
        return version;
    }

    @Override
    public int compareTo(Object o) {
        // Comparable is raw, so the argument is cast, and anything that is not a VersionNumber
        // throws ClassCastException.
        return compareVersion((VersionNumber)o);
    }
}
