package nx.em;

/**
 * One entry of the language selection list: the language name and the path of its flag image
 */
public class LanguageEntry {

    /**
     * Both values are fixed at construction and kept as given, null included.
     */
    private final String languageName;
    private final String flagImagePath;

    public LanguageEntry(String languageName, String flagImagePath) {
        this.languageName = languageName;
        this.flagImagePath = flagImagePath;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getFlagImagePath() {
        return flagImagePath;
    }
}
