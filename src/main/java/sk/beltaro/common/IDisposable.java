/*
 * Contract for releasing resources, which SingletonStore calls when it evicts a stored instance.
 */
package sk.beltaro.common;

public interface IDisposable {

    public void Dispose();

}
