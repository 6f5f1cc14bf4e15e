package unnamed;

/**
 * The languages of the shipped resource bundles, paired by index.
 */
public interface Locales
{
	/**
	 * Indexed by AppModel.languageIndex; both arrays must keep the same length and order.
	 */
	String localeCodes[] = { "en", "es" };

	String localeNames[] = { "English", "Espa\u00f1ol" };
}
