package com.alvetra.android.caponate.tools;

import java.util.Locale;

/**
 * Singleton class to manage the different messages for different languages
 */
public class MessageManager {

	private static MessageManager instance;
	private static boolean spanish;
	
	/**
	 * Retrieve the instance of the class
	 * @return sigleton instance of the class
	 */
	public static MessageManager getInstance(){
		if (instance == null){
			instance = new MessageManager();
			init();
		}
		return instance;
	}
	
	public static void init(){
		if (Locale.getDefault().getLanguage().equals("es") || Locale.getDefault().getLanguage().equals("ca")) spanish = true;
		else spanish = false;
	}
	
	
	public String getWaitingLocationMessage(){
		return spanish ? "Esperando ubicación" : "Waiting for location";
	}
	
	public String getGPSDisabled(){
		return spanish ? "El GPS del dispositivo está desactivado, actívelo por favor." : "GPS is disabled. Please, enable it.";
	}
	
	public String getNoResultsFound() {
		return spanish ? "No se han encontrado resultados." : "No results found.";
	}
}
