// Stand-in for the host engine's update service: whether a newer version is out, and the usage properties it would report.
package org.norsator.symmetric.service;

public interface IUpdateService {

    boolean isNewVersionAvailable();

    String getLatestVersion();

    String getDownloadUrl();
}
