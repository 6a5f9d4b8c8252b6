package com.dorlavio.szjc.simple.bean;

/**
 * 网页跳转参数的基类
 */
public class JumpUrl {
}
