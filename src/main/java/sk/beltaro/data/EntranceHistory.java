/*
 * Declares no fields or methods; instances carry no data.
 */
package sk.beltaro.data;

public class EntranceHistory {
}
