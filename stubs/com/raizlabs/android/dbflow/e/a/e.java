// Stands in for DBFlow's ConditionGroup (library not served): conditions joined by AND.
package com.raizlabs.android.dbflow.e.a;

import java.util.ArrayList;
import java.util.List;

public class e implements m {

    private final List<m> conditions = new ArrayList<>();

    public static e h() {
        return new e();
    }

    public static e a(m condition) {
        return h().b(condition);
    }

    public e b(m condition) {
        conditions.add(condition);
        return this;
    }

    /**
     * The conditions joined by AND; empty when there are none.
     */
    @Override
    public String a() {
        StringBuilder query = new StringBuilder();
        for (m condition : conditions) {
            if (query.length() > 0) {
                query.append(" AND ");
            }
            query.append(condition.a());
        }
        return query.toString();
    }
}
