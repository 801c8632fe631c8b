/*
 * Stand-in for Bamboo's ActiveObjects: net.java.ao's EntityManager over an embedded HSQLDB, one per plugin, with the
 * plugin's entities migrated when it starts. Enums are stored by name, as Atlassian's ActiveObjects stores them, and
 * null values given to create are left to the column's default; get answers null for a key no row has.
 */
package standin.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.java.ao.ActiveObjectsException;
import net.java.ao.Common;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.Transaction;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;
import net.java.ao.types.DatabaseType;
import net.java.ao.types.TypeManager;

class HostActiveObjects implements ActiveObjects {

    private static final Logger AO_LOG = Logger.getLogger("net.java.ao");

    static {
        AO_LOG.setLevel(Level.WARNING);
        try {
            Field types = TypeManager.class.getDeclaredField("types");
            types.setAccessible(true);
            ((List<DatabaseType<?>>) types.get(TypeManager.getInstance())).add(0, new EnumByNameType());
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Enum values as VARCHAR names instead of net.java.ao's ordinals. */
    private static class EnumByNameType extends DatabaseType<Enum<?>> {
        EnumByNameType() {
            super(Types.VARCHAR, 255, Enum.class);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Enum<?> pullFromDatabase(EntityManager manager, ResultSet res, Class<? extends Enum<?>> type, String field) throws SQLException {
            String name = res.getString(field);
            return name == null ? null : Enum.valueOf((Class) type, name);
        }

        @Override
        public void putToDatabase(int index, PreparedStatement statement, Enum<?> value) throws SQLException {
            statement.setString(index, value.name());
        }

        @Override
        public Object defaultParseValue(String value) {
            return value;
        }

        @Override
        public String getDefaultName() {
            return "VARCHAR";
        }
    }

    private final EntityManager entityManager;
    private final ThreadLocal<Boolean> inTransaction = ThreadLocal.withInitial(() -> false);

    @SuppressWarnings("unchecked")
    HostActiveObjects(String url, List<Class<?>> entities) {
        entityManager = new EntityManager(url, "sa", "");
        entityManager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
        entityManager.setTableNameConverter(new UnderscoreTableNameConverter(true));
        try {
            entityManager.migrate(entities.toArray(new Class[0]));
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        try {
            Map<String, Object> values = new HashMap<>(params);
            values.values().removeIf(value -> value == null);
            return entityManager.create(type, values);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        try {
            return entityManager.find(type, criteria, parameters);
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        T[] found = find(type, Common.getPrimaryKeyField(type, entityManager.getFieldNameConverter()) + " = ?", key);
        return found.length > 0 ? found[0] : null;
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (inTransaction.get()) {
            return callback.doInTransaction();
        }
        try {
            inTransaction.set(true);
            return new Transaction<T>(entityManager) {
                @Override
                protected T run() {
                    return callback.doInTransaction();
                }
            }.execute();
        } catch (SQLException e) {
            throw new ActiveObjectsException(e);
        } finally {
            inTransaction.set(false);
        }
    }
}
