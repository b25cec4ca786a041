/*
 * Converts objects into typed beans through one shared ModelMapper. The static form maps any
 * object to the given type, while an instance fixes the target type and returns null for input
 * that is not a Map.
 */
package com.fensabex.absint;

import java.util.Map;

import org.modelmapper.ModelMapper;

public class Mapper <T> {
	static final ModelMapper modelMapper = new ModelMapper();

	public static <D> D map(Object _map, Class<D> _valueType) {
		return modelMapper.map(_map, _valueType);
	}
	
	private Class<T> valueType;
	
	public Mapper(Class<T>_valueType) {
		this.valueType = _valueType;
	} 
	
	public T map(Object _map) {
		if (_map instanceof Map<?, ?>) {
			return modelMapper.map(_map, valueType);
		} else {
			return null;
		}
	} 


		
}
