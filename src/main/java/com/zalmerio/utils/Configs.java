package com.zalmerio.utils;

/**
 * Mutable static state shared across the app; the two flags, PAGE_SIZE and WEBSERVICE_URL (a setting)
 * are not final and can be reassigned at runtime.
 */
public class Configs {

    //保存登录用户名
    public static final String USER_LOGIN = "login";
    //webService地址
    public static String WEBSERVICE_URL = "http://192.168.2.117:8080/XPNetWebPlatform/ws?wsdl";
    //webService命名空间
    public static final String WEBSERVICE_NAMESPACE = "http://service.webservice.web.xp.com/";
    //是否离线登录
    public static boolean isMeroryLogin = false;
    //是否能连接网络
    public static boolean isConnectNet = false;
    //列表分页加载时，一页的大小
    public static int PAGE_SIZE=30;

}
