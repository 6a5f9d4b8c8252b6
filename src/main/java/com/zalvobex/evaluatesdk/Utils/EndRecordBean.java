/*
 * Mutable holder for one record: a sentence, paragraph and sentence indexes kept as strings, an
 * integer result and average, a list of EvaluationBean.WordBean entries, two durations and a list
 * of URL strings. Each field is exposed through a plain getter and setter. The setters store the
 * given reference directly, so a list passed in stays shared with the caller and later changes to
 * it show through the getter.
 */
package com.zalvobex.evaluatesdk.Utils;

import com.zalvobex.evaluatesdk.EvaluationBean;

import java.util.List;

public class EndRecordBean {

    private String sentence;
    private String paraIndex;
    private String senIndex;
    private int result;
    private int average;
    /**
     * Unlike the other fields this one has package access, so code in the same package can read or
     * replace it without going through the getter or setter.
     */
    List<EvaluationBean.WordBean> wordList;
    private int mp3Duration;
    private int recDuration;
    private List<String> url;
    public List<String> getUrl() {
        return url;
    }

    public void setUrl(List<String> url) {
        this.url = url;
    }

    public String getSentence() {
        return sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public String getParaIndex() {
        return paraIndex;
    }

    public void setParaIndex(String paraIndex) {
        this.paraIndex = paraIndex;
    }

    public String getSenIndex() {
        return senIndex;
    }

    public void setSenIndex(String senIndex) {
        this.senIndex = senIndex;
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

    public List<EvaluationBean.WordBean> getWordList() {
        return wordList;
    }

    public void setWordList(List<EvaluationBean.WordBean> wordList) {
        this.wordList = wordList;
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


}
