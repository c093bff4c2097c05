/*
 * Gives Hibernate a schema filter that leaves the embedding_vector table out of schema validation
 * only; other schema actions keep the default filters inherited from DefaultSchemaFilterProvider.
 */
package fi.valnotia.ai.spring.hibernate;

import org.hibernate.mapping.Table;
import org.hibernate.tool.schema.internal.DefaultSchemaFilter;
import org.hibernate.tool.schema.internal.DefaultSchemaFilterProvider;
import org.hibernate.tool.schema.spi.SchemaFilter;

public class TableExclusionSchemaFilterProvider extends DefaultSchemaFilterProvider {
    @Override
    public SchemaFilter getValidateFilter() {
        return new TableExclusionSchemaFilter();
    }

    /**
     * The name comparison is exact and case-sensitive, and every other table stays included;
     * namespace and sequence filtering are inherited unchanged.
     */
    public static class TableExclusionSchemaFilter extends DefaultSchemaFilter {
        @Override
        public boolean includeTable(Table table) {
            // Exclude the embedding_vector table from schema validation
            return !table.getName().equals("embedding_vector");
        }
    }
}
