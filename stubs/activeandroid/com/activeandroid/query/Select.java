// Stand-in for ActiveAndroid (not served by the registry): SELECT * FROM a Model's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
