/*
 * Holds an endpoint's fields as plain strings so the JDBC repository can store and match them.
 * QName values are saved in their toString form and rebuilt with QName.valueOf on read. The
 * repository's query builds its criteria from the same string forms, so the two must change
 * together.
 */
package org.ow2.petals.registry.api;

import javax.xml.namespace.QName;

/**
 * An endpoint as the registry stores it. The service and the interface keep their whole QName,
 * namespace and local part; a name given as a QName keeps its local part only.
 */
public class Endpoint {

    private String name;

    private String service;

    private String interfaceName;

    private String type;

    private String container;

    private String component;

    private String subdomain;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setName(QName name) {
        // The namespace is dropped, so getName returns only the local part; JDBCRepository.query
        // reduces a queried endpoint QName the same way.
        this.name = name == null ? null : name.getLocalPart();
    }

    public QName getService() {
        // Parses the stored "{namespace}local" form back, e.g. "{urn:a}Svc" gives namespace urn:a
        // and local part Svc.
        return service == null ? null : QName.valueOf(service);
    }

    public void setService(QName service) {
        // QName.toString leaves out the prefix, so two QNames with the same namespace but
        // different prefixes are stored identically.
        this.service = service == null ? null : service.toString();
    }

    public QName getInterface() {
        return interfaceName == null ? null : QName.valueOf(interfaceName);
    }

    public void setInterface(QName interfaceName) {
        this.interfaceName = interfaceName == null ? null : interfaceName.toString();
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

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }
}
