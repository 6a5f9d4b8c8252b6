/*
 * JumpUrl with an extra params object carrying one public name.
 */
package com.dorlavio.szjc.simple.bean;

public class JumpUrlPost extends JumpUrl{

    public ParamName params;

    public static class ParamName{
        public String name;
    }

}
