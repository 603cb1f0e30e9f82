/*
 * Decodes one JSON request string and carries it out against the client's ModuleManager.
 * parseAndExecute reads the action field and hands the request to newInstance, methodCall or free.
 * methodCall looks the target up by reference number, first in the client's manager and then in
 * the server's global one, and refuses it when another host holds its lock. It handles
 * addObserver, lock and unlock itself through ReferenceCounter. Any other method is resolved
 * through ReflectionCache, its JSON arguments are unmarshalled, and it runs either inline or on a
 * shared static thread pool.
 */
package com.zenvalia.kiron.rmi.json;

import com.zenvalia.ThreadPool;
import com.zenvalia.kiron.PeerProperties;
import com.zenvalia.kiron.Utils;
import com.zenvalia.kiron.krouter.recorder.ActionPlayer;
import com.zenvalia.kiron.rmi.IRMIMarshaling;
import com.zenvalia.kiron.rmi.IRMIRequestProcessor;
import com.zenvalia.kiron.rmi.ModuleManager;
import com.zenvalia.kiron.rmi.MultiThreadedServiceRemoteObject;
import com.zenvalia.kiron.rmi.RMIServer;
import com.zenvalia.kiron.rmi.ReflectionCache;
import com.zenvalia.kiron.rmi.ServerCentricApp;
import com.zenvalia.kiron.rmi.concurrent.RemoteObserverProxy;
import com.zenvalia.kiron.rmi.exceptions.RemoteException;
import com.zenvalia.kiron.security.RMISecurityManager;
import com.zenvalia.logging.VLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRMIRequestProcessor implements IRMIRequestProcessor {

	static VLogger logger = VLogger.getVLogger(JSONRMIRequestProcessor.class);

	private IRMIMarshaling marshaling;
	private ModuleManager moduleManager;

	/**
	 * Shared by every processor instance; its size comes from the remoting.threadPool property, 10
	 * when that is unset, and resetThreadPool replaces it.
	 */
	private static ThreadPool threadPool = new ThreadPool(Integer.parseInt(PeerProperties.getProperty("remoting.threadPool", "10")));
	
	public JSONRMIRequestProcessor(ModuleManager moduleManager, IRMIMarshaling marshaling) {
		this.marshaling = marshaling;
		this.moduleManager = moduleManager;
	}

	/**
	 * Returns the marshalled reply only for a methodCall that has an ID field; every other valid
	 * request, including an unknown action, yields null. A RemoteException from the helpers passes
	 * straight through, and a JSONException from malformed text or a missing action, module,
	 * instance or method field is turned into one.
	 */
	public String parseAndExecute(String data) throws RemoteException {

		try {
			JSONObject jsonObject = 
				new JSONObject(data);
			String action = jsonObject.getString("action");
			
			// Names the current thread after the client host, as MethodInvocationJob.run does
			// again when it runs on a pool thread.
			Thread.currentThread().setName(moduleManager.getClientHost());

			if(action.compareTo("newInstance")==0) {

				String moduleName = jsonObject.getString("module");
				// The permission check comes before the instance number or params are read, so an
				// object is only created after the check returns.
				RMISecurityManager.getInstance().checkInvocationPermission(moduleName);
				// The reference number the new object will be registered under in the client's
				// ModuleManager.
				int ref = jsonObject.getInt("instance");

				JSONArray jsonParams = new JSONArray();

				// Params are optional; with none, the empty array asks ReflectionCache for the
				// constructor that takes zero arguments.
				if(jsonObject.has("params")) {
					jsonParams = jsonObject.getJSONArray("params");
				}

				logger.debug("newInstance: "+moduleName+"("+jsonParams+")");

				this.newInstance(moduleName,ref,jsonParams);

			} else if(action.compareTo("methodCall")==0) {

				String moduleName = jsonObject.getString("module");
				RMISecurityManager.getInstance().checkInvocationPermission(moduleName);
				int ref = jsonObject.getInt("instance");
				String methodName = jsonObject.getString("method");

				JSONArray jsonParams = new JSONArray();

				if(jsonObject.has("params"))
					jsonParams = jsonObject.getJSONArray("params");

				logger.debug("methodCall: "+moduleName+"("+jsonParams+")");
				// The call runs even without an ID; the ID only decides whether a reply is built,
				// so ID 7 returns marshaling.methodResponse(result, 7).
				Object response = this.methodCall(moduleName,ref,methodName,jsonParams);

				if(jsonObject.has("ID"))  {
					int ID = jsonObject.getInt("ID");	
					return marshaling.methodResponse(response,ID);
				}

			} else if(action.compareTo("delete")==0) {

				int ref = jsonObject.getInt("instance");
				// A delete needs only the instance number and goes through no permission check.
				this.free(ref);

			}

			return null;

		} catch (JSONException e) {
			logger.error("Parsing data: "+data,e);
			// A request that can be answered gets a fault, so its caller does not wait for nothing
			throw new RemoteException("Parsing data: "+e.getMessage());
		}
	}



	/**
	 * Picks the module's constructor by argument count alone, builds the object from the
	 * unmarshalled params and calls startup with the client host for ServerCentricApp subclasses.
	 * Only after that does it register the object under the client-chosen number, so a failed
	 * constructor or startup leaves nothing registered. Each reflection failure becomes a
	 * RemoteException whose message does not include the cause.
	 */
	private void newInstance(String moduleName,int instance,JSONArray jsonParams) throws RemoteException {
		try {
			Constructor construct = ReflectionCache.getInstance().getConstructor(moduleName,jsonParams.length());

			Object o = construct.newInstance(unMarshallParameters(jsonParams, construct.getParameterTypes()));

			logger.debug("Object remotly instancied: "+o);

			if(isKironServerCentricApp(o.getClass())) {
				((ServerCentricApp) o).startup(moduleManager.getClientHost());
			}
			
			moduleManager.addInstance(o,instance);

			return;

		} catch (ClassNotFoundException e) {
			throw new RemoteException("Module: "+moduleName+" - not found");
		} catch (InstantiationException e) {
			throw new RemoteException("Error creating instance");
		} catch (IllegalAccessException e) {
			throw new RemoteException("Error creating instance");
		} catch (SecurityException e) {
			throw new RemoteException("Error creating instance");
		} catch (IllegalArgumentException e) {
			throw new RemoteException("Error creating instance - bad arguments");
		} catch (InvocationTargetException e) {
			throw new RemoteException("Error creating instance");
		}
	}


	/**
	 * Returns the invoked method's result. It returns null for NOT_REFERENCED, for the built-in
	 * addObserver, lock and unlock actions, and for calls handed to the thread pool. Every failure
	 * leaves as a RemoteException.
	 */
	private Object methodCall(String moduleName,int ref,String methodName,JSONArray jsonParams) throws RemoteException  {
		
		// NOT_REFERENCED answers null before any lookup, lock check or method resolution.
		if(ref==ModuleManager.NOT_REFERENCED) {
			logger.debug("Invoking NOT_REFERENCED object: returning null");
			return null;
		}

		try {

			Object o = this.moduleManager.getInstance(ref);
			
			// An object found only in the global manager is added to this client's manager, so
			// later calls with the same number find it locally.
			if(o==null) {
				logger.debug("Object not found in local ModuleManager. Searching in global ModuleManager");
				o = RMIServer.getInstance().getGlobalModuleManager().getInstance(ref);
				if(o!=null) {
					this.moduleManager.addInstance(o, ref);
				}
			}

			// A null target counts as unlocked, so an unknown reference passes this check, and so
			// does a target locked by this same client.
			if(RMIServer.getInstance().getReferenceCounter().locked(moduleManager.getClientHost(),o)) {
				logger.debug("Object "+moduleName+":"+ref+" is locked!");
				throw new RemoteException("Object "+moduleName+":"+ref+" is locked!");
			}
			
			if(methodName.equals("addObserver")) {
				logger.debug("adding Observer to: "+moduleName);
				
				// addObserver takes exactly two arguments, a method name and a
				// RemoteObserverProxy, which the marshaller converts to those types.
				Object[] params = unMarshallParameters(jsonParams, new Class[] {String.class,RemoteObserverProxy.class});
				
				// For STATIC references the key is prefixed with the module name, matching the key
				// the static branch of run notifies: module Clock and name tick give Clock.tick.
				if(ref==ModuleManager.STATIC) {
					RMIServer.getInstance().getReferenceCounter().addObserver(o,moduleName+"."+params[0],(RemoteObserverProxy)(params[1]));
				} else {
					RMIServer.getInstance().getReferenceCounter().addObserver(o,(String)params[0],(RemoteObserverProxy)(params[1]));
				}
				
				logger.debug("Observer added to: "+moduleName);
								
				return null;
			}
			
			if(methodName.equals("lock")) {
				logger.debug("locking object: "+o);
				// The check above ensured no other host holds the lock, so lock records this
				// client as the owner.
				RMIServer.getInstance().getReferenceCounter().lock(moduleManager.getClientHost(),o);
				return null;
			}
			
			if(methodName.equals("unlock")) {
				logger.debug("unlocking object: "+o);
				// unlock removes the entry whichever host set it, but only a client that got past
				// the lock check above reaches this line.
				RMIServer.getInstance().getReferenceCounter().unlock(o);
				return null;
			}
			
			// The method is resolved from module, name and argument count; a missing or non-public
			// method is reported as not existing.
			Method m = ReflectionCache.getInstance().getMethod(moduleName, methodName, jsonParams.length());
			if(m == null || !Modifier.isPublic(m.getModifiers())) {
				throw new NoSuchMethodException();
			}
			// Lets reflection invoke a public method even when its declaring class is not public.
			m.setAccessible(true);
			Object[] params = unMarshallParameters(jsonParams, m.getParameterTypes());

			if (m != null) {
				

				// Wraps one invocation so it can run on this thread or on a pool thread. The
				// result or the wrapped error is kept in fields, so the inline caller can read
				// them after run returns.
				class MethodInvocationJob implements Runnable {
					private int ref;
					private Object o;
					private String moduleName;
					private String methodName;
					private Method m;
					private Object[] params;
					private Object response;
					private RemoteException remoteExeception;
					
					MethodInvocationJob(int ref, Object o, String moduleName, String methodName, Method m, Object[] params) {
						this.ref = ref;
						this.o = o;
						this.moduleName = moduleName;
						this.methodName = methodName;
						this.m = m;
						this.params = params;
						
					}
					
					/**
					 * Observers are notified before the method is invoked, so they see the
					 * arguments even when the call then fails; a STATIC method is invoked with a
					 * null target. A RemoteException thrown by the method itself propagates out of
					 * run, while other failures are stored with the cause's stack trace in the
					 * message.
					 */
					public void run() {
						logger.debug("Setting invoker host: "+ moduleManager.getClientHost());
						// The name is set again here because on a pool thread the name set in
						// parseAndExecute does not apply.
						Thread.currentThread().setName(moduleManager.getClientHost());
						try {
							if(ref==ModuleManager.STATIC) {
								logger.debug("Invoking static method:"+moduleName+"."+methodName+"("+Utils.arrayToString(params)+")");
								RMIServer.getInstance().getReferenceCounter().notifyObservers(o,moduleName+"."+methodName,params,moduleManager.getClientHost());
								response = m.invoke(null,params);
							} else if(ref==ModuleManager.NOT_REFERENCED) {
								logger.debug("Invoking NOT_REFERENCED object: returning null");
							} else if(o != null) {
								RMIServer.getInstance().getReferenceCounter().notifyObservers(o,methodName,params,moduleManager.getClientHost());
								logger.debug("Invoking method:"+moduleName+"."+methodName+"("+Utils.arrayToString(params)+")");
								response = m.invoke(o,params);
							}
						} catch (IllegalAccessException e) {
							logger.error("Error invoking method: "+methodName,e.getCause());
							StringWriter trace = new StringWriter();
							if(e.getCause()!=null)
								e.getCause().printStackTrace(new PrintWriter(trace));
							remoteExeception = new RemoteException("Error invoking method: "+methodName+"\n"+trace.toString());
						} catch (InvocationTargetException e) {
							logger.error("Error invoking method: "+methodName,e.getCause());
							StringWriter trace = new StringWriter();
							Throwable exception = e.getCause();
							if(exception instanceof RemoteException) {
								throw (RemoteException)exception;
							} else {
								if(e.getCause()!=null)
									e.getCause().printStackTrace(new PrintWriter(trace));
								
								remoteExeception = new RemoteException("Error invoking method: "+methodName+"\n"+trace.toString());
							}
							
							
						} catch(RuntimeException e) {
							// Any other unchecked failure, such as a wrong argument type rejected
							// by invoke or an observer throwing during notification, is captured
							// with its own stack trace.
							logger.debug("Error invoking static method:"+moduleName+"."+methodName+"("+Utils.arrayToString(params)+")",e);
							StringWriter trace = new StringWriter();
							e.printStackTrace(new PrintWriter(trace));
							
							remoteExeception = new RemoteException("Error invoking static method:"+moduleName+"."+methodName+"("+Utils.arrayToString(params)+")\n"+trace.toString());
						} 
					}
					
					public Object getResponse() {
						return response;
					}
					
					public RemoteException getRemoteException() {
						return remoteExeception;
					}
				}
				
				
				
				// The job is built the same way for both execution paths below.
				MethodInvocationJob methodInvocationJob = new MethodInvocationJob(ref,o,moduleName,methodName,m,params);
				
				//void methods of multi-threaded service objects run in the thread pool, unless called from the action player thread
				if(MultiThreadedServiceRemoteObject.class.isAssignableFrom(m.getDeclaringClass())&&
					m.getReturnType().equals(Void.TYPE)&&
					Thread.currentThread()!=ActionPlayer.getActionPlayerThread()) {
					
					// The caller gets null at once; on this path the job's response and any stored
					// error are never read.
					threadPool.run(methodInvocationJob);
					return null;
				} else {
					
					// Runs on the current thread, so the stored error or response can be checked
					// as soon as run returns.
					methodInvocationJob.run();
					
					if(methodInvocationJob.getRemoteException()!=null) {
						throw methodInvocationJob.getRemoteException();
					}
					
					Object response = methodInvocationJob.getResponse();

					return response;
				}										

			}

			throw new NoSuchMethodException();

		} catch (ClassNotFoundException e) {
			// These catches turn resolution failures into a RemoteException, adding the cause's
			// stack trace to the message when there is a cause.
			logger.error("Module: "+moduleName+" - not found",e.getCause());
			StringWriter trace = new StringWriter();
			if(e.getCause()!=null)
				e.getCause().printStackTrace(new PrintWriter(trace));
			
			throw new RemoteException("Module: "+moduleName+" - not found"+"\n"+trace.toString());
		} catch (SecurityException e) {
			logger.error("Error invoking method: "+methodName,e.getCause());
			StringWriter trace = new StringWriter();
			if(e.getCause()!=null){
				e.getCause().printStackTrace(new PrintWriter(trace));
			}
			throw new RemoteException("Error invoking method: "+methodName+"\n"+trace.toString());
		} catch (NoSuchMethodException e) {
			logger.error("Method: "+methodName+" - do not exists",e.getCause());
			StringWriter trace = new StringWriter();
			if(e.getCause()!=null)
				e.getCause().printStackTrace(new PrintWriter(trace));
			
			throw new RemoteException("Method: "+methodName+" - do not exists"+"\n"+trace.toString());
		} catch (IllegalArgumentException e) {
			logger.error("Error invoking method: "+methodName+" - illegal arguments",e.getCause());
			StringWriter trace = new StringWriter();
			if(e.getCause()!=null)
				e.getCause().printStackTrace(new PrintWriter(trace));
			
			throw new RemoteException("Error invoking method: "+methodName+" - illegal arguments"+"\n"+trace.toString());
		} 
	}

	/**
	 * Drops the reference number from this client's ModuleManager.
	 */
	private void free(int instance) {
		logger.debug("Freeing instance:"+instance);
		moduleManager.removeInstance(instance);
	}

	/**
	 * Walks the superclass chain and returns true when ServerCentricApp is the class itself or any
	 * ancestor; interfaces are not checked. For example, C extends B extends ServerCentricApp
	 * visits C, then B, then ServerCentricApp and returns true.
	 */
	private boolean isKironServerCentricApp(Class c) {
		return (c == null)?false:((c == ServerCentricApp.class)||isKironServerCentricApp(c.getSuperclass()));
	}

	/**
	 * Converts each JSON element to the declared parameter type in order, first setting the
	 * marshaller's serialization path to the index (.0, .1, and so on). The loop length follows
	 * paramsType, so a missing JSON element makes get throw; that JSONException is logged and the
	 * slot stays null.
	 */
	private Object[] unMarshallParameters(JSONArray jsonParams, Class[] paramsType) throws RemoteException {
		
		Object[] params = new Object[paramsType.length];
		
		for(int i = 0;i<paramsType.length;i++) {
			marshaling.setCurrentSerializationPath("."+i);
			try {
				params[i] = marshaling.unMarshallObject(jsonParams.get(i), paramsType[i]);
			} catch (JSONException e) {
				logger.error(e);
			}
		}
		return params;
	}
	
	/**
	 * These static methods act on whichever pool is current when they are called.
	 */
	public static void waitForAllTasks() {
		threadPool.waitForAllTasks();
	}

	public static int currentTasksSize() {
		return threadPool.currentTasksSize();
	}

	public static void clearAllTasks() {
		threadPool.clearAllTasks();
	}
	
	public static void resetThreadPool() {
		// The new pool is installed before the old one is shut down, so jobs submitted in between
		// go to the new pool, and a later waitForAllTasks waits only on the new pool.
		ThreadPool oldPool = threadPool;
		threadPool = new ThreadPool(Integer.parseInt(PeerProperties.getProperty("remoting.threadPool","10")));
		oldPool.shutdown();
	}

}
