/*
 * Contract for a table that applies a Jackson JsonNode and returns an int.
 */
package com.zensara.database.base;

import org.codehaus.jackson.JsonNode;

public interface UpdateTable {
    public int update(JsonNode temp);
};
