package app.httpserver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class IdRegistry {

	/**
	 * Next id to allocate
	 */
	public static int nextId;

	/**
	 * Names of allocated ids.
	 */
	public static final Map names = Collections.synchronizedMap(new HashMap());

	/**
	 * Time allocated
	 */
	public static final HashMap<Integer, Long> timestamps = new HashMap<>();

	public static int allocate(String name) {
		int id = nextId++;
		names.put(id, name);
		timestamps.put(id, System.currentTimeMillis());
		return id;
	}

	/**
	 * Pop id from current list of allocations
	 * @param id ID allocated with {@link #allocate(String)}
	 */
	public static void release(int id) {
		if (id != Integer.MIN_VALUE) {
				String name = (String) names.remove(id);
				Long allocated = timestamps.remove(id);
		}
	}
}
