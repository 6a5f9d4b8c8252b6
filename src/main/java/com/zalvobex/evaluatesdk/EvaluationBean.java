/*
 * Plain data object for one sentence of an evaluation: its text, its paragraph and sentence
 * indexes, an audio url and several timings, plus per-word grades and the recordings of its parts.
 * It has no logic of its own; each getter returns the stored field and each setter replaces it.
 * Several fields, such as paraIndex, senIndex and url, have a getter but no setter in this class,
 * and so do all of RecordBean's fields.
 */
package com.zalvobex.evaluatesdk;

import java.util.List;

/**
 * One sentence of the evaluation page as its JS calls pass it (startRecord, startRecord2,
 * startMp3Play, startRecPlay) and as the results go back to it. Durations are in milliseconds.
 */
public class EvaluationBean {

    private String sentence;
    /**
     * The indexes are held as strings, so nothing here parses or range-checks them.
     */
    private String paraIndex;
    private String senIndex;
    private String url;
    /**
     * duration is a float while mp3Duration and recDuration are ints, so fractional milliseconds
     * survive only in duration.
     */
    private float duration;
    private int mp3Duration;
    private int recDuration;
    private int result;
    private int average;
    /**
     * Both lists are null until set, and their getters hand out the stored list itself, so changes
     * made through it change this object.
     */
    private List<WordBean> wordList;
    private List<RecordBean> recordList;

    public String getSentence() {
        return sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public String getParaIndex() {
        return paraIndex;
    }

    public String getSenIndex() {
        return senIndex;
    }

    public String getUrl() {
        return url;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public int getMp3Duration() {
        return mp3Duration;
    }

    public void setMp3Duration(int mp3Duration) {
        this.mp3Duration = mp3Duration;
    }

    public int getRecDuration() {
        return recDuration;
    }

    public void setRecDuration(int recDuration) {
        this.recDuration = recDuration;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getAverage() {
        return average;
    }

    public void setAverage(int average) {
        this.average = average;
    }

    public List<WordBean> getWordList() {
        return wordList;
    }

    public void setWordList(List<WordBean> wordList) {
        this.wordList = wordList;
    }

    public List<RecordBean> getRecordList() {
        return recordList;
    }

    /** One part of a sentence read in several recordings (startRecord2). */
    public static class RecordBean {
        private String sentence;
        private String url;
        private float duration;

        public String getSentence() {
            return sentence;
        }

        public String getUrl() {
            return url;
        }

        public float getDuration() {
            return duration;
        }
    }

    /** One word of the sentence and its grade (0..100, -1 when nothing was recognised). */
    public static class WordBean {
        private String word;
        /**
         * The grade is a plain int, and setGrade does not enforce the range given above.
         */
        private int grade;

        public String getWord() {
            return word;
        }

        public void setWord(String word) {
            this.word = word;
        }

        public int getGrade() {
            return grade;
        }

        public void setGrade(int grade) {
            this.grade = grade;
        }
    }
}
