/*
 * A package-private enumeration of question kinds, from normal and picture through the choice and
 * listening variants.
 */
package com.zensara.database.krecord;

enum ER_QA_TYPE
{
    QTYPE_NORMAL,
    QTYPE_PICTURE,
    QTYPE_FILL_BLANK,
    QTYPE_CHOICE,
    QTYPE_RECITE,
    QTYPE_BLANK_CHOICE,
    QTYPE_EXAM_CHOICE,
    QTYPE_CHOICE_PIC,
    QTYPE_LISTENING,
    QTYPE_LISTENING_PIC,
};
