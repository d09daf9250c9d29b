/*
 * Exercises JDBCRepository against an HSQLDB store whose configuration file sits under
 * src/test/resources, checking storage by path, prefix listing, deletion, field-level queries and
 * pruning by root registry. Before each test, setUp builds a Context from that file and calls init
 * and then start. After each test, tearDown cleans the store and stops the repository, so each
 * test begins empty even though stored data outlives a stop. Most tests build resources with
 * createDefaultResource, override a few endpoint fields, put them at chosen paths, then check what
 * get, getAll, query, delete, size or keepOnly report. Many tests turn a RegistryException from a
 * step that must succeed into an explicit failure carrying its message.
 */
package org.ow2.petals.registry.core.repository.jdbc;

import java.io.File;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.ow2.petals.registry.api.Endpoint;
import org.ow2.petals.registry.api.Query;
import org.ow2.petals.registry.api.Resource;
import org.ow2.petals.registry.api.context.Context;
import org.ow2.petals.registry.api.context.ContextFactory;
import org.ow2.petals.registry.api.exception.RegistryException;

public class JDBCRepositoryTest {

    /**
     * Shared by every test and by setUp and tearDown; assigned once in the static block after
     * log4j has been configured.
     */
    private static Log logger;

    /**
     * Rebuilt by setUp before each test and set to null by tearDown; testStoreOutlivesStop swaps
     * in a second instance, which tearDown then cleans and stops.
     */
    private JDBCRepository repository;

    /**
     * Shared default interface for createDefaultEndpoint, built from a bare local part with no
     * namespace.
     */
    private static final QName DEFAULT_INTERFACE;

    private static final QName DEFAULT_SERVICE;

    /**
     * Endpoint name every default resource carries unless a test overrides it;
     * testGetKeepsEveryFieldAndNamespaces reads it back to prove the name round-trips.
     */
    private static final String DEFAULT_NAME = "defaultname";

    static {
        // Logging is configured before the logger is fetched, so the first messages already go to
        // the console appender at INFO level.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        // Keeps the library's own logging at INFO as well, so the database layer's output shows
        // alongside the test's.
        Logger.getLogger("org.hibernate").setLevel(Level.INFO);
        logger = LogFactory.getLog(JDBCRepositoryTest.class);
        DEFAULT_INTERFACE = QName.valueOf("defaultinterface");
        DEFAULT_SERVICE = QName.valueOf("defaultservice");
    }

    @Before
    public void setUp() throws Exception {
        logger.info("Start registry");
        // The configuration path is resolved against the working directory, so the tests must run
        // from the project root for the file to be found.
        File f = new File(".");

        // -- 01 configuration : for hibernate HSQLDB (test)
        File conf01 = new File(f, "src/test/resources/hsqlreg01.cfg");

        // Fails setUp with a plain message instead of letting context creation fail in a less
        // obvious way later.
        if (!conf01.exists()) {
            System.err.println("Can not find configuration resource");
            throw new Exception("Config file not found...");
        }

        Context context = ContextFactory.getInstance().createContext(conf01);
        repository = new JDBCRepository();
        // init must precede start; testStoreOutlivesStop repeats the same order when it builds a
        // second repository.
        repository.init(context);
        repository.start();
    }

    @After
    public void tearDown() throws Exception {
        logger.info("Stop registry");
        try {
            // A failure to clean is printed but swallowed, so stop still runs and the next test
            // still gets a fresh repository.
            repository.clean();
        } catch (Exception e) {
            e.printStackTrace();
        }
        repository.stop();
        repository = null;
    }

    @Test
    public void testSize() {
        try {
            // Expects a newly started repository to be empty; because data survives a stop, this
            // depends on tearDown having cleaned whatever earlier tests stored.
            Assert.assertEquals(0, repository.size());
        } catch (RegistryException e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    @Test
    public void testPut() throws Exception {
        Resource resource = createDefaultResource();
        try {
            // Only checks that a put at a simple absolute path raises no RegistryException.
            repository.put("/path", resource, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
    }

    @Test
    public void testPutThenGet() {
        QName qname = QName.valueOf("myqname");

        Resource resource = createDefaultResource();

        resource.getEndpoint().setName(qname);
        try {
            repository.put("/path", resource, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }

        Resource result;
        try {
            // get with the flag false returns the resource stored at exactly "/path"; the endpoint
            // name is compared with the local part of the QName that was set.
            result = repository.get("/path", false);
            Assert.assertEquals(qname.getLocalPart(), result.getEndpoint().getName());
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
    }

    @Test
    public void testPutWithBadPath() throws Exception {
        QName qname = QName.valueOf("myqname");

        Resource resource = createDefaultResource();

        resource.getEndpoint().setName(qname);

        try {
            // A path ending in "/" is expected to be rejected with a RegistryException, so
            // reaching the fail call means the repository accepted it.
            repository.put("/path/", resource, false);
            Assert.fail();
        } catch (RegistryException e) {
            logger.info(e.getMessage());
        }
    }

    @Test
    public void testPutThenGetAll() {
        Resource resource;
        // Stores ten resources at /path/0 to /path/9, each with its own endpoint name.
        for (int i = 0; i < 10; i++) {
            logger.info("PUT " + i);
            QName qname = QName.valueOf("myqname" + i);
            resource = createDefaultResource();
            resource.getEndpoint().setName(qname);
            try {
                repository.put("/path/" + i, resource, false);
            } catch (RegistryException e) {
                logger.info(e.getMessage());
                Assert.fail();
            }
        }

        List<Resource> list;
        try {
            // getAll treats its argument as a prefix: "/" and "/path/" both match all ten paths,
            // while "/badpath/" matches none and yields an empty list, not null.
            list = repository.getAll("/", false);
            Assert.assertEquals(10, list.size());
            list = repository.getAll("/path/", false);
            Assert.assertEquals(10, list.size());
            list = repository.getAll("/badpath/", false);
            Assert.assertEquals(0, list.size());
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
    }

    @Test
    public void testPutThenDelete() {

        QName qname = QName.valueOf("myqname");

        String path = "/putthendelete";
        Resource resource = createDefaultResource();
        resource.getEndpoint().setName(qname);
        try {
            repository.put(path, resource, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        try {
            // delete reports true when something was removed at the path.
            boolean result = repository.delete(path, false);
            Assert.assertTrue(result);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }

        try {
            // Once the resource is deleted, get is expected to return null for the vacant path
            // rather than throw.
            Resource result = repository.get(path, false);
            Assert.assertNull(result);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }

    }

    @Test
    public void testUpdate() throws Exception {
        QName qname = QName.valueOf("myqname1");
        QName qname2 = QName.valueOf("myqname2");
        String path = "/update";
        Resource resource = createDefaultResource();
        resource.getEndpoint().setName(qname);
        try {
            repository.put(path, resource, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Resource resource2 = createDefaultResource();

        resource2.getEndpoint().setName(qname2);
        try {
            // A second put at a path that is already taken must succeed, and the get below shows
            // that the later resource is the one stored there.
            repository.put(path, resource2, false);
        } catch (RegistryException e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }

        Resource get = null;
        try {
            get = repository.get(path, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(get);
        // Expects "myqname2", the name from the second put, proving the first resource was
        // replaced at "/update".
        Assert.assertEquals(qname2.getLocalPart(), get.getEndpoint().getName());
    }

    /**
     * Instance fields are created again for each test method under JUnit 4, so every test sees
     * names stamped with its own start time.
     */
    QName ep1 = QName.valueOf("ep-" + System.currentTimeMillis());

    QName ep2 = QName.valueOf("ep-" + System.currentTimeMillis());

    QName srv1 = QName.valueOf("srv-" + System.currentTimeMillis());

    QName srv2 = QName.valueOf("srv2-" + System.currentTimeMillis());

    QName itf1 = QName.valueOf("itf1-" + System.currentTimeMillis());

    QName itf2 = QName.valueOf("itf2-" + System.currentTimeMillis());

    @Test
    public void testQueryEndpoint() {
        List<Resource> result = null;
        String path = "/query";
        Resource resource = createDefaultResource();
        resource.getEndpoint().setName(ep1);

        resource.getEndpoint().setService(srv1);
        resource.getEndpoint().setInterface(itf1);

        try {
            repository.put(path, resource, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }

        Query query = new Query();
        // Only the endpoint name is set on the query; every other query field is left empty.
        query.setEndpoint(ep1);

        try {
            result = repository.query(query, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(result);
        Assert.assertEquals(1, result.size());
        // A single put at "/query" must give exactly one match whose name equals ep1.
        Assert.assertEquals(result.get(0).getEndpoint().getName().toString(), ep1.toString());
    }

    @Test
    public void testQueryService() {
        List<Resource> result = null;
        String path = "/query";
        Resource resource = createDefaultResource();
        resource.getEndpoint().setName(ep1);

        resource.getEndpoint().setService(srv1);
        resource.getEndpoint().setInterface(itf1);

        try {
            repository.put(path, resource, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }

        Query query = new Query();
        // Filtering on the service alone must find the single resource stored with srv1.
        query.setService(srv1);

        try {
            result = repository.query(query, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(result);
        Assert.assertEquals(1, result.size());
        Assert.assertEquals(result.get(0).getEndpoint().getName().toString(), ep1.toString());
    }

    @Test
    public void testQueryOnSrvAndParams() {

        List<Resource> result = null;
        String path = "/queryparams1";

        Resource resource = createDefaultResource();
        resource.getEndpoint().setName(ep1);
        resource.getEndpoint().setService(srv1);
        resource.getEndpoint().setInterface(itf1);
        // The container value is a plain string, matched against the container the query sets
        // below.
        resource.getEndpoint().setContainer("1");

        try {
            repository.put(path, resource, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }

        Query query = new Query();
        query.setService(srv1);
        // Service and container both match the stored resource, so exactly one result is expected.
        query.setContainer("1");

        try {
            result = repository.query(query, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(result);
        Assert.assertEquals(1, result.size());
        Assert.assertEquals(result.get(0).getEndpoint().getName().toString(), ep1.toString());
    }

    @Test
    public void testQueryOnSrvAndBadParam() {
        List<Resource> result = null;
        String path = "/queryparams1";

        Resource resource = createDefaultResource();
        resource.getEndpoint().setName(ep1);
        resource.getEndpoint().setService(srv1);
        resource.getEndpoint().setInterface(itf1);
        resource.getEndpoint().setContainer("1");

        try {
            repository.put(path, resource, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }

        Query query2 = new Query();
        query2.setService(srv1);
        // Same service but container "2" while the stored resource has "1", so no resource
        // qualifies and an empty list is expected.
        query2.setContainer("2");

        try {
            result = repository.query(query2, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(result);

        Assert.assertEquals(0, result.size());
    }

    @Test
    public void testQueryOnSrvsAndOneParam() {

        List<Resource> result = null;
        String path = "/queryparams1";

        /* res1 <name, service, interface, container=1> */
        Resource resource = createDefaultResource();
        Endpoint endpoint = resource.getEndpoint();
        endpoint.setName(ep1);
        endpoint.setService(srv1);
        endpoint.setInterface(itf1);
        // Besides these fields, res1 keeps the defaults from createDefaultEndpoint, including
        // subdomain "subdomain"; the query below does not filter on subdomain, so only res2's "A"
        // sets the two apart.
        endpoint.setContainer("1");

        try {
            repository.put(path, resource, false);
        } catch (RegistryException e) {

            Assert.fail(e.getMessage());
        }
        /* res2 <name, service, interface, container=1, domain=A > */
        resource = createDefaultResource();
        endpoint = resource.getEndpoint();
        endpoint.setName(ep1);
        endpoint.setService(srv1);
        endpoint.setInterface(itf1);
        endpoint.setContainer("1");
        endpoint.setSubdomain("A");
        // Two puts at different paths, "/queryparams1" and "/123", give two separate stored
        // resources even though their endpoint names are the same.
        resource.setEndpoint(endpoint);

        try {
            repository.put("/123", resource, false);
        } catch (RegistryException e) {

            Assert.fail(e.getMessage());
        }

        /* query should return res1 and res2 */

        Query query = new Query();
        query.setService(srv1);
        query.setContainer("1");

        try {
            result = repository.query(query, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(result);

        // Both resources have srv1 and container "1", so the subdomain difference is ignored and
        // the count is 2.
        Assert.assertEquals(2, result.size());
    }

    @Test
    public void testQueryOnSrvsAndBadParam() {

        List<Resource> result = null;
        String path = "/queryparams1";

        /* res1 <name, service, interface, container=1> */
        Resource resource = createDefaultResource();
        Endpoint endpoint = resource.getEndpoint();
        endpoint.setName(ep1);
        // res1 uses srv2, so it cannot match the srv1 query at all.
        endpoint.setService(srv2);
        endpoint.setInterface(itf1);
        endpoint.setContainer("1");

        try {
            repository.put(path, resource, false);
        } catch (RegistryException e) {

            Assert.fail(e.getMessage());
        }
        /* res2 <name, service, interface, container=1, domain=A > */
        resource = createDefaultResource();
        endpoint = resource.getEndpoint();
        endpoint.setName(ep1);
        endpoint.setService(srv1);
        endpoint.setInterface(itf1);
        endpoint.setContainer("1");
        endpoint.setSubdomain("A");

        try {
            repository.put("/123", resource, false);
        } catch (RegistryException e) {

            Assert.fail(e.getMessage());
        }

        /* query should return nothing */

        Query query2 = new Query();
        query2.setService(srv1);
        // res2 matches the service but not the container, and res1 matches neither, so the
        // expected count is 0.
        query2.setContainer("2");

        try {
            result = repository.query(query2, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(result);

        Assert.assertEquals(0, result.size());
    }

    @Test
    public void testQueryOnTwoParams() {

        List<Resource> result = null;
        String path = "/queryparams1";

        /* res1 <name, service, interface, container=1, domain=A> */
        Resource resource = createDefaultResource();
        Endpoint endpoint = resource.getEndpoint();
        endpoint.setName(ep1);
        endpoint.setService(srv1);
        endpoint.setInterface(itf1);
        endpoint.setContainer("1");
        // Both resources are identical apart from their paths, so any query matching one also
        // matches the other.
        endpoint.setSubdomain("A");

        try {
            repository.put(path, resource, false);
        } catch (RegistryException e) {

            Assert.fail(e.getMessage());
        }
        /* res2 <name, service, interface, container=1, domain=A > */
        resource = createDefaultResource();
        endpoint = resource.getEndpoint();
        endpoint.setName(ep1);
        endpoint.setService(srv1);
        endpoint.setInterface(itf1);
        endpoint.setContainer("1");
        endpoint.setSubdomain("A");

        try {
            repository.put("/123", resource, false);
        } catch (RegistryException e) {

            Assert.fail(e.getMessage());
        }

        /* query should return res1 and res2 */
        Query containerDomainQuery = new Query();

        containerDomainQuery.setService(srv1);
        containerDomainQuery.setContainer("1");
        // Three fields must all hold at once; both resources have srv1, container "1" and
        // subdomain "A", giving 2.
        containerDomainQuery.setSubDomain("A");

        try {
            result = repository.query(containerDomainQuery, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(result);

        Assert.assertEquals(2, result.size());
    }

    @Test
    public void testQueryOnOneParams() {

        List<Resource> result = null;
        String path = "/queryparams1";

        /* res1 <name, service, interface, container=1, domain=A> */
        Resource resource = createDefaultResource();
        Endpoint endpoint = resource.getEndpoint();
        endpoint.setName(ep1);
        endpoint.setService(srv1);
        endpoint.setInterface(itf1);
        endpoint.setContainer("1");
        endpoint.setSubdomain("A");

        try {
            repository.put(path, resource, false);
        } catch (RegistryException e) {

            Assert.fail(e.getMessage());
        }
        /* res2 <name, service, interface, container=1, domain=A > */
        resource = createDefaultResource();
        endpoint = resource.getEndpoint();
        endpoint.setName(ep1);
        endpoint.setService(srv1);
        endpoint.setInterface(itf1);
        endpoint.setContainer("1");
        endpoint.setSubdomain("A");
        resource.setEndpoint(endpoint);
        try {
            repository.put("/123", resource, false);
        } catch (RegistryException e) {

            Assert.fail(e.getMessage());
        }

        /* query should return res1 and res2 */
        Query domainQuery = new Query();

        domainQuery.setService(srv1);
        // Service and subdomain alone are enough to match both resources; the container is not
        // part of this query.
        domainQuery.setSubDomain("A");

        try {
            result = repository.query(domainQuery, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(result);

        Assert.assertEquals(2, result.size());
    }

    @Test
    public void testQueryAndIgnoreParams() {

        List<Resource> result = null;
        String path = "/queryparams1";

        /* res1 <name, service, interface, container=1> */
        Resource resource = createDefaultResource();
        Endpoint endpoint = resource.getEndpoint();
        endpoint.setName(ep1);
        endpoint.setService(srv1);
        endpoint.setInterface(itf1);
        endpoint.setContainer("1");
        // res1 keeps the default subdomain "subdomain" while res2 has "A", so a query that ignores
        // the subdomain matches both of them.
        resource.setEndpoint(endpoint);

        try {
            repository.put(path, resource, false);
        } catch (RegistryException e) {

            Assert.fail(e.getMessage());
        }
        /* res2 <name, service, interface, container=1, domain=A > */
        resource = createDefaultResource();
        endpoint = resource.getEndpoint();
        endpoint.setName(ep1);
        endpoint.setService(srv1);
        endpoint.setInterface(itf1);
        endpoint.setContainer("1");
        endpoint.setSubdomain("A");
        resource.setEndpoint(endpoint);

        try {
            repository.put("/123", resource, false);
        } catch (RegistryException e) {

            Assert.fail(e.getMessage());
        }

        /* query should return res1 and res2 */
        Query q = new Query();

        // Only the service is set, so fields left unset on the query must not narrow the result.
        q.setService(srv1);

        try {
            result = repository.query(q, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(result);

        // Both resources share srv1, so both are returned even though their subdomains differ.
        Assert.assertEquals(2, result.size());

    }

    public void deprecatedTestQueryOnlyWithParams() {

        List<Resource> result = null;
        String path = "/queryparams1";

        /* res1 <name, service, interface, container=1> */
        Resource resource = createDefaultResource();
        Endpoint endpoint = resource.getEndpoint();
        endpoint.setName(ep1);
        endpoint.setService(srv1);
        endpoint.setInterface(itf1);
        endpoint.setContainer("1");
        resource.setEndpoint(endpoint);

        try {
            repository.put(path, resource, false);
        } catch (RegistryException e) {

            Assert.fail(e.getMessage());
        }
        /* res2 <name, service, interface, container=1, domain=A > */
        resource = createDefaultResource();
        endpoint = resource.getEndpoint();
        endpoint.setName(ep1);
        endpoint.setService(srv1);
        endpoint.setInterface(itf1);
        endpoint.setContainer("1");
        endpoint.setSubdomain("A");
        resource.setEndpoint(endpoint);

        try {
            repository.put("/123", resource, false);
        } catch (RegistryException e) {

            Assert.fail(e.getMessage());
        }

        /* query should return res1 and res2 */
        Query q = new Query();

        q.setContainer("1");

        try {
            result = repository.query(q, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(result);

        Assert.assertEquals(2, result.size());

    }

    @Test
    public void testQueryInterfaceAndType() {
        List<Resource> result = null;
        String path = "/query";
        Resource resource = createDefaultResource();
        Endpoint endpoint = resource.getEndpoint();
        endpoint.setName(ep1);
        endpoint.setService(srv1);
        endpoint.setInterface(itf1);
        // The type is a free string that the query below matches exactly.
        endpoint.setType("mytype");
        resource.setEndpoint(endpoint);

        try {
            repository.put(path, resource, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }

        Query query = new Query();
        query.setInterface(itf1);
        // Interface and type together must pick out the single stored resource.
        query.setType("mytype");

        try {
            result = repository.query(query, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(result);
        Assert.assertEquals(1, result.size());
        Assert.assertEquals(result.get(0).getEndpoint().getName().toString(), ep1.toString());

        query = new Query();
        query.setInterface(itf1);
        // Same interface but a different type, so the combined condition fails and the result is
        // empty.
        query.setType("badtype");
        try {
            result = repository.query(query, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(result);
        Assert.assertEquals(0, result.size());

    }

    @Test
    public void testQueryInterface() {

        List<Resource> result = null;
        String path = "/query";
        Resource resource = createDefaultResource();
        Endpoint endpoint = resource.getEndpoint();
        endpoint.setName(ep1);
        endpoint.setService(srv1);
        endpoint.setInterface(itf1);
        resource.setEndpoint(endpoint);

        try {
            repository.put(path, resource, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }

        Query query = new Query();
        // The interface alone is enough to find the resource stored with itf1.
        query.setInterface(itf1);

        try {
            result = repository.query(query, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(result);
        Assert.assertEquals(1, result.size());
        Assert.assertEquals(result.get(0).getEndpoint().getName().toString(), ep1.toString());

        query = new Query();
        // An interface that was never stored gives an empty list, not null.
        query.setInterface(QName.valueOf("BADINTERFACE"));
        try {
            result = repository.query(query, false);
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertNotNull(result);
        Assert.assertEquals(0, result.size());

    }

    @Test
    public void testKeepOnly() {

        // store 5 resources on registry1
        for (int i = 0; i < 5; i++) {
            Resource resource = createDefaultResource();
            // The root registry belongs to the resource, not to its endpoint; keepOnly selects on
            // it later.
            resource.setRootRegistry("registry1");
            Endpoint endpoint = resource.getEndpoint();
            endpoint.setName(QName.valueOf("myqname"));
            resource.setEndpoint(endpoint);
            try {
                repository.put("/path/1/" + i, resource, false);
            } catch (RegistryException e) {
                Assert.fail(e.getMessage());
            }
        }
        long size = 0;
        try {
            size = repository.size();
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }

        // Five puts at /path/1/0 to /path/1/4 give a size of 5.
        Assert.assertEquals(5, size);

        // store 3 resources on registry2
        for (int i = 0; i < 3; i++) {
            Resource resource = createDefaultResource();
            resource.setRootRegistry("registry2");
            Endpoint endpoint = resource.getEndpoint();
            endpoint.setName(QName.valueOf("myqname"));
            resource.setEndpoint(endpoint);
            try {
                repository.put("/path/2/" + i, resource, false);
            } catch (RegistryException e) {
                Assert.fail(e.getMessage());
            }
        }

        try {
            size = repository.size();
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        // 5 + 3 = 8 after adding the registry2 resources.
        Assert.assertEquals(8, size);

        // store 2 resources on registry3
        for (int i = 0; i < 2; i++) {
            Resource resource = createDefaultResource();
            resource.setRootRegistry("registry3");
            Endpoint endpoint = resource.getEndpoint();
            endpoint.setName(QName.valueOf("myqname"));
            resource.setEndpoint(endpoint);
            try {
                repository.put("/path/3/" + i, resource, false);
            } catch (RegistryException e) {
                Assert.fail(e.getMessage());
            }
        }

        try {
            size = repository.size();
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        // 5 + 3 + 2 = 10 after adding the registry3 resources.
        Assert.assertEquals(10, size);

        int deleted = 0;
        try {
            // keepOnly returns how many resources it removed: it drops the 3 of registry2 and the
            // 2 of registry3, 5 in all, and keeps the 5 of registry1.
            deleted = repository.keepOnly("registry1");
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertEquals(deleted, 5);

        try {
            size = repository.size();
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertEquals(5, size);
        try {
            // No stored resource belongs to "registry123", so all 5 remaining registry1 resources
            // are removed and the size drops to 0.
            deleted = repository.keepOnly("registry123");
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertEquals(deleted, 5);
        try {
            size = repository.size();
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }
        Assert.assertEquals(0, size);
    }

    @Test
    public void testDeletePath() throws Exception {

        // store 5 resources on registry1
        for (int i = 0; i < 5; i++) {
            Resource resource = createDefaultResource();
            resource.setRootRegistry("registry1");
            Endpoint endpoint = resource.getEndpoint();
            endpoint.setName(QName.valueOf("myqname"));
            resource.setEndpoint(endpoint);
            try {
                repository.put("/path/1/" + i, resource, false);
            } catch (RegistryException e) {
                Assert.fail(e.getMessage());
            }
        }
        long size = 0;
        try {
            size = repository.size();
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }

        Assert.assertEquals(5, size);

        // With the flag true, delete removes every resource whose path lies under "/path/", here
        // the five at /path/1/0 to /path/1/4.
        repository.delete("/path/", true);
        try {
            size = repository.size();
        } catch (RegistryException e) {
            Assert.fail(e.getMessage());
        }

        Assert.assertEquals(0, size);
    }

    @Test
    public void testDeleteWithoutFlagRemovesThatPathAlone() throws Exception {
        // "/a/b" sits below "/a" and "/ab" only shares its first characters; neither may be
        // touched by a delete of "/a" without the flag.
        repository.put("/a", createDefaultResource(), false);
        repository.put("/a/b", createDefaultResource(), false);
        repository.put("/ab", createDefaultResource(), false);
        Assert.assertTrue(repository.delete("/a", false));
        Assert.assertNull(repository.get("/a", false));
        // Of the three stored resources, only the one at "/a" was removed, so 2 remain.
        Assert.assertEquals(2, repository.size());
        // Nothing is left under "/a" itself.
        Assert.assertFalse(repository.delete("/a", false));
    }

    @Test
    public void testPrefixTakesWildcardsLiterally() throws Exception {
        // In SQL LIKE "_" matches any single character, so "/a_b/" would also match "/axb/" if the
        // prefix were not taken literally.
        repository.put("/a_b/1", createDefaultResource(), false);
        repository.put("/axb/1", createDefaultResource(), false);
        // Only "/a_b/1" may match; a count of 2 would mean the underscore acted as a wildcard.
        Assert.assertEquals(1, repository.getAll("/a_b/", false).size());
        repository.delete("/a_", true);
        // A subtree delete of "/a_" must leave "/axb/1" in place, since "/axb/1" does not
        // literally start with "/a_".
        Assert.assertNotNull(repository.get("/axb/1", false));
    }

    @Test
    public void testGetKeepsEveryFieldAndNamespaces() throws Exception {
        // Service and interface carry a real namespace here, unlike the defaults, so the round
        // trip checks that the namespace is kept as well.
        QName service = new QName("urn:ns1", "srv");
        QName itf = new QName("urn:ns1", "itf");
        Resource resource = createDefaultResource();
        resource.getEndpoint().setService(service);
        resource.getEndpoint().setInterface(itf);
        repository.put("/full", resource, false);

        Resource result = repository.get("/full", false);
        Endpoint endpoint = result.getEndpoint();
        // Every field set by createDefaultResource and createDefaultEndpoint must come back
        // unchanged from get.
        Assert.assertEquals("rootregistry", result.getRootRegistry());
        Assert.assertEquals(DEFAULT_NAME, endpoint.getName());
        Assert.assertEquals(service, endpoint.getService());
        Assert.assertEquals(itf, endpoint.getInterface());
        Assert.assertEquals("type", endpoint.getType());
        Assert.assertEquals("container", endpoint.getContainer());
        Assert.assertEquals("component", endpoint.getComponent());
        Assert.assertEquals("subdomain", endpoint.getSubdomain());

        // A service that differs only by its namespace is another service.
        Query query = new Query();
        // Same local part "srv" but namespace "urn:ns2", so no stored service matches and the
        // count is 0.
        query.setService(new QName("urn:ns2", "srv"));
        Assert.assertEquals(0, repository.query(query, false).size());
    }

    @Test
    public void testStoreOutlivesStop() throws Exception {
        repository.put("/kept", createDefaultResource(), false);
        // After stop, a new repository built from the same configuration file must still see
        // "/kept", proving the data is held in the database and not in the instance.
        repository.stop();
        // Assigning the field means tearDown cleans and stops this second instance rather than the
        // stopped one.
        repository = new JDBCRepository();
        repository.init(ContextFactory.getInstance().createContext(
                new File("src/test/resources/hsqlreg01.cfg")));
        repository.start();
        Assert.assertNotNull(repository.get("/kept", false));
    }

    @Test
    public void testKeepOnlyRemovesResourcesWithoutRootRegistry() throws Exception {
        Resource resource = createDefaultResource();
        // A resource with no root registry at all must also count as foreign to the registry that
        // keepOnly keeps.
        resource.setRootRegistry(null);
        repository.put("/noroot", resource, false);
        repository.put("/root", createDefaultResource(), false);
        // Exactly one resource, the one without a root registry, is removed; the one at "/root"
        // has "rootregistry" and stays.
        Assert.assertEquals(1, repository.keepOnly("rootregistry"));
        Assert.assertNotNull(repository.get("/root", false));
    }

    @Test
    public void testDatabaseErrorIsRegistryException() throws Exception {
        try {
            // longer than the path column holds
            repository.put("/" + "x".repeat(300), createDefaultResource(), false);
            Assert.fail();
        } catch (RegistryException e) {
            logger.info(e.getMessage());
        }
        // The repository must still accept puts after the failure, and the size of 1 shows the
        // failed put left nothing behind.
        repository.put("/after", createDefaultResource(), false);
        Assert.assertEquals(1, repository.size());
    }

    ////////////////////////////////////////////
    // Private methods

    private static Endpoint createDefaultEndpoint() {
        // Fills every endpoint field, so tests only override what they check and stored resources
        // never carry unset defaults.
        Endpoint endpoint = new Endpoint();
        endpoint.setInterface(DEFAULT_INTERFACE);
        endpoint.setName(DEFAULT_NAME);
        endpoint.setService(DEFAULT_SERVICE);
        endpoint.setContainer("container");
        endpoint.setComponent("component");
        endpoint.setSubdomain("subdomain");
        endpoint.setType("type");
        return endpoint;
    }

    /**
     * Every resource gets root registry "rootregistry", which testGetKeepsEveryFieldAndNamespaces
     * reads back and testKeepOnlyRemovesResourcesWithoutRootRegistry keeps; each call builds a
     * fresh endpoint, so changes made by one test never leak into another resource.
     */
    private static Resource createDefaultResource() {
        Resource resource = new Resource();
        resource.setRootRegistry("rootregistry");
        resource.setEndpoint(createDefaultEndpoint());
        return resource;
    }

}
