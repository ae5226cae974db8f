// Stand-in for the maker's com.ralbefen.common.util.CollectionUtil (null-safe clear of maps and collections), written from its callers.
package com.ralbefen.common.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtil {

	public static void clear(Collection<?> c) {
		if (c != null) c.clear();
	}

	public static void clear(Map<?, ?> m) {
		if (m != null) m.clear();
	}
}
