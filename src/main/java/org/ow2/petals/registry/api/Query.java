/*
 * Carries optional criteria that JDBCRepository.query turns into equality tests on the stored
 * endpoint, joined by and. A null criterion adds no test, so an empty query returns every
 * resource.
 */
package org.ow2.petals.registry.api;

import javax.xml.namespace.QName;

/**
 * The criteria of a search among the stored resources. A criterion left null is ignored.
 */
public class Query {

    /**
     * Only the local part of this name is compared, since Endpoint keeps names without a
     * namespace.
     */
    private QName endpoint;

    private QName service;

    private QName interfaceName;

    private String type;

    private String container;

    private String subDomain;

    public QName getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(QName endpoint) {
        this.endpoint = endpoint;
    }

    public QName getService() {
        return service;
    }

    public void setService(QName service) {
        this.service = service;
    }

    public QName getInterface() {
        return interfaceName;
    }

    public void setInterface(QName interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }
}
