/*
 * A LinkedHashMap from each requested column name to its SQL select term, built through Builder's
 * chained add calls. Plain columns map to themselves and aliased expressions to "expression AS
 * alias", so a query can replace each requested name with its map value.
 */
package pl.velvilin.hellozdrowie.provider;

import java.util.LinkedHashMap;

/**
 * The columns a caller may ask for on a route, each mapped to the SQL that gives it. Keys keep
 * their insertion order, so a null projection lists the columns in that order.
 */
public class ProjectionMap extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final ProjectionMap mMap = new ProjectionMap();

        /**
         * A plain column, selected under its own name.
         */
        public Builder add(String column) {
            mMap.put(column, column);
            return this;
        }

        /**
         * An expression selected under the alias, such as "COUNT(*) AS _count".
         */
        public Builder add(String alias, String expression) {
            // For example, add("_count", "COUNT(*)") stores the key _count with the value COUNT(*)
            // AS _count. Adding a key again replaces its value but keeps its first position,
            // because a LinkedHashMap keeps insertion order when a key is put again.
            mMap.put(alias, expression + " AS " + alias);
            return this;
        }

        public ProjectionMap build() {
            // Returns the builder's own map, not a copy, so add calls made after build still
            // change it.
            return mMap;
        }
    }
}
