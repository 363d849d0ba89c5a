/*
 * Models one door: yes/no and status flags, names and codes kept as strings, the drawables for its
 * open, closed and video states, and a list of event maps. Text setters trim, drop CR/LF and
 * decode XML entities, and the flag setters also force any value outside the allowed pair to a
 * default. Default images are loaded from resources through the Context given to the constructor.
 * The gate flag chooses between gate and garage pictures whenever an image is set to null, read
 * while null, or cleared, so set gate before those calls. The sensor fields are passed through
 * unchanged.
 */
package com.miratra.core;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class doorXML {

	/**
	 * Every resource lookup needs this context; all default drawables are loaded through it.
	 */
	private Context mContext;

	private int imageToUse;

	private String enabled;
	private String permission;
	private String apiCode;
	private String name;
	private String mode;
	private String gate;
	private String status;
	private String camera;
	private String customImage;
	private String events;

	private String sensor;
    private String sensorId;
    private String voltage;
    private String temperature;

	private boolean answerActivation;

	private Drawable CustomImageOpen;
	private Drawable CustomImageClose;
	private Drawable video;
	private List<Map<String, String>> listOfEvents;

	/**
	 * Images start as the garage pictures whatever gate is later set to, because these lines load
	 * them directly and do not check gate.
	 */
	public doorXML (Context context){
		mContext = context;
		enabled = "no";
		permission = "no";
		apiCode = "";
		name = "";
		mode = "garage";
		gate = "no";
		status = "closed";
		camera = "no";
		customImage = "no";
		events = "0";
		video = ContextCompat.getDrawable(mContext, R.drawable.download);

        CustomImageClose = ContextCompat.getDrawable(mContext, R.drawable.default_garage_close);
        CustomImageOpen = ContextCompat.getDrawable(mContext, R.drawable.default_garage_open);
		// -1 is the value that the constructor, resetDoor and cleanVideo all restore.
		imageToUse =-1;
		listOfEvents = new ArrayList<Map<String, String>>();
		answerActivation = false;
		sensor = "no";
        sensorId = "";
        voltage = "";
        temperature = "";
	}

	/**
	 * Unlike the constructor, this keeps the same event list object and clears it, so a reference
	 * taken earlier from getListOfEvents sees the list empty afterwards.
	 */
	public void resetDoor(){
		enabled = "no";
		permission = "no";
		apiCode = "";
		name = "";
		mode = "garage";
		gate = "no";
		status = "closed";
		camera = "no";
		customImage = "no";
		events = "0";
		video = ContextCompat.getDrawable(mContext, R.drawable.download);
		CustomImageClose = ContextCompat.getDrawable(mContext, R.drawable.default_garage_close);
		CustomImageOpen = ContextCompat.getDrawable(mContext, R.drawable.default_garage_open);
		imageToUse =-1;
		listOfEvents.clear();
		answerActivation = false;
        sensor = "no";
        sensorId = "";
        voltage = "";
        temperature = "";
	}

	public boolean getAnswerfromActivation() {
		return answerActivation;
	}

	/**
	 * Returns the live list, not a copy, so any change the caller makes changes this door's
	 * events.
	 */
	public List<Map<String, String>> getListOfEvents() {
		return listOfEvents;
	}

	public int getImageToUse() {
		return imageToUse;
	}

    public Drawable getCustomImageClose() {
		Drawable img=CustomImageClose;
		// Fallback for a null field: gate "yes" gives the gate picture, and any other value gives
		// the garage one.
		if (img==null){
			if (getGate().equals("yes")){
				 return ContextCompat.getDrawable(mContext, R.drawable.default_gate_close);
			}
			return ContextCompat.getDrawable(mContext, R.drawable.default_garage_close);
		}
        return img;
    }

    public Drawable getCustomImageOpen() {
	    Drawable img=CustomImageOpen;
	    if (img==null){
			if (getGate().equals("yes")){
				return ContextCompat.getDrawable(mContext, R.drawable.default_gate_open);
			}
			return ContextCompat.getDrawable(mContext, R.drawable.default_garage_open);
		}
        return img;
    }

	public Drawable getVideo() {
		Drawable img=video;
		if (img==null) return ContextCompat.getDrawable(mContext, R.drawable.download);
		return img;
	}

    public String getEnabled() {
        String out=enabled;
        if (out==null) out="no";
        return out;
    }

	public String getPermission() {
		String out=permission;
		if (out==null) out="no";
		return out;
	}

	public String getApiCode() {
        String out=apiCode;
        if (out==null) out="";
        return out;
    }

    public String getName() {
        String out=name;
        // A null name gives "Garage X", while the constructor and resetDoor store "" instead.
        if (out==null) out="Garage X";
        return out;
    }

    public String getMode() { // garage
        String out=mode;
        if (out==null) out="garage";
        return out;
    }

    public String getGate() { // no
        String out=gate;
        if (out==null) out="no";
        return out;
    }

    public String getStatus() { // closed
        String out=status;
        if (out==null) out="closed";
        return out;
    }

    public String getCamera() { //no
        String out=camera;
        if (out==null) out="no";
        return out;
    }

    public String getCustomImage() {
        String out=customImage;
        if (out==null) out="no";
        return out;
    }

    public String getEvents() {
        String out=events;
        if (out==null) out="0";
        return out;
    }

	public void setAnswerActivation(boolean answerActivation_) {
		answerActivation = answerActivation_;
	}


	public void setImageToUse(int imageToUse_) {
	    imageToUse = imageToUse_;
    }

	public void setCustomImageOpen(Drawable img) {
		// A null image picks the default from the current gate value; for example, after
		// setGate("yes") it loads default_gate_open, and before that call it loads the garage
		// picture.
		if (img==null) {
			if (getGate().equals("yes")) {
				CustomImageOpen = ContextCompat.getDrawable(mContext, R.drawable.default_gate_open);
			} else {
				CustomImageOpen = ContextCompat.getDrawable(mContext, R.drawable.default_garage_open);
			}
		}
		else{
			CustomImageOpen = img;
		}
	}

	/**
	 * Follows the same default rule as setCustomImageOpen, using the closed pictures.
	 */
	public void setCustomImageClose(Drawable img) {
		if (img==null) {
			if (getGate().equals("yes")) {
				CustomImageClose = ContextCompat.getDrawable(mContext, R.drawable.default_gate_close);
			} else {
				CustomImageClose = ContextCompat.getDrawable(mContext, R.drawable.default_garage_close);
			}
		}
		else{
			CustomImageClose = img;
		}

	}

    public void setVideo(Drawable img) {
		// Null restores the download drawable, the same one the constructor loads.
		if (img==null) video = ContextCompat.getDrawable(mContext, R.drawable.download);
		else video = img;
    }

    public void setEnabled(String str) {
		// The check runs after trimming and is case-sensitive: " yes\n" is kept as "yes", but
		// "Yes" or "true" becomes "no". A null argument throws NullPointerException on trim.
		str = str.trim().replace("\n","").replace("\r","");
		if ((!str.equals("no")) && (!str.equals("yes"))) str="no";
		enabled = recoverSpecialStrings(str);
	}

	public void setPermission(String str) {
		str = str.trim().replace("\n","").replace("\r","");
		if ((!str.equals("no")) && (!str.equals("yes"))) str="no";
		permission = recoverSpecialStrings(str);
	}

    public void setApiCode(String str) {
        // No null fallback here: a null str throws NullPointerException, and " a&amp;b " is stored
        // as "a&b".
        apiCode = recoverSpecialStrings(str.trim().replace("\n","").replace("\r",""));
    }

    public void setName(String str) {
        name = recoverSpecialStrings(str.trim().replace("\n","").replace("\r",""));
    }

    public void setMode(String str) {
        mode = recoverSpecialStrings(str.trim().replace("\n","").replace("\r",""));
    }

    public void setGate(String str) { // no
		str = str.trim().replace("\n","").replace("\r","");
		if ((!str.equals("no")) && (!str.equals("yes"))) str="no";
        gate = recoverSpecialStrings(str);
    }

    public void setStatus(String str) {
		str = str.trim().replace("\n","").replace("\r","");
		// Only "opened" and "closed" pass the check; "open" becomes "closed".
		if ((!str.equals("opened")) && (!str.equals("closed"))) str="closed";
        status = recoverSpecialStrings(str);
    }

    public void setCamera(String str) { // no
		str = str.trim().replace("\n","").replace("\r","");
		if ((!str.equals("no")) && (!str.equals("yes"))) str="no";
        camera = recoverSpecialStrings(str);
    }

    public void setCustomImage(String str) { // no
		// For example, " no " is kept as "no", and a string that is empty after trimming becomes
		// "no".
		str = str.trim().replace("\n","").replace("\r","");
		if ((!str.equals("no")) && (!str.equals("yes"))) str="no";
        customImage = recoverSpecialStrings(str);
    }

    public void setEvents(String str) { // 0
        // Kept as text with no numeric check, so "12\r\n" is stored as "12".
        events = recoverSpecialStrings(str.trim().replace("\n","").replace("\r",""));
    }

    /**
     * Resets video, both state images and imageToUse together. Gate is read at call time, so a
     * door with gate "yes" gets the gate pictures.
     */
    public void cleanVideo() {
		video = ContextCompat.getDrawable(mContext, R.drawable.download);
		if (getGate().equals("yes")) {
			CustomImageOpen = ContextCompat.getDrawable(mContext, R.drawable.default_gate_open);
		} else {
			CustomImageOpen = ContextCompat.getDrawable(mContext, R.drawable.default_garage_open);
		}

		if (getGate().equals("yes")) {
			CustomImageClose = ContextCompat.getDrawable(mContext, R.drawable.default_gate_close);
		} else {
			CustomImageClose = ContextCompat.getDrawable(mContext, R.drawable.default_garage_close);
		}

		imageToUse =-1;
    }

	public void cleanListEvents(){

		listOfEvents.clear();

	}

	public void addEvent(Map<String, String> newEvent){

		listOfEvents.add(newEvent);

	}

	public Map<String, String> getEvent( int index){

		// The index is a position in the list; outside 0..size-1, ArrayList throws
		// IndexOutOfBoundsException.
		return listOfEvents.get(index);

	}

	public void removeEvent( int index){

		// Removes by position, so later events shift down one index; when removing several, call
		// this in descending index order.
		listOfEvents.remove(index);

	}

	// decodes XML entities
	private String recoverSpecialStrings(String strBad) {

		String strGood=strBad;

		strGood=strGood.replace("&apos;","'");
		strGood=strGood.replace("&lt;","<");
		strGood=strGood.replace("&gt;",">");
		strGood=strGood.replace("&quot;","\"");
		strGood=strGood.replace("&amp;","&"); // last, so "&amp;lt;" stays "&lt;"

		return strGood;

	}
    /**
     * The sensor fields are stored exactly as given, with no trimming, decoding or null default,
     * so their getters can return null.
     */
    public void setSensor(String sensor_) {
        sensor = sensor_;
    }

    public String getSensor() {
        return sensor;
    }

    public void setSensorId(String sensorId_) {
        sensorId = sensorId_;
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setVoltage(String voltage_) {
        voltage = voltage_;
    }

    public String getVoltage() {
        return voltage;
    }

	public void setTemperature(String temperature_) {
		temperature = temperature_;
	}

	public String getTemperature() {
		return temperature;
	}

}
