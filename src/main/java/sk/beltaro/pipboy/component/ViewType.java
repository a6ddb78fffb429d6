package sk.beltaro.pipboy.component;

/**
 * Enumerator uchovavajuci informacie o type zobrazenia v ktorom sa uzivatel nachadza
 *
 */
public enum ViewType
{
    /** pociatocna obrazovka */
    initial,

    /** obrazovka na zadavanie zlavnych kuponov */
    discount,

    /** obrazovka na odpredaj s dodatocnymi polozkami */
    additional
}
