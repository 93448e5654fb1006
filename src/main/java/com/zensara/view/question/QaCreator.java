/*
 * Picks a QaView subclass from a numeric question type, then loads a record, its candidate records
 * and display options into that view and renders it. Callers take the lazily created shared
 * instance, call createQa first and pass its result to resetQuestionWithData. The casts in
 * resetQuestionWithData rely on createQa having chosen the class from the same qtype.
 */
package com.zensara.view.question;

import android.content.Context;
import android.os.Bundle;

import com.zensara.database.krecord.Krecord;
import com.zensara.model.krecord.KrecordModel;

import java.util.List;

public final class QaCreator {
    private QaCreator() {
    }

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static QaCreator instance() {
        if (mQuestionCreator == null) {
            mQuestionCreator = new QaCreator();
        }
        return mQuestionCreator;
    }

    /**
     * Types 6, 13 and 14 share the audio view, and 15 and 16 share the exam-choice view. Any other
     * value, listed as 0 or not, falls back to the normal view, so the result is never null.
     */
    public QaView createQa(Context context, int qtype, int dtype) {
        QaView question = null;
        switch (qtype) {
        case 0:
            question = new QaNormalView(context, qtype, dtype);
            break;
        case 1:
            question = new QaPicView(context, qtype, dtype);
            break;
        case 4:
            question = new QaReciteView(context, qtype, dtype);
            break;
        case 6:
        case 13:
        case 14:
            question = new QaAudioView(context, qtype, dtype);
            break;
        case 15:
        case 16:
            question = new QaExamChoiceView(context, qtype, dtype);
            break;
        default:
            question = new QaNormalView(context, qtype, dtype);
            break;
        }
        return question;
    }
    
    /**
     * Bundle keys read by resetQuestionWithData; the two answer indexes default to -1 when absent
     * and both flags to false.
     */
    public final static String RIGHT_ANSWER = "r_a";
    public final static String USER_ANSWER = "u_a";
    public final static String QA_AS_A = "qa_as_a";
    public final static String A2Q = "atoq";
    /**
     * Returns without rendering when the view or the record is null. Otherwise it initializes from
     * the record, applies speaking, options and candidates, and ends with render.
     */
    public void resetQuestionWithData(QaView question, Krecord kr, List<Krecord> candidates, Bundle options) {
        if (question == null) return;
        if (kr == null) return;
        question.initWithKrecord(kr);
        
        /*
         * If can oral practice.
         */
        boolean canSpeak = KrecordModel.instance().canSpeak(kr);
        // A normal view may also speak when the record has media files attached, even if canSpeak
        // returned false.
        if (question instanceof QaNormalView) {
            if (KrecordModel.instance().mediaFilesAttached(kr)) {
                canSpeak = true;
            }
        }
        question.setCanSpeak(canSpeak);

        // A view with dtype 1 skips all option and candidate setup and goes straight to render.
        if (question.getDtype() != 1) {
            /*
             * If show question as answer
             * */
            if (options != null) {
                boolean atoq = options.getBoolean(A2Q, false);
                question.setAtoq(atoq);
            
                boolean qa_as_a = options.getBoolean(QA_AS_A, false);
                question.setQaasa(qa_as_a);
            
                /*
                 * Get the right answer.
                 * */
                int right = options.getInt(RIGHT_ANSWER, -1);
                question.setRightAnswer(right);
               
                /*
                 * if need show the user answer;
                 * */
                int userAnswer = options.getInt(USER_ANSWER, -1);
                question.setUserAnswer(userAnswer);
            } else {
                // Without options, the qa-as-answer flag is left as it was while the other three
                // values are reset.
                question.setAtoq(false);
                question.setRightAnswer(-1);
                question.setUserAnswer(-1);
            }
            
            // These casts hold only because createQa built the matching class for these qtypes.
            // For type 4 the candidates are passed as prompts rather than answer choices.
            if (question.getQtype() == 16
                    || question.getQtype() == 15) {
                QaExamChoiceView qVideo = (QaExamChoiceView)question;
                qVideo.setCandidate(candidates);
            } else if (question.getQtype() == 13
                    || question.getQtype() == 14) {
                QaAudioView qVideo = (QaAudioView)question;
                qVideo.setCandidate(candidates);
            } else if (question.getQtype() == 4) {
                QaReciteView qRecite = (QaReciteView)question;
                qRecite.setPrompts(candidates);
            }
        }
        question.render();
    }
   
    private static QaCreator mQuestionCreator;
}
