// Stand-in for Umeng's platform list (com.umeng share SDK is not served here).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA { WEIXIN, QQ }
