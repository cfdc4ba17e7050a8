// Stand-in for the host engine's registration service: registration requests and the opening of registration for nodes.
package org.norsator.symmetric.service;

import java.util.Date;
import java.util.List;

import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.RegistrationRequest;

public interface IRegistrationService {

    boolean isAutoRegistration();

    boolean isRegistrationOpen(String nodeGroupId, String externalId);

    String openRegistration(Node node);

    String openRegistration(String nodeGroupId, String externalId);

    String openRegistration(String nodeGroupId, String externalId, String remoteHost, String remoteAddress);

    String openRegistration(String nodeGroupId, String externalId, String syncUrl, Date notBefore, Date notAfter);

    void reOpenRegistration(String nodeId);

    List<RegistrationRequest> getRegistrationRequests(boolean includeNodesWithOpenRegistrations);

    List<RegistrationRequest> getRegistrationRequests(boolean includeNodesWithOpenRegistrations,
            boolean includeRejects);

    void saveRegistrationRequest(RegistrationRequest request);

    void deleteRegistrationRequest(RegistrationRequest request);
}
