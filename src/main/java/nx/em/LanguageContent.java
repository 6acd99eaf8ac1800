package nx.em;

/**
 * Key lookup over rows of eight columns: the key, then seven languages. Language index i reads
 * column i+1.
 */
public class LanguageContent {
	
    /**
     * Language indexes into the translation columns of the content table
     */
    static final int LANGUAGE_GERMAN = 0;
    static final int LANGUAGE_ENGLISH = 1;
    static final int LANGUAGE_SPANISH = 2;
    static final int LANGUAGE_FRENCH = 3;
    static final int LANGUAGE_ITALIAN = 4;
    static final int LANGUAGE_DUTCH = 5;
    static final int LANGUAGE_PORTUGUESE = 6;

	// All language translations here
	String[][] text = {
			{"KEY_DISK","Scheibe","Disk","Disco","Disque","Disco","Schijf","Disco"},
			{"KEY_DEFAULT_PINNING","Pin-Optionen","Pin options","Opciones de pin","Options broches","Opzioni pin","Pin-opties","Op\u00e7\u00f5es de pin"},
			{"KEY_CLEAR_BUFFER","Puffer l\u00f6schen","Erase buffer","Borrar b\u00faffer","Effacer tampon","Cancella buffer","Wis buffer","Apagar buffer"},
			{"KEY_EMULATE_RESET","Reset emulieren","Emulate a reset","Emular un reinicio","\u00c9muler r\u00e9initialisation","Emula un ripristino","Emuleer een reset","Emular um reset"}
			, {"KEY_PIN","Stift","Pin","Alfiler","\u00c9pingle","Spillo","Speld","Alfinete"},
	};	

	// Store the current lang set and get translations function
	private int langIndex = LANGUAGE_ENGLISH; // Default to English
	/**
	 * The index is stored without a check.
	 */
	public LanguageContent(int langIndex){
		this.langIndex = langIndex;
	}
	
	public int getLangIndex(){
		return langIndex;
	}
	
	/**
	 * Negative values are ignored. Only 0 to 6 are usable, because a larger index would read past
	 * the row in translate.
	 */
	public void setLangIndex(int langIndex){
		if(langIndex >= 0){
			this.langIndex = langIndex;
		}
	}
	
	/**
	 * Linear search by key. An unknown key is returned unchanged.
	 */
	public String translate(String toTranslate){
		for(int i=0; i < text.length; i++){
			if( text[i][0].equals(toTranslate) )
				return text[i][langIndex+1]; // +1 to skip the keys column
		}
		// Not found, return the key (same as passed param)
		return toTranslate;
	}
}
