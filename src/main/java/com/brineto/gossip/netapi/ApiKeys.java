package com.brineto.gossip.netapi;

/**
 * Collects the parameter names that the network API classes pass to ParamBuild.add, so every
 * request spells its keys the same way. Each constant's value is the literal key sent to the
 * server. Some names differ from their values, and two constants share one value, so a maintainer
 * should check the string, not the constant name, before renaming or reusing a key.
 */
public interface ApiKeys {

    String type = "type";
    String token = "token";
    String data = "data";
    String status = "status";
    String reply = "reply";
    String comments = "comments";
    String cid = "cid";

    String id = "id";
    String complete = "complete";
    String code = "code";
    String len = "len";
    String start = "start";
    String cv = "cv";
    String ptype = "ptype";
    String position = "position";
    String nid = "nid";
    String nids = "nids";
    String av = "av";
    String cName = "cName";
    String lon = "lon";
    String openId = "openId";
    String contact = "contact";
    String collegeId = "collegeId";
    String index = "index";
    String uuid = "uuid";
    String lat = "lat";
    String tn = "tn";
    String client = "client";
    String end = "end";
    String time = "time";
    String st = "st";
    String mac = "mac";
    String isRegister = "isRegister";
    String score = "score";
    String img = "img";
    String news = "news";
    String repo = "repo";
    String phone_number = "phone_number";
    String ctype = "ctype";
    String ignore = "ignore";
    String name = "name";
    String intro = "intro";
    String tagId = "tagId";
    String poi = "poi";
    String dev = "dev";
    String keyWord = "keyWord";
    String bg = "bg";
    String q = "q";
    String areaName = "areaName";
    String did = "did";
    String other = "other";
    String it = "it";
    String campus = "campus";
    String image = "image";
    String isEnd = "isEnd";
    String role = "role";
    String npwd = "npwd";
    String pwd = "pwd";
    String channel = "channel";
    /**
     * Same string as type, so adding both to one ParamBuild uses a single key "type".
     */
    String platformType = "type";
    String date = "date";
    String t = "t";
    String ts = "ts";
    String imei = "imei";
    String vendor = "vendor";
    String toFloor = "toFloor";
    String from = "from";
    String city = "city";
    String sign = "sign";
    /**
     * Value "_delete" matches the delete column of system_message_info.
     */
    String delete = "_delete";
    String pmStatus = "pmStatus";
    String os = "os";
    String url = "url";
    String android = "android";
    String loc = "loc";
    String pid = "pid";
    /**
     * The constant is tag but the key sent is "message_tag".
     */
    String tag = "message_tag";
    String content = "content";
    String degree = "degree";
    /**
     * Interface fields are already public static final, so the final modifier here and on the next
     * line changes nothing.
     */
    final String floor = "floor";
    final String commentsFrom = "commentsFrom";
    String page = "page";
    String pName="pName";
}
