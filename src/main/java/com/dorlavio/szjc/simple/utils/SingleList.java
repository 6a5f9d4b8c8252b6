/*
 * Splits dash-separated strings into lists and cuts a list down to at most five distinct non-empty
 * entries, latest first; one lazily created instance serves both.
 */
package com.dorlavio.szjc.simple.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SingleList {
    private static SingleList instance;
    public static SingleList getInstance(){
        if(instance ==null){
            instance= new SingleList();
        }
        return instance;
    }

    public List stringToList(String str){
        List<String> list = new ArrayList<>();
        // split drops trailing empty parts, so "a-b-" gives [a,b], while "a--b" keeps an empty
        // middle entry.
        String[] list1=str.split("-");
        list.addAll(Arrays.asList(list1));
        return list;
    }

    public List getSingleList(List<String> str){
        List<String> list = new ArrayList<>();
        // 双重循环比较
        for(int i = str.size() - 1; i >= 0; i--){
            for(int j = 0; j < i; j++){  //只比较当前元素之前的元素
                if(str.get(j).equals(str.get(i))){
                    str.set(j, "");  //将前面重复的元素设置为""
                }
            }
        }
        for(int i=0;i<str.size();i++) {
            // Blank slots are dropped, including strings that were empty from the start.
            if (!TextUtils.isEmpty(str.get(i))) {
                list.add(str.get(i));
            }
        }
        // Reversed so the latest entries come first, then cut to five: [b,a,c] gives [c,a,b].
        Collections.reverse(list);
        if(list.size()>5){
            // subList returns a view backed by the reversed list, not a separate copy.
            list=list.subList(0, 5);
        }
        int size=list.size();
        return list;
    }
}
