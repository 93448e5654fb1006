/*
 * A package-private enumeration of four display modes: data only, list, detail and study.
 */
package com.zensara.database.krecord;

enum ER_QUESTION_DISPLAY_TYPE
{
    QDTYPE_ONLYDATA,
    QDTYPE_LIST,
    QDTYPE_DETAIL,
    QDTYPE_STUDY,
};
