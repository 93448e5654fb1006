/*
 * Plain holder for one dictionary entry, filled by EsDicts from a krecords row plus the
 * dictionary's book id.
 */
package com.zensara.database.dict;

// 单词解释条目
public class EsDict {
    public int id;            // 本地id
    public String mongoId;    // mongodb：_id
    public String refId;
    public String book_mongoId; //单词所属book的id
    public String question;
    public String answer;
    public String notes;
    public String notes1;
    public int type;
}
