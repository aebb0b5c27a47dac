/*
 * Collects values in a growable array and turns database or SOAP results into lists of model
 * objects by reflection. put and get work on the array, and getSize gives the count stored. The
 * two parse methods take each declared field name of the model class as a key, fill a map with one
 * record's values, and pass that map to the class's createObject(Map) method, called on a fresh
 * no-argument instance.
 */
package com.zalmerio.net;

import android.annotation.SuppressLint;

import com.zalmerio.base.MyExceptionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class ListResult<T> {

	private T[] _container;
	private int index;
	
	@SuppressWarnings("unchecked")
	public ListResult()
	{
		// Starts with room for three items; index counts the stored ones and is also the next free
		// slot.
		_container = (T[])new Object[3];
	}
	
	public void put(T para)
	{
		ensureCapacity(index + 1);
		_container[index ++] = para;
	}
	
	@SuppressLint("NewApi")
	private void ensureCapacity(int index) {
		int lenOld = _container.length;
		if (index >= lenOld){
			// Growth ignores the argument and sizes the array to the current count plus ten: the
			// fourth put calls ensureCapacity(4), 4 >= 3, so the array becomes 13 long.
			int indexTemp = this.index + 10;
			this._container = Arrays.copyOf(_container, indexTemp);
		}
	}

	public T get(int index) { return _container[index]; }
	public int getSize(){return index;}
	public List<T> parseResult(ResultSet resultSet, Class<T> clazz) throws
	SecurityException, IllegalArgumentException, SQLException, NoSuchMethodException, IllegalAccessException,
	InvocationTargetException, InstantiationException{
		List<T> results = new ArrayList<T>();
		//获取模型类的所有成员变量
		Field[] field = clazz.getDeclaredFields();
		//存放查询结果的成员变量名和值
		Map<String, Object> valueResults = new HashMap<String, Object>();
		while (resultSet.next()) {
			//通过成员变量名获取结果集中该成员变量的值
			for (Field f : field) {
				// One map is reused for every row, so each row overwrites the previous row's
				// values; getObject throws SQLException when a field has no column of that name.
				valueResults.put(f.getName(), resultSet.getObject(f.getName()));
			}
			Method m = clazz.getDeclaredMethod("createObject", Map.class);
			T object = (T) m.invoke(clazz.newInstance(), valueResults);
			results.add(object);
		}
		return results;
	}

	public List<T> parseWebXML(SoapObject obj, Class<T> clazz) throws
	NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InstantiationException{
		List<T> results = new ArrayList<T>();
		Field[] field = clazz.getDeclaredFields();
		Map<String, Object> valueResults = new HashMap<String, Object>();
		for(int i = 0; i < obj.getPropertyCount(); i++){
			for (Field f : field) {
				try{
					// Keys are upper-cased field names; a value whose text contains "anyType" is
					// stored as null, and any failure stores null too, such as a missing property
					// or a child that is not a SoapObject.
					valueResults.put(f.getName().toUpperCase(Locale.US), ((SoapObject)obj.getProperty(i)).getProperty(f.getName()).toString().contains("anyType")?null:((SoapObject)obj.getProperty(i)).getProperty(f.getName()).toString());
				}catch(Exception e){
					valueResults.put(f.getName().toUpperCase(Locale.US), null);
				}
			}
			Method m = clazz.getDeclaredMethod("createObject", Map.class);
			Object  o = null;
			try {
				o = m.invoke(clazz.newInstance(), valueResults);
			} catch (InvocationTargetException e) {
				MyExceptionHelper.printStackTrace(e);
			}
			results.add((T)o);
		}
		return results;
	}
}
