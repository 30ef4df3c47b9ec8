/*
 * Adds warning and error callbacks to SAX entity resolution, each receiving the current array of
 * document locators.
 */
package app.core.xml.config.merge.handlers;

import org.xml.sax.EntityResolver;
import org.xml.sax.Locator;

public interface LocatorResolver
        extends EntityResolver
{
    void onWarning(Locator[] currentLocators, String message);

    void onError(Locator[] currentLocators, String message, Exception e);
}
