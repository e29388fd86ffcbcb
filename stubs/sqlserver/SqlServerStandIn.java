/*
 * Stand-in for a Microsoft SQL Server host, for the tests only: no SQL Server can run on these
 * machines. It wraps an H2 connection at the JDBC level, answers the product name
 * "Microsoft SQL Server" and hands every other call to H2. prepareStatement rewrites the one form
 * H2 lacks, "update ... output deleted.<column> where ...", into H2's
 * "select <column> from old table (update ... where ...)", so H2 does the update and returns the
 * old value. Parameters stay as they are; nothing else is rewritten.
 */
package sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqlServerStandIn {
    private static final Pattern OUTPUT_DELETED =
            Pattern.compile("(?is)\\s*(update\\s.*?)\\s+output\\s+deleted\\.(\\w+)\\s+(where\\s.*)");

    private SqlServerStandIn() {}

    public static Connection wrap(Connection h2) {
        return proxy(Connection.class, (method, args) -> {
            if (method.getName().equals("getMetaData")) {
                DatabaseMetaData md = h2.getMetaData();
                return proxy(DatabaseMetaData.class, (m, a) -> m.getName().equals("getDatabaseProductName")
                        ? "Microsoft SQL Server" : call(m, md, a));
            }
            if (method.getName().equals("prepareStatement")) {
                Matcher m = OUTPUT_DELETED.matcher((String) args[0]);
                if (m.matches()) {
                    args[0] = "select " + m.group(2) + " from old table (" + m.group(1) + " " + m.group(3) + ")";
                }
            }
            return call(method, h2, args);
        });
    }

    private interface Handler {
        Object handle(Method method, Object[] args) throws Throwable;
    }

    private static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> handler.handle(method, args)));
    }

    private static Object call(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }
}
