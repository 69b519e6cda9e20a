/*
 * Describes a type as a raw class plus an ordered list of type arguments, each itself a TypeInfo,
 * so nested generic types form a tree that toString renders in source-like form.
 */
package ch.selsalia.util;

import java.util.ArrayList;
import java.util.List;

public class TypeInfo {

	private final Class<?> rawType;
	/**
	 * Only addType, which is package-private, adds arguments.
	 */
	private final List<TypeInfo> actualTypes = new ArrayList<>();

	public TypeInfo(Class<?> rawType) {
		this.rawType = rawType;
	}

	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder();
		str.append(rawType.getSimpleName());
		if (!actualTypes.isEmpty()) {
			str.append("<");
			// Appends every argument but the last with a trailing comma, then the last, so Map
			// with String and List<Integer> prints "Map<String,List<Integer>>".
			for (int i = 0; i < actualTypes.size() - 1; i++) {
				str.append(actualTypes.get(i)).append(",");
			}
			str.append(actualTypes.get(actualTypes.size() - 1));
			str.append(">");
		}
		return str.toString();
	}

	void addType(TypeInfo type) {
		actualTypes.add(type);
	}

	public Class<?> getRawType() {
		return rawType;
	}

	public List<TypeInfo> getActualTypes() {
		return actualTypes;
	}

}
