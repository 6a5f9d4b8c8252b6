/*
 * Holds the ids of the owned books as strings in dataList, which has only a getter.
 */
package com.dorlavio.szjc.sdk.bean;

import java.util.List;

/**
 * Reply of the user's book list (usersBooks.json): the ids of the books the user owns.
 */
public class UserBookListBean {
    private List<String> dataList;

    public List<String> getDataList() {
        return dataList;
    }
}
