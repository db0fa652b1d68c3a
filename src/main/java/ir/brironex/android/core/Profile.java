/*
 * Holds one saved server: raw text, display name, endpoint, group, favorite flag and a latency
 * that starts at -1. id is the SHA-256 hex of raw, a NUL character and group, so the same raw in
 * two groups gets two ids. json keeps only raw, name, group and favorite; fromJson re-parses raw
 * and restores those three.
 */
package ir.brironex.android.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class Profile {
    public String id, name, raw, protocol, host, group;
    public int port, latency = -1; public boolean favorite;
    public Profile(String raw, String name, String protocol, String host, int port) {
        this.raw = raw; this.name = name; this.protocol = protocol; this.host = host; this.port = port; this.group = "manual"; assignGroup("manual");
    }
    public boolean external(){return protocol.equals("openvpn")||protocol.equals("wireguard")||protocol.equals("ssh");}
    /**
     * Every group change must pass through here so that id stays in step with group.
     */
    public void assignGroup(String value){group=value;id=hash(raw+"\0"+group);}
    public static String hash(String value){try{byte[] d=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));StringBuilder b=new StringBuilder();for(byte x:d)b.append(String.format("%02x",x));return b.toString();}catch(Exception e){throw new IllegalStateException(e);}}
    public JSONObject json()throws Exception{return new JSONObject().put("raw",raw).put("name",name).put("group",group).put("favorite",favorite);}
    public static Profile fromJson(JSONObject item)throws Exception{Profile p=ExternalProfiles.parseOrV2Ray(item.getString("raw"));p.name=item.optString("name",p.name);p.assignGroup(item.optString("group","manual"));p.favorite=item.optBoolean("favorite");return p;}
}
