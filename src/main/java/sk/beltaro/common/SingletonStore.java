/*
 * Keeps one lazily created instance per class in a process-wide map, and every access locks that
 * map. Singleton returns the stored instance or builds one through CreateInstance. CreateInstance
 * prefers a creator registered with SetCreator and otherwise calls the public no-argument
 * constructor. Dispose evicts the instance, so the next Singleton call builds a fresh one. A
 * creator only affects instances built after it is registered.
 */
package sk.beltaro.common;

import java.util.HashMap;

public class SingletonStore {
	
	public interface IInstanceCreator<E> {
		E createInstance(Class<E> type);
	}

	private static HashMap<Class<?>, Object> _store = new HashMap<Class<?>, Object>();
	private static HashMap<Class<?>, IInstanceCreator<?>> _creators = new HashMap<Class<?>, SingletonStore.IInstanceCreator<?>>();
	
	@SuppressWarnings("unchecked")
	public static <T> T Singleton(Class<T> type) {
		synchronized (_store) {
			Object result = _store.containsKey(type) ? _store.get(type) : null;
			
			// A stored null counts as missing, so a failed creation is stored as null and retried
			// on every later call.
			if (result == null) {
				try {
					result = CreateInstance(type);
				} catch (Exception e) {
					return null;
				}
				_store.put(type, result);
			}
		
			return (T) result;
		}
	}
	
	public static <T> boolean SetCreator(Class<T> type, IInstanceCreator<T> creator) {
		return SetCreator(type, creator, true);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> boolean SetCreator(Class<T> type, IInstanceCreator<T> creator, boolean replace) {
		synchronized (_store) {
			boolean result;
			
			if (_creators.containsKey(type)) {
				if (replace)
					result = false;
				else
					return false;
			} else {
				result = true;
			}
			
			_creators.put(type, creator);
			return result;
		}
	}

	public static <T> void RemoveCreator(Class<T> type) {
		synchronized (_store) {
			_creators.remove(type);
		}
	}
	
	private static <T> T CreateInstance(Class<T> type) {
		synchronized (_store) {

			try {
				// Any exception from the creator or from the reflective constructor call is printed
				// and becomes a null result.
				if (_creators.containsKey(type)) {
					IInstanceCreator creator = _creators.get(type);
					if (creator != null)
						return (T)creator.createInstance(type);
				}
				
				return type
					.getConstructor()
					.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	public static <E> boolean Dispose(Class<E> type) {
		Object object = null;
		
		synchronized (_store) {
			if (_store.containsKey(type)) {
				object = _store.get(type);
				_store.remove(type);
			}
		}
		
		// The instance's Dispose runs after the lock is released, and only when the stored instance
		// implements IDisposable, whatever type was used as the key.
		if (object != null) {
			if (object instanceof IDisposable)
				((IDisposable)object).Dispose();
			return true;
		}
		
		return false;
	}


}
