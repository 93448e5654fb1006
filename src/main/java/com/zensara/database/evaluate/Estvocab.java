/*
 * Holds one estvocabs history row for queryEstvocabs.
 */
package com.zensara.database.evaluate;

public class Estvocab {
    public int finish;
    public int quantity;
    public int elapsed;
    public int ts;
}
