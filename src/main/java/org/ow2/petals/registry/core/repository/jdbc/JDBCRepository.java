package org.ow2.petals.registry.core.repository.jdbc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.persistence.PersistenceException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.ow2.petals.registry.api.Query;
import org.ow2.petals.registry.api.Resource;
import org.ow2.petals.registry.api.context.Context;
import org.ow2.petals.registry.api.exception.RegistryException;

/**
 * A repository that stores resources under paths in a relational database, through Hibernate. The
 * Hibernate settings (driver, URL, user, dialect, schema update) come from the {@link Context}.
 * The boolean flag of put, get, getAll and query is not used by this repository.
 */
public class JDBCRepository {

    private static final String MAPPING = "org/ow2/petals/registry/core/repository/jdbc/Resource.hbm.xml";

    private Context context;

    private SessionFactory sessionFactory;

    public void init(Context context) {
        this.context = context;
    }

    public void start() throws RegistryException {
        try {
            sessionFactory = new Configuration().addProperties(context.getProperties())
                    .addResource(MAPPING).buildSessionFactory();
        } catch (PersistenceException e) {
            throw new RegistryException("Can not start the repository: " + e.getMessage(), e);
        }
    }

    public void stop() {
        sessionFactory.close();
    }

    /**
     * Stores the resource under the path, in place of any resource stored there. A path ending
     * in "/" is refused.
     */
    public void put(String path, Resource resource, boolean flag) throws RegistryException {
        if (path.endsWith("/")) {
            throw new RegistryException("A resource path can not end with '/': " + path);
        }
        resource.setPath(path);
        execute(session -> session.merge(resource));
    }

    /**
     * @return the resource stored under the path, or null
     */
    public Resource get(String path, boolean flag) throws RegistryException {
        return execute(session -> session.get(Resource.class, path));
    }

    /**
     * @return every resource whose path starts with the prefix
     */
    public List<Resource> getAll(String prefix, boolean flag) throws RegistryException {
        return execute(session -> session
                .createQuery("from Resource where path like :prefix escape '!'", Resource.class)
                .setParameter("prefix", likePrefix(prefix)).list());
    }

    /**
     * Removes the resource stored under the path or, when recursive, every resource whose path
     * starts with it.
     *
     * @return true when a resource was removed
     */
    public boolean delete(String path, boolean recursive) throws RegistryException {
        String hql = recursive ? "delete from Resource where path like :path escape '!'"
                : "delete from Resource where path = :path";
        String value = recursive ? likePrefix(path) : path;
        int deleted = execute(session -> session.createQuery(hql).setParameter("path", value)
                .executeUpdate());
        return deleted > 0;
    }

    /**
     * @return the resources whose endpoint matches every criterion set on the query
     */
    public List<Resource> query(Query query, boolean flag) throws RegistryException {
        Map<String, Object> criteria = new LinkedHashMap<>();
        if (query.getEndpoint() != null) {
            // names given as a QName are stored as their local part
            criteria.put("name", query.getEndpoint().getLocalPart());
        }
        if (query.getService() != null) {
            criteria.put("service", query.getService().toString());
        }
        if (query.getInterface() != null) {
            criteria.put("interfaceName", query.getInterface().toString());
        }
        criteria.put("type", query.getType());
        criteria.put("container", query.getContainer());
        criteria.put("subdomain", query.getSubDomain());
        criteria.values().removeIf(value -> value == null);

        StringBuilder hql = new StringBuilder("from Resource where 1 = 1");
        for (String field : criteria.keySet()) {
            hql.append(" and endpoint.").append(field).append(" = :").append(field);
        }
        return execute(session -> {
            org.hibernate.query.Query<Resource> select = session.createQuery(hql.toString(),
                    Resource.class);
            criteria.forEach(select::setParameter);
            return select.list();
        });
    }

    /**
     * Removes every resource whose root registry is not the given one.
     *
     * @return how many resources were removed
     */
    public int keepOnly(String rootRegistry) throws RegistryException {
        return execute(session -> session
                .createQuery("delete from Resource where rootRegistry <> :root or rootRegistry is null")
                .setParameter("root", rootRegistry).executeUpdate());
    }

    public long size() throws RegistryException {
        return execute(session -> session.createQuery("select count(*) from Resource", Long.class)
                .uniqueResult());
    }

    public void clean() throws RegistryException {
        execute(session -> session.createQuery("delete from Resource").executeUpdate());
    }

    private static String likePrefix(String prefix) {
        return prefix.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
    }

    private <T> T execute(Function<Session, T> work) throws RegistryException {
        Session session = sessionFactory.openSession();
        try {
            session.beginTransaction();
            T result = work.apply(session);
            session.getTransaction().commit();
            return result;
        } catch (PersistenceException e) {
            if (session.getTransaction().isActive()) {
                session.getTransaction().rollback();
            }
            throw new RegistryException(e.getMessage(), e);
        } finally {
            session.close();
        }
    }
}
