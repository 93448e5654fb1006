/*
 * Holds one exams history row for queryExams.
 */
package com.zensara.database.exam;

public class Exam {
    public int count;
    public int score;
    public int elapsed;
    public int ts;
}
