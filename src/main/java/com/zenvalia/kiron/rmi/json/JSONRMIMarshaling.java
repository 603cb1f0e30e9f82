/*
 * Converts remote-invocation messages (new-instance requests, method calls, responses, faults and
 * deletes) to and from JSON text for an RMI layer. Outgoing values go through
 * serializeToJSONObject, which writes primitives by value, collections, maps and Serializable
 * beans by content, dates as markers and any other object as a remote reference. Incoming values
 * go through unMarshallObject, which rebuilds typed Java objects guided by the expected parameter
 * type and by "___type___" markers. Both directions track each object's dotted path within the
 * message, so an object met twice is written once and read back as the same instance. A reference
 * to a not-yet-built object becomes a placeholder, and unMarshallObject fills it in after the
 * whole value is read.
 */
package com.zenvalia.kiron.rmi.json;

import com.zenvalia.kiron.Peer;
import com.zenvalia.kiron.rmi.FutureObject;
import com.zenvalia.kiron.rmi.IRMIMarshaling;
import com.zenvalia.kiron.rmi.ModuleManager;
import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.kiron.rmi.RMIServer;
import com.zenvalia.kiron.rmi.ReflectionCache;
import com.zenvalia.kiron.rmi.RemoteObjectProxy;
import com.zenvalia.kiron.rmi.Serializable;
import com.zenvalia.kiron.rmi.TypedSerializable;
import com.zenvalia.kiron.rmi.exceptions.RemoteException;
import com.zenvalia.kiron.security.RMISecurityManager;
import com.zenvalia.logging.VLogger;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The path fields below are instance state, so one marshaling or unmarshalling pass must finish
 * before another starts on the same instance.
 */
public class JSONRMIMarshaling implements IRMIMarshaling {
	static VLogger logger = VLogger.getVLogger(JSONRMIMarshaling.class);
	/**
	 * Used to find local instances named in incoming proxies and to register objects exported as
	 * remote references; when it is null, exporting such an object throws.
	 */
	private ModuleManager moduleManager;
	/**
	 * Dotted path of the value being written or read, such as ".0.name". Each level appends "."
	 * plus a segment before recursing, and the callee's finally removes the last segment again.
	 */
	private String currentSerializationPath = "";
	/**
	 * Identity map from each object already written in the current outgoing message to its path.
	 * Identity is used so two equal but distinct objects are both written in full.
	 */
	private IdentityHashMap currentSerializationPaths = new IdentityHashMap();
	/**
	 * Path, without the leading dot, to each object built while unmarshalling. "ref" markers are
	 * resolved against it.
	 */
	private Hashtable currentSerializationObjectPaths = new Hashtable();
	/**
	 * RefMark placeholders whose targets were not yet built when met, resolved and cleared at the
	 * end of unMarshallObject.
	 */
	private ArrayList delayedSlots = new ArrayList();
	public JSONRMIMarshaling(ModuleManager moduleManager) {
		this.moduleManager = moduleManager;
	}
	/**
	 * Produces {"methodResponse": value, "ID": id}. A JSONException is only logged, so a partly
	 * built message is still returned.
	 */
	public String methodResponse(Object methodResponse, int id) throws RemoteException{
		JSONObject res = new JSONObject();
		try {
			// Each message refers only to objects written in it
			currentSerializationPaths.clear();
			res.put("methodResponse", serializeToJSONObject(methodResponse));
			res.put("ID", id);
		} catch (JSONException e) {
			logger.error(e);
		}
		return res.toString();
	}
	/**
	 * Only the exception's class name and message are sent. Unlike methodResponse, the ID sits
	 * inside the "fault" object, not at the top level.
	 */
	public String exception(RemoteException exception, int id){
		JSONObject response = new JSONObject();
		JSONObject fault = new JSONObject();
		try {
			fault.put("type", exception.getClass().getName());
			fault.put("msg", exception.getMessage());
			fault.put("ID", id);
			response.put("fault", fault);
		} catch (JSONException e) {
			logger.error(e);
		}
		return response.toString();
	}
	
	/**
	 * Reverses exception(). Rebuilding needs a public constructor taking one String. Any failure
	 * is logged and null is returned instead of an exception.
	 */
	public RemoteException unMarshallException(JSONObject fault){
		RemoteException remoteException = null;
		try {
			String exceptionClassName = fault.getString("type");
			Class exceptionClass;
				exceptionClass = Class.forName(exceptionClassName);
			// Only remote exception types may be instantiated from received data
			if(!RemoteException.class.isAssignableFrom(exceptionClass)){
				logger.error("Not a remote exception: " + exceptionClassName);
				return null;
			}
			Constructor exceptionConstructor = exceptionClass.getConstructor(new Class[]{String.class});
			// A fault without "msg" passes null to the constructor.
			remoteException = (RemoteException) 
				exceptionConstructor.newInstance(new Object[]{ fault.optString("msg", null)});
		} catch (ClassNotFoundException e) {
			logger.error(e);
		} catch (NoSuchMethodException e) {
			logger.error(e);
		} catch (IllegalAccessException e) {
			logger.error(e);
		} catch (InvocationTargetException e) {
			logger.error(e);
		} catch (InstantiationException e) {
			logger.error(e);
		} catch (JSONException e) {
			logger.error(e);
		}
		return remoteException;
	}

	/**
	 * Produces {"action": "newInstance", "module", "instance", "params"}. Null params are
	 * serialized as JSON null rather than left out.
	 */
	public String newRemoteInstance(String moduleName, int instance,
			Object[] params) throws RemoteException {
		JSONObject invocation = new JSONObject();
		try {
			invocation.put("action", "newInstance");
			invocation.put("module", moduleName);
			invocation.put("instance", instance);
			currentSerializationPaths.clear();
			invocation.put("params", serializeToJSONObject(params));
		} catch (JSONException e) {
			logger.error(e);
		}
		return invocation.toString();
	}

	/**
	 * Produces a "methodCall" message. A call made without a FutureObject carries no "ID" field.
	 */
	public String remoteMethod(String moduleName, int instance,
			String methodName, Object[] params, FutureObject futureObject) throws RemoteException {
		JSONObject invocation = new JSONObject();
		try {
			if(futureObject != null)
				invocation.put("ID", futureObject.getID());
			invocation.put("action", "methodCall");
			invocation.put("module", moduleName);
			invocation.put("instance", instance);
			invocation.put("method", methodName);
			currentSerializationPaths.clear();
			// Unlike newRemoteInstance, a null parameter array leaves "params" out entirely.
			if(params != null)
				invocation.put("params", serializeToJSONObject(params));
		} catch (JSONException e) {
			logger.error(e);
		}
		return invocation.toString();
	}

	/**
	 * A delete message names only the instance number, not the module.
	 */
	public String delete(int instance) {
		JSONObject invocation = new JSONObject();
		try {
			invocation.put("action", "delete");
			invocation.put("instance", instance);
		} catch (JSONException e) {
			logger.error(e);
		}
		return invocation.toString();
	}
	
	/**
	 * Exposes the current dotted path so a caller can read or preset the prefix used for path
	 * keys.
	 */
	public String getCurrentSerializationPath() {
		return currentSerializationPath;
	}
	/**
	 * Both recursive passes drop the last segment when they return, so a segment set here is
	 * removed by the next top-level call.
	 */
	public void setCurrentSerializationPath(String currentSerializationPath) {
		this.currentSerializationPath = currentSerializationPath;
	}
	/**
	 * Public entry for unmarshalling one value. Example of a deferred slot: a bean whose "a" key
	 * holds {"___type___":"ref","ref":"b"} while "b" holds the object. If "a" is read first, "b"
	 * is not yet stored, so a RefMark is queued and filled here once "b" exists.
	 */
	public Object unMarshallObject(Object param, Class paramType) throws RemoteException {
		Object result = innerUnMarshallObject(param, paramType);
		RefMark refMark;
		// Resolve references whose targets were not yet unmarshalled when first seen
		for(int i = 0; i < delayedSlots.size(); i++){
			refMark = (RefMark) delayedSlots.get(i);
			Object object = currentSerializationObjectPaths.get(refMark.getRef());
			// A target that was never built leaves its slot unfilled, without any error.
			if(object != null){
				Method method;
				try {
					if(refMark.getObject().getClass().isArray()){
						Array.set(refMark.getObject(), refMark.getIndex(), object);
					}else if(List.class.isAssignableFrom(refMark.getObject().getClass())){
						method = ReflectionCache.getInstance().getMethod(refMark.getObject().getClass(), "add", 2);
						method.invoke(refMark.getObject(), new Object[] {new Integer(refMark.getIndex()), object});
					}else if(Map.class.isAssignableFrom(refMark.getObject().getClass())){
						refMark.getMethod().invoke(refMark.getObject(), new Object[] {refMark.getKey(), object});
					}else{
						refMark.getMethod().invoke(refMark.getObject(), new Object[] {object});
					}
				} catch (IllegalAccessException e) {
					logger.error(e);
				} catch (InvocationTargetException e) {
					logger.error(e);
				}
			}
		}
		// Each call resolves only its own references.
		delayedSlots.clear();
		return result;
	}
	
	/**
	 * Rebuilds one JSON value as paramType and recurses into containers. An unresolved reference
	 * comes back as a RefMark, which every container branch must queue as a slot instead of
	 * storing. Unknown types and most reflection failures return the raw JSON value unchanged. The
	 * finally drops the path segment the caller appended.
	 */
	private Object innerUnMarshallObject(Object param, Class paramType) throws RemoteException {
		try {
			try{
				if(param instanceof JSONObject){
					JSONObject jsonObject = (JSONObject)param;
					// "ObjectProxy" markers are left for the isProxy check further down.
					if(jsonObject.has("___type___") && !jsonObject.getString("___type___").equals("ObjectProxy")){
						if(jsonObject.getString("___type___").equals("ref")){
							// A target that is already built is returned directly, so both places
							// share one instance.
							if(currentSerializationObjectPaths.get(jsonObject.get("ref")) == null){
								RefMark refMark = new RefMark();
								// Only the path is known here. The enclosing container fills in
								// the owner, method, index or key.
								refMark.setRef(jsonObject.getString("ref"));
								return refMark;
							}else
								return currentSerializationObjectPaths.get(jsonObject.get("ref"));
						}else if(jsonObject.getString("___type___").equals("date")){
							if(jsonObject.get("date").equals(JSONObject.NULL))
								return null;
							try {
								// Inside a collection or map paramType is the JSON value's class
								return (Date.class.isAssignableFrom(paramType) ? paramType : Date.class).getConstructor(new Class[] {long.class}).newInstance(new Object[] {new Long(jsonObject.getString("date"))});
							} catch (NoSuchMethodException e) {
								logger.error(e);
							} catch (IllegalAccessException e) {
								logger.error(e);
							} catch (InvocationTargetException e) {
								logger.error(e);
							} catch (InstantiationException e) {
								logger.error(e);
							}
						}else{
							try {
								// The class is loaded without being initialised and is accepted
								// only if it is a TypedSerializable. It then replaces paramType,
								// so a field declared as a base type can come back as the subclass
								// named by the sender.
								Class typedClass = Class.forName(jsonObject.getString("___type___"), false, JSONRMIMarshaling.class.getClassLoader());
								if(TypedSerializable.class.isAssignableFrom(typedClass))
									paramType = typedClass;
								else
									logger.error("Not a typed serializable class: " + jsonObject.getString("___type___"));
							} catch (ClassNotFoundException e) {
								logger.error("Could not find class: " + jsonObject.getString("___type___"), e);
							}
						}
					}
				}
				// Null is checked only after marker handling, because markers themselves are
				// JSONObjects.
				if(param.equals(JSONObject.NULL))
					return null;
				// JSON numbers are narrowed to the expected type. For example 2.7 read as int
				// gives 2, and 300 read as byte gives 44 (300 − 256).
				if(paramType.equals(int.class) || paramType.equals(Integer.class)) return new Integer(((Number)param).intValue());
				if(paramType.equals(double.class) || paramType.equals(Double.class)) return new Double(((Number)param).doubleValue());
				if(paramType.equals(float.class) || paramType.equals(Float.class)) return new Float(((Number)param).floatValue());
				if(paramType.equals(byte.class) || paramType.equals(Byte.class)) return new Byte(((Number)param).byteValue());
				if(paramType.equals(long.class) || paramType.equals(Long.class)) return new Long(((Number)param).longValue());
				if(paramType.equals(short.class) || paramType.equals(Short.class)) return new Short(((Number)param).shortValue());
				// Booleans and strings are returned as org.json parsed them.
				if(paramType.equals(boolean.class) || paramType.equals(Boolean.class)) return param;
				// Only the first character of the text form is kept, so "xyz" becomes 'x'.
				if(paramType.equals(char.class) || paramType.equals(Character.class)) return new Character(param.toString().charAt(0));
				if(paramType.equals(String.class)) return param;
				// Reached when a date arrives without a "date" marker, or when the marker branch
				// above failed. Either way the "date" field is read as milliseconds.
				if(paramType.equals(Date.class)){
					JSONObject data = (JSONObject)param;
					return new Date(Long.parseLong(data.getString("date")));	
				}
				if(Serializable.class.isAssignableFrom(paramType)){
					try{
						JSONObject jsonObject = (JSONObject)param;
						Object dto;
						// Needs an accessible no-argument constructor. Otherwise the raw JSON is
						// returned.
						dto = paramType.newInstance();
						// The bean is stored before its fields, so a field pointing back at the
						// bean resolves to this instance at once rather than through a deferred
						// slot.
						storeUnmarshaledObject(dto);
						for(Iterator it = jsonObject.keys(); it.hasNext();){
							Method setter;
							String key = (String) it.next();
							Object value = jsonObject.get(key);
							// Each key maps to a setter by capitalising its first letter, so
							// "name" becomes setName. A "___type___" key maps to set___type___,
							// which normally has no setter and is just logged.
							char[] ckey = key.toCharArray();
							ckey[0] = Character.toUpperCase(ckey[0]);
							String upperKey = new String(ckey);
							setter = ReflectionCache.getInstance().getMethod(paramType, "set" + upperKey, 1);
							// Keys without a matching one-argument setter are skipped, so unknown
							// fields do not fail the call.
							if(setter == null)
								logger.info("Missing setter in DTO: " + paramType.getName() + ".set" + upperKey);
							else{
								try {
									// This segment is removed by the recursive call's finally.
									currentSerializationPath = currentSerializationPath + "." + key;
									Object slot = innerUnMarshallObject(value, setter.getParameterTypes()[0]);
									// The setter is kept so unMarshallObject can call it once the
									// target exists.
									if(slot instanceof RefMark){
										((RefMark)slot).setObject(dto);
										((RefMark)slot).setMethod(setter);
										delayedSlots.add(slot);
									}else{
										setter.invoke(dto, new Object[] {slot});
									}
								}catch(InvocationTargetException e){
									// An exception thrown by a setter aborts the whole
									// unmarshalling as a RemoteException.
									logger.error("UnMarshaling Serializable object", e.getTargetException());
									throw new RemoteException("UnMarshaling Serializable object: " + e.getTargetException());
								}
							}
						}
						return dto;
					} catch (InstantiationException e) {
						logger.error("Could not instantiated class. Probably missing empty constructor", e);
						return param;
					} catch (IllegalAccessException e) {
						logger.error("UnMarshaling", e);
						return param;
					}
				}
				if(isProxy(param)){
					JSONObject data = (JSONObject) param;
					String ownerHost = data.getString("host");
					int instance = data.getInt("instance");
					// The object lives on this peer, so the real instance is returned instead of a
					// proxy.
					if(ownerHost.equals(Peer.getKip())){
						// Looked up as methodCall does: the caller's manager first, then the global one
						Object result = moduleManager.getInstance(instance);
						if(result == null)
							result = RMIServer.getInstance().getGlobalModuleManager().getInstance(instance);
						// A missing local instance gives null, which storeUnmarshaledObject
						// ignores.
						storeUnmarshaledObject(result);
						return result;
					}
					String module = data.getString("module");
					try {
						Class c;
						ClassLoader loader = JSONRMIMarshaling.class.getClassLoader();
						// Class names are tried in order: the name as sent, then name + "Proxy" if
						// it is not found. Then, if the class found is not a proxy and its name
						// lacks "Proxy", name + "Proxy" is tried again. For example, a real class
						// Foo that is present but not a proxy leads to FooProxy.
						try{
							c = Class.forName(module, false, loader);
						} catch (ClassNotFoundException e) {
						    c = Class.forName(module + "Proxy", false, loader);
						}
						if(!RemoteObjectProxy.class.isAssignableFrom(c) && module.indexOf("Proxy") < 0){
							module += "Proxy";
							c = Class.forName(module, false, loader);
						}
						if(!RemoteObjectProxy.class.isAssignableFrom(c)){
							logger.error("Not a remote object proxy: " + c.getName());
							return param;
						}
						// Proxy classes must offer a public (RMIClient, int) constructor. The
						// client is the one RMIServer holds for the owner host.
						Class[] constructorParamsType = new Class[]{RMIClient.class, int.class};
						Constructor construct = c.getConstructor(constructorParamsType);
						Object result = construct.newInstance(new Object[] {RMIServer.getInstance().getRMIClient(ownerHost), new Integer(instance)});
						storeUnmarshaledObject(result);
						return result;
					} catch (ClassNotFoundException e) {
						logger.error("Could not find class", e);
					} catch (SecurityException e) {
						logger.error(e);
					} catch (NoSuchMethodException e) {
						logger.error(e);
					} catch (IllegalArgumentException e) {
						logger.error(e);
					} catch (InstantiationException e) {
						logger.error(e);
					} catch (IllegalAccessException e) {
						logger.error(e);
					} catch (InvocationTargetException e) {
						logger.error(e);
					}
					// Any failure while building the proxy leaves the raw JSON in place.
					return param;
				}else if(Collection.class.isAssignableFrom(paramType) || JSONArray.class.equals(paramType)){
					// Interfaces cannot be instantiated, and a bare JSONArray type has no element
					// type, so both become ArrayList.
					if(paramType.isInterface() || JSONArray.class.equals(paramType))
						paramType = ArrayList.class;
					JSONArray jsonArray = (JSONArray)param;
					Object collection;
					try {
						collection = paramType.newInstance();
						storeUnmarshaledObject(collection);
						try {
							Method add = ReflectionCache.getInstance().getMethod(paramType, "add", 1);
							for(int i = 0; i < jsonArray.length(); i++){
								Object value = jsonArray.get(i);
								currentSerializationPath = currentSerializationPath + "." + i;
								// The declared element type is not known here, so the JSON value's
								// own class is used. JSONObject becomes HashMap, JSONArray becomes
								// ArrayList, and numbers keep the class org.json gave them, unless
								// a "___type___" marker names a class.
								Object slot = innerUnMarshallObject(value, value.getClass());
								if(slot instanceof RefMark){
									((RefMark)slot).setObject(collection);
									((RefMark)slot).setMethod(add);
									((RefMark)slot).setIndex(i);
									// The index is kept so the target can later be inserted at its
									// original position.
									delayedSlots.add(slot);
								}else{
									add.invoke(collection, new Object[] {slot});
								}
							}
							return collection;
						} catch (IllegalAccessException e) {
							logger.error(e);
						} catch (InvocationTargetException e) {
							logger.error(e);
						}
					} catch (InstantiationException e) {
						logger.error(e);
					} catch (IllegalAccessException e) {
						logger.error(e);
					}
					return param;
				}else if(Map.class.isAssignableFrom(paramType) || JSONObject.class.equals(paramType)){
					Method put;
					// As with collections, interfaces and a bare JSONObject type become HashMap,
					// whose public put(Object, Object) is looked up next.
					if(paramType.isInterface() || JSONObject.class.equals(paramType))
						paramType = HashMap.class;
					JSONObject jsonObject = (JSONObject) param;
					Object map;
					try {
						put = paramType.getMethod("put", new Class[] {Object.class, Object.class});
						map = paramType.newInstance();
						storeUnmarshaledObject(map);
						for(Iterator it = jsonObject.keys(); it.hasNext();){
							String key = (String) it.next();
							Object value = jsonObject.get(key);
							// Restored after the value, as a key may hold dots of its own
							String path = currentSerializationPath;
							currentSerializationPath = currentSerializationPath + "." + key;
							// Map values also take their type from the JSON value itself, and keys
							// always stay strings.
							Object slot = innerUnMarshallObject(value, value.getClass());
							currentSerializationPath = path;
							if(slot instanceof RefMark){
								((RefMark)slot).setObject(map);
								((RefMark)slot).setMethod(put);
								((RefMark)slot).setKey(key);
								// The key is kept so the deferred put uses the original entry
								// name.
								delayedSlots.add(slot);
							}else
								put.invoke(map, new Object[] {key, slot});
						}
						return map;
					} catch (InstantiationException e) {
						logger.error(e);
					} catch (IllegalAccessException e) {
						logger.error(e);
					} catch (InvocationTargetException e) {
						logger.error(e);
					} catch (NoSuchMethodException e) {
						logger.error(e);
					}
					return param;
				} else if(paramType.isArray()){
					JSONArray jsonArray = (JSONArray)param;
					// The array is allocated at full length, so deferred slots keep their default
					// value until resolved.
					Object array = Array.newInstance(paramType.getComponentType(), jsonArray.length());
					storeUnmarshaledObject(array);
					for(int i = 0; i < jsonArray.length(); i++){
						currentSerializationPath = currentSerializationPath + "." + i;
						// Elements use the declared component type. For an int[] each element
						// comes back as an Integer, and Array.set unboxes it.
						Object slot = innerUnMarshallObject(jsonArray.get(i), paramType.getComponentType()); 
						if(slot instanceof RefMark){
							((RefMark)slot).setObject(array);
							((RefMark)slot).setIndex(i);
							delayedSlots.add(slot);
						}else{
							Array.set(array, i, slot);
						}
					}
					return array;
				}
			}catch (JSONException e) {
				logger.error(e);
			}
			// Types matched by no branch, such as plain JSONObject values without a known target
			// type, are returned as parsed.
			return param;
		}finally{
			// For example ".0.name" becomes ".0". At the top level, with no dot left, the path
			// stays as it is.
			if(currentSerializationPath.lastIndexOf(".") != -1)
				currentSerializationPath = currentSerializationPath.substring(0, currentSerializationPath.lastIndexOf("."));
		}
	}
	/**
	 * The leading dot is stripped so keys match the "ref" values written by serializeToJSONObject:
	 * ".0.name" is stored as "0.name", and the root stays "". A later object at the same path
	 * replaces the earlier one.
	 */
	private void storeUnmarshaledObject(Object object){
		if(object != null){
			String path = currentSerializationPath;
			if(!path.equals(""))
				path = path.substring(1);
			currentSerializationObjectPaths.put(path, object);
		}
	}
	
	/**
	 * Anything that is not a JSONObject carrying "___type___": "ObjectProxy" is not a proxy.
	 */
	private boolean isProxy(Object param) {
		if(!(param instanceof JSONObject)) return false;
		JSONObject data = (JSONObject) param;
		try {
			return data.has("___type___") && data.getString("___type___").equals("ObjectProxy");
		} catch (JSONException e) {
			logger.error(e);
		}
		return false;
	}
	/**
	 * Recursive writer. The caller appends the value's path segment first, and the finally removes
	 * it. Returns JSONObject.NULL, a primitive, a JSONArray or a JSONObject. After a logged
	 * JSONException, the object itself is returned.
	 */
	private Object serializeToJSONObject(Object object) throws RemoteException {
		try{
			if(object == null)
				return JSONObject.NULL;
			// Primitives are never tracked, so a repeated string is written out again each time.
			if(this.isKironPrimitive(object)) return object;
			// Objects already serialized are written as a reference to their path
			if(this.currentSerializationPaths.containsKey(object)){
				JSONObject serializedObject = new JSONObject();
				serializedObject.put("___type___", "ref");
				// Example: the same bean at indexes 0 and 1 of an array. The first is recorded at
				// ".0", and the second is written as {"___type___":"ref","ref":"0"}.
				String path = (String)this.currentSerializationPaths.get(object);
				if(!path.equals(""))
					path = path.substring(1);
				serializedObject.put("ref", path);
				return serializedObject;
			}else{
				// The path is recorded before any children are written, so a cycle back to this
				// object becomes a reference instead of endless recursion.
				this.currentSerializationPaths.put(object, this.currentSerializationPath);
			}
			if(this.isKironSerializable(object)){
				return serializeDTO(object);
			}else{
				if(object.getClass().isArray()){
					JSONArray array = new JSONArray();
					for(int i = 0; i < Array.getLength(object); i++){
						this.currentSerializationPath = this.currentSerializationPath + "." + i;
						array.put(serializeToJSONObject(Array.get(object, i)));
					}
					return array;
				}else if(isObjectProxy(object.getClass())){
					RemoteObjectProxy objectProxy = (RemoteObjectProxy)object;
					JSONObject jsonObjectProxy = new JSONObject();
					jsonObjectProxy.put("___type___", "ObjectProxy");
					jsonObjectProxy.put("module", object.getClass().getName());
					jsonObjectProxy.put("host", objectProxy.getOwnerHost());
					jsonObjectProxy.put("instance", objectProxy.getReference());
					return jsonObjectProxy;
				}else if(object instanceof Date){
					JSONObject jsonObjectProxy = new JSONObject();
					jsonObjectProxy.put("___type___", "date");
					// Dates travel as millisecond strings inside a "date" marker.
					jsonObjectProxy.put("date", "" + ((Date)object).getTime());
					return jsonObjectProxy;
				}else{
					// Non-serializable objects are exported as remote references
					RMISecurityManager.getInstance().checkInvocationPermission(object.getClass());
					JSONObject jsonObjectProxy = new JSONObject();
					jsonObjectProxy.put("___type___", "ObjectProxy");
					jsonObjectProxy.put("module", object.getClass().getName());
					// An object already known to the global manager keeps its number, so exporting
					// it twice yields the same instance number.
					int reference = RMIServer.getInstance().getGlobalModuleManager().getReference(object);
					if(reference == ModuleManager.NOT_REFERENCED)
						reference = RMIServer.getInstance().getGlobalModuleManager().addInstance(object);
					if(moduleManager == null){
						logger.error("Class: " + object.getClass() + " is not serializable");
						throw new RemoteException("Class: " + object.getClass() + " is not serializable");
					}
					// The object is also registered in this caller's manager under the same
					// number, which is where innerUnMarshallObject looks first.
					if(!moduleManager.haveInstance(object))
						moduleManager.addInstance(object, reference);
					// The host is this peer, so if this JSON is sent back, innerUnMarshallObject
					// sees the local host and returns the object itself.
					jsonObjectProxy.put("host", Peer.getKip());
					jsonObjectProxy.put("instance", reference);
					return jsonObjectProxy;
				}
			}
		} catch (JSONException e) {
			logger.error(e);
		} finally{	
			if(this.currentSerializationPath.lastIndexOf(".") != -1)
				this.currentSerializationPath = this.currentSerializationPath.substring(0, this.currentSerializationPath.lastIndexOf("."));
		}
		return object;
	}
	/**
	 * Walks the superclass chain up to RemoteObjectProxy. Interfaces are not examined.
	 */
	private boolean isObjectProxy(Class c) {
		return c != null && (c == RemoteObjectProxy.class || isObjectProxy(c.getSuperclass()));
	}
	/**
	 * Date is not listed here; serializeToJSONObject handles it separately.
	 */
	private boolean isKironPrimitive(Object object) {
		return object instanceof String || object instanceof Byte || 
			   object instanceof Integer || object instanceof Float || 
			   object instanceof Double || object instanceof Long ||
			   object instanceof Short || object instanceof Character ||
			   object instanceof Boolean;
	}
	private boolean isKironSerializable(Object object) {
		return this.implementsCollection(object) || this.implementsMap(object) || Serializable.class.isAssignableFrom(object.getClass());
	}
	private boolean implementsCollection(Object object){
		return Collection.class.isAssignableFrom(object.getClass());
	}
	
	private boolean implementsMap(Object object){
		return Map.class.isAssignableFrom(object.getClass());
	}
	
	/**
	 * Writes the contents of a collection, map or bean that serializeToJSONObject has already
	 * recorded. Each child is written with its own path segment appended.
	 */
	private Object serializeDTO(Object object) throws RemoteException{
		int i;
		JSONObject serializableJsonObject;
		JSONArray serializableJsonArray;
		if(object == null)
			return JSONObject.NULL;
		if(this.implementsCollection(object)){
			serializableJsonArray = new JSONArray();
			Collection collection = (Collection)object;
			i = 0;
			// Indexes follow the iterator's order, so for unordered sets the "ref" paths depend on
			// that order.
			for(Iterator it = collection.iterator(); it.hasNext();i++){
				this.currentSerializationPath = this.currentSerializationPath + "." + i;
				serializableJsonArray.put(this.serializeToJSONObject(it.next()));
			}
			return serializableJsonArray;
			
		}else if(this.implementsMap(object)){
			serializableJsonObject = new JSONObject();
			Map map = (Map)object;
			Set entrySet = map.entrySet();
			for(Iterator it = entrySet.iterator(); it.hasNext();){
				Map.Entry entry = (Map.Entry)it.next();
				// Restored after the value, as a key may hold dots of its own
				String path = this.currentSerializationPath;
				// Keys are written through toString. Two keys with the same text form end up as
				// one JSON entry, the later value replacing the earlier.
				this.currentSerializationPath = this.currentSerializationPath + "." + entry.getKey().toString();
				try {
					serializableJsonObject.put(entry.getKey().toString(), this.serializeToJSONObject(entry.getValue()));
				} catch (JSONException e) {
					logger.error(e);
				}
				this.currentSerializationPath = path;
			}
			return serializableJsonObject;
		}else{
			// Plain DTO: serialize the values of its public getters
			serializableJsonObject = new JSONObject();
			// Only public no-argument getters are read; fields and setters play no part.
			Method[] methods = filterMethods(object.getClass().getMethods());
			Method method;
			for (i = 0; i < methods.length; i++) {
				method = methods[i];
				// Without this, public methods declared in a non-public class cannot be invoked
				// reflectively.
				method.setAccessible(true);
				try {
					this.currentSerializationPath = this.currentSerializationPath + "." + methodToProperty(method.getName());
					try {
						serializableJsonObject.put(methodToProperty(method.getName()), this.serializeToJSONObject(method.invoke(object, null)));
					} catch (JSONException e) {
						logger.error(e);
					}
				} catch (IllegalArgumentException e) {
					// A failing getter aborts serialization of the whole message.
					throw new RemoteException("ValueType Serialization - Error invoking method: " + method.getName() + " - illegal arguments");
				} catch (IllegalAccessException e) {
					throw new RemoteException("ValueType Serialization - Error invoking method: " + method.getName());
				} catch (InvocationTargetException e) {
					throw new RemoteException("ValueType Serialization - Error invoking method: " + method.getName());
				}
			}
			// The concrete class name is added so the receiver can build this subclass instead of
			// the declared type.
			if(object instanceof TypedSerializable){
				try {
					serializableJsonObject.put("___type___", object.getClass().getName());
				} catch (JSONException e) {
					logger.error(e);
				}
			}
			return serializableJsonObject;
		}
	}

	/**
	 * Keeps public methods with no parameters whose names start with "get" or "is", dropping those
	 * equal to a method of Object, which in practice drops getClass. For example getName and
	 * isActive are kept, while getValue(int) is dropped.
	 */
	private Method[] filterMethods(Method[] methods) {
		Method[] rootMethods = Object.class.getMethods();
		int methodIndex = 0;
		ArrayList result = new ArrayList();
		for (methodIndex = 0; methodIndex < methods.length; methodIndex++) {
			Method method = methods[methodIndex];
			if(method.getParameterTypes().length == 0 && (method.getName().startsWith("get") || method.getName().startsWith("is"))){
				boolean include = true;
				for (int i = 0; i < rootMethods.length; i++) {
					Method rootMethod = rootMethods[i];
					if(method.equals(rootMethod)){
						include = false;
						break;
					}
				}
				if(include)
					result.add(method);
			}
		}
		return (Method[]) result.toArray(new Method[result.size()]);
	}
	
	/**
	 * Strips the first "get" or "is" and lower-cases the next letter, so "getName" becomes "name"
	 * and "isActive" becomes "active".
	 */
	private String methodToProperty(String method){
		String property = method;
		if(property.startsWith("get"))
			property = property.replaceFirst("get", "");
		else if(method.startsWith("is"))
			property = property.replaceFirst("is", "");
		char[] chars = property.toCharArray();
		chars[0] = Character.toLowerCase(chars[0]);
		return new String(chars);
	}
	
	// Placeholder for a reference whose target is filled in once unmarshalling completes
	private class RefMark{
		/**
		 * Container that receives the target: an array, collection, map or bean.
		 */
		Object object;
		/**
		 * Setter, add or put method used to store the target. Arrays and lists do not use it.
		 */
		Method method;
		/**
		 * Position for arrays and lists.
		 */
		int index;
		/**
		 * Path of the target, without the leading dot, looked up in
		 * currentSerializationObjectPaths.
		 */
		String ref;
		/**
		 * Entry name when the container is a map.
		 */
		String key;

		public Object getObject() {
			return object;
		}
		public void setObject(Object object) {
			this.object = object;
		}
		public Method getMethod() {
			return method;
		}
		public void setMethod(Method method) {
			this.method = method;
		}
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		public String getRef() {
			return ref;
		}
		public void setRef(String ref) {
			this.ref = ref;
		}
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
	}
}
