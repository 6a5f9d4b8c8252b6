/*
 * Each constant names one server request and carries a label. Each constant also has a mutable
 * parameter map, created on first use, which callers fill through addParam and UrlBuilder reads
 * when building the request. Enum constants are single shared instances, so parameters stay on a
 * constant between requests until they are overwritten.
 */
package com.dorlavio.szjc.simple.api;

import com.velvalix.frame.netutil.source.RequestSpec;

import java.util.HashMap;
import java.util.Map;

public enum ApiEndpoint implements RequestSpec {
    //登录接口
    Login_url("login") ,
    //忘记密码
    Forget_Pwd_url("忘记密码") ,
    //退出登入
    Quit("退出登入") ,
    //注册
    Retister_url("注册") ,
    //填写信息
    Index("填写信息") ,
    //个人信息
    Personal_Information("个人信息") ,
    //修改密码 ,与个人信息是一个接口
    Modify_Pwd_url("修改密码") ,
    //修改手机号 ,与个人信息是一个接口
    Modify_Phone("修改手机号") ,
    //我的资源查询
    My_Res("我的资源查询") ,

    //教材中心
    JCenter("教材中心") ,

    //版本升级检测
    Check_version("版本升级检测") ,
    OssDownload("oss上传下载") ,
    ;

    /**
     * Null until getParams or addParam first runs; both create it the same way, so either may be
     * called first.
     */
    private Map<String, String> params;
    private String label;

    private ApiEndpoint(String label) {
        this.label = label;
    }

    @Override
    public Map<String, String> getParams() {
        if ( params == null ) {
            int initialCapacity = 3;
            params = new HashMap<>(initialCapacity);
        }
        return params;
    }

    @Override
    public void addParam(String key ,String value) {
        if ( params == null ) {
            int initialCapacity = 3;
            params = new HashMap<>(initialCapacity);
        }
        params.put(key ,value);
    }
}
