/*
 * Maps the update reply through public fields: res_list holds the changed resources and tb_map
 * holds the new chapter list, the size, both versions and ex_rely.
 */
package com.dorlavio.szjc.sdk.bean;

import java.util.List;

/**
 * Reply of the book update info (tbrenew.json): the new book data and the resources that changed.
 */
public class UpBookBean {


    public List<ResourceBean> res_list;
    public TbMap tb_map;

    public static class TbMap {
        public List<ChapterBean> chapter_list;
        public long size;
        public int res_version;
        public int tb_version;
        public String ex_rely;
    }
}
