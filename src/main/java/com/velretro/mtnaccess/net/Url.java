/*
 * Holds the fixed server endpoints the app calls. The three list URLs each ask for page zero with
 * ten items, and the config URL points at a separate host that serves the JSON configuration file.
 */
package com.velretro.mtnaccess.net;

public class Url {
    public static final String server = "access-api.example";
    public static final String server_base_url = "https://" +server;
    public final static String env = "Prod";
    public static String url_assigned = server_base_url+"/access-service/api/site/request/assigned?page=0&size=10";
    public static String url_history = server_base_url+"/access-service/api/site/request/historical?page=0&size=10";
    public static String url_accepted = server_base_url+"/access-service/api/site/request/approved?page=0&size=10";
    public static String cache_config_url ="https://config-cdn.example/resources/configuration/android/configurator.json";

}
