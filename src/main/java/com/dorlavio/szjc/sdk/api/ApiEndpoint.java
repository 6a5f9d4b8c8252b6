/*
 * Names each server operation the SDK can call as an enum constant and lets callers attach request
 * parameters to it: code fills a constant with putParam, then a request builder maps the constant
 * to a path and reads the parameters back through getParams.
 */
package com.dorlavio.szjc.sdk.api;

import com.velvalix.frame.netutil.source.RequestSpec;

import java.util.HashMap;
import java.util.Map;

public enum ApiEndpoint implements RequestSpec {

    Test("test"), // 测试接口

    Login(""), // 通过 ticket 获取 access token

    ResList(""), // 用户下载的资源

    DelRes(""), // 删除已下载资源

    BookList(""), // 用户下载过的课本列表

    BookVersion(""), // 检查书籍的版本

    ResInfo("资源信息"), // 课程资源数据信息

    CommonJs(""), // 获取静态js文件

    LoginOld(""),// 通过授权码登录

    BookDetail(""),//查询书籍详情

    Signature(""), //获取文件地址签名

    saveRes(""), // 保存资源列表

    bookCenter(""),// 书城接口

    SrcDataStamp(""),// 资源包版本号

    SrcCore(""), // 查询资源关联表

    My_Book_update(""), // 已下载课本更新接口

    My_Book_update_old(""), // 已下载课本版本接口

    checkBook(""), // 检查用户是否有权限下载书籍

    VersionResTool(""), // 资源工具版本检查

    ActiveBook("激活码"),// 激活教材

    UserBookList("用户下载过的教材"),// 获取用户下载过的教材


    GetBookListStr(""),//分页获取书籍
    GetBookDetailStr(""),//获取书籍详情
    GetMyBookStr(""),//获取我的书籍
    GetBookUpdateInfo(""),//获取用户是否有课本需要更新
    BookDetailInfoShow(""),//获取书籍详细内容接口
    getDeviceList(""),//获取用户绑定的设备
    hlsIndexM3u8("在线播放"),//在线播放
    queryLoadinfo("查询书籍是否可以下载"),
    addActiveDetail("统计接口"),
    BookDetailZHPT(""),

    CheckLanding(""),//延长登录会话
    LoginZHPT(""),//自动登录
    ;

    /**
     * Each constant exists once per process, so this map is shared by every caller of that
     * endpoint and keeps values from earlier requests until clearParams runs; it stays null until
     * the first getParams or putParam creates it.
     */
    private Map<String, String> params;
    private String displayName;

    @Override
    public Map<String, String> getParams() {
        if (null == params) {
            params = new HashMap<String, String>(3);
        }
        return params;
    }

    @Override
    public void putParam(String key, String value) {
        if (null == params) {
            params = new HashMap<String, String>(3);
        }
        params.put(key, value);
    }

    /**
     * A map that was never created stays null, and a later getParams still returns a new empty
     * map.
     */
    public void clearParams() {
        if (null != params) params.clear();
    }

    ApiEndpoint(String displayName) {
        this.displayName = displayName;
    }


}
