/*
 * Checks SingletonStore's contract. Singleton returns one shared instance per key until Dispose,
 * which calls the instance's IDisposable.Dispose and makes the next call build a new one. A class
 * without a public no-argument constructor yields null, and Dispose on it returns false.
 * SetCreator registers a factory per key, which may be an interface. Because the store is static,
 * upratat runs after each test to dispose the instance and remove the creators, so one test's
 * instances and factories cannot leak into the next.
 */
package sk.beltaro.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SingletonStoreTest {

    interface Zdroj { }

    /**
     * od records which creator built the instance, and zrusena shows whether Dispose reached it.
     */
    public static class Sluzba implements IDisposable, Zdroj {
        final String od;
        boolean zrusena;
        public Sluzba() { this("konstruktor"); }
        Sluzba(String od) { this.od = od; }
        @Override public void Dispose() { zrusena = true; }
    }

    static class BezKonstruktora {
        /**
         * The private constructor is what makes the store return null for this class.
         */
        private BezKonstruktora() { }
    }

    @After
    public void upratat() {
        SingletonStore.Dispose(Sluzba.class);
        SingletonStore.RemoveCreator(Sluzba.class);
        SingletonStore.RemoveCreator(Zdroj.class);
    }

    @Test
    public void jednaInstanciaAzDoZrusenia() {
        Sluzba a = SingletonStore.Singleton(Sluzba.class);
        assertSame(a, SingletonStore.Singleton(Sluzba.class));
        assertTrue(SingletonStore.Dispose(Sluzba.class));
        assertTrue(a.zrusena);
        assertNotSame(a, SingletonStore.Singleton(Sluzba.class));
        assertFalse(SingletonStore.Dispose(BezKonstruktora.class));
        assertNull(SingletonStore.Singleton(BezKonstruktora.class));

        // kľúčom je rozhranie, zrušiteľná je až uložená inštancia
        SingletonStore.SetCreator(Zdroj.class, t -> new Sluzba("rozhranie"));
        Sluzba z = (Sluzba) SingletonStore.Singleton(Zdroj.class);
        assertTrue(SingletonStore.Dispose(Zdroj.class));
        assertTrue(z.zrusena);
    }

    @Test
    public void pravidlaTvorcov() {
        assertTrue(SingletonStore.SetCreator(Sluzba.class, t -> new Sluzba("prvy")));
        // bez nahradenia ostava prvy tvorca
        assertFalse(SingletonStore.SetCreator(Sluzba.class, t -> new Sluzba("druhy"), false));
        assertTrue("prvy".equals(SingletonStore.Singleton(Sluzba.class).od));
        // nahradenie vrati false, ale platí pre dalsie instancie
        assertFalse(SingletonStore.SetCreator(Sluzba.class, t -> new Sluzba("treti")));
        assertTrue("prvy".equals(SingletonStore.Singleton(Sluzba.class).od));
        SingletonStore.Dispose(Sluzba.class);
        assertTrue("treti".equals(SingletonStore.Singleton(Sluzba.class).od));
    }
}
