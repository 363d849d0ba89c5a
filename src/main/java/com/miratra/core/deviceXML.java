/*
 * Holds one device's settings as strings, each with a fixed default: user "deafult", language
 * "en", API version "2", name "home", remote access "no", firmware available "no", model "SOMweb",
 * and an empty remote address, firmware version and IP. Each setter cleans its input through
 * recoverSpecialStrings and falls back to the default on null. Each getter returns the field,
 * first storing the default back into it if the field is null. A field's default is written in
 * four places: the constructor, resetDevice, its setter and its getter, so changing one means
 * changing all four.
 */
package com.miratra.core;

public class deviceXML {

	private String user;
	private String lang;
	private String apiVersion;
	private String somWebName;
	private String remoteAccessEnabled;
	private String remoteAccessAddress;
	private String firmwareVersion;
	private String firmwareAvailable;
	private String model;
	private String ip;

	/**
	 * Sets every field to the value its setter uses for null, so a fresh object reads the same as
	 * one after resetDevice.
	 */
	public deviceXML (){
		user="deafult";
		lang="en";
		apiVersion="2";
		somWebName="home";
		remoteAccessEnabled="no";
		remoteAccessAddress="";
		firmwareVersion="";
		firmwareAvailable="no";
		model="SOMweb";
		ip="";
	}

	public void resetDevice(){
		user="deafult";
		lang="en";
		apiVersion="2";
		somWebName="home";
		remoteAccessEnabled="no";
		remoteAccessAddress="";
		firmwareVersion="";
		firmwareAvailable="no";
		model="SOMweb";
		ip="";
	}

	/**
	 * Null restores the default. Other input is trimmed, has CR and LF removed, and is then
	 * entity-decoded, so "  a&amp;b\r\n" becomes "a&b". Line breaks inside the value are dropped,
	 * not replaced, so "a\nb" becomes "ab". The other setters work the same way with their own
	 * defaults.
	 */
	public void setUser(String user_){
	    if (user_==null) user="deafult";
	    else user = recoverSpecialStrings(user_.trim().replace("\n","").replace("\r",""));
    }

	public void setLang(String lang_){
	    if (lang_==null) lang="en";
	    else lang = recoverSpecialStrings(lang_.trim().replace("\n","").replace("\r",""));
    }

	public void setModel(String model_){
	    if (model_==null) model="SOMweb";
	    else model = recoverSpecialStrings(model_.trim().replace("\n","").replace("\r",""));
    }

	/**
	 * No numeric check is made, so " 3 " is stored as "3" and "x" is kept as "x".
	 */
	public void setApiVersion(String apiVersion_){
	    if (apiVersion_==null) apiVersion="2";
	    else apiVersion = recoverSpecialStrings(apiVersion_.trim().replace("\n","").replace("\r",""));
    }

	public void setSomWebName(String somWebName_){
	    if (somWebName_==null) somWebName="home";
	    else somWebName = recoverSpecialStrings(somWebName_.trim().replace("\n","").replace("\r",""));
    }

	/**
	 * Unlike the yes/no setters in doorXML, no whitelist is applied here, so "Yes" stays "Yes" and
	 * does not become "no".
	 */
	public void setRemoteAccessEnabled(String remoteAccessEnabled_){
	    if (remoteAccessEnabled_==null) remoteAccessEnabled="no";
	    else remoteAccessEnabled = recoverSpecialStrings(remoteAccessEnabled_.trim().replace("\n","").replace("\r",""));
    }

	public void setRemoteAccessAddress(String remoteAccessAddress_){
	    if (remoteAccessAddress_==null) remoteAccessAddress="";
	    else remoteAccessAddress = recoverSpecialStrings(remoteAccessAddress_.trim().replace("\n","").replace("\r",""));
    }

	public void setFirmwareVersion(String firmwareVersion_){
	    if (firmwareVersion_==null) firmwareVersion="";
	    else firmwareVersion = recoverSpecialStrings(firmwareVersion_.trim().replace("\n","").replace("\r",""));
    }

	public void setFirmwareAvailable(String firmwareAvailable_){
	    if (firmwareAvailable_==null) firmwareAvailable="no";
	    else firmwareAvailable = recoverSpecialStrings(firmwareAvailable_.trim().replace("\n","").replace("\r",""));
    }

	public void setIP(String ip_){
	    if (ip_==null) ip="";
	    else ip = recoverSpecialStrings(ip_.trim().replace("\n","").replace("\r",""));
    }

	public String getUser() {
	    // A null field is overwritten with the default here, so this getter also writes state; the
	    // other getters do the same.
	    if (user==null) user="deafult";
		return user;
	}

	public String getLang() {
	    if (lang==null) lang="en";
		return lang;
	}

	public String getModel() {
	    if (model==null) model="SOMweb";
		return model;
	}

	public String getApiVersion() {
	    if (apiVersion==null) apiVersion="2";
		return apiVersion;
	}

	public String getSomWebName() {
	    if (somWebName==null) somWebName="home";
		return somWebName;
	}

	public String getRemoteAccessEnabled() {
	    if (remoteAccessEnabled==null) remoteAccessEnabled="no";
		return remoteAccessEnabled;
	}

	public String getRemoteAccessAddress() {
	    if (remoteAccessAddress==null) remoteAccessAddress="";
		return remoteAccessAddress;
	}

	public String getFirmwareVersion() {
	    if (firmwareVersion==null) firmwareVersion="";
		return firmwareVersion;
	}

	public String getFirmwareAvailable() {
	    if (firmwareAvailable==null) firmwareAvailable="no";
		return firmwareAvailable;
	}

	public String getIP() {
	    if (ip==null) ip="";
		return ip;
	}

    // decodes XML entities
    private String recoverSpecialStrings(String strBad) {

        // Only these five named entities are decoded. Numeric references such as "&#39;" pass
        // through unchanged.
        String strGood=strBad;

        strGood=strGood.replace("&apos;","'");
        strGood=strGood.replace("&lt;","<");
        strGood=strGood.replace("&gt;",">");
        strGood=strGood.replace("&quot;","\"");
        strGood=strGood.replace("&amp;","&"); // last, so "&amp;lt;" stays "&lt;"

        return strGood;

    }

}
