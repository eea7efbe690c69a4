package com.pv.service;

import com.pv.service.provider.ServiceBase;
import com.pv.service.provider.ServiceConnection2;
import com.pv.service.provider.ServiceGroupManager;
import com.pv.utils.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The ServiceDependencies class contains information about a set of consumed 
 * services. It can also store configured IDs and data for these services.
 * <p>
 * Services consumed by a target are declared using fields in the target
 * class which are annotated with @ServiceMember annotations.
 */
public class ServiceDependencies
{
	/////////////////////////////////////////////////////////////////////////
	// data
	/////////////////////////////////////////////////////////////////////////
	
	/**
	 *  The primary target of these dependencies. If this value is not null,
	 *  it is an instance that has the fields (consumed services) which are  
	 *  in the data structures of this ServiceDependencies.
	 */
	private Object target;
	 
	/**
	 *  The class of the target. This is either the targetClass from the 
	 *  constructor or the class of the target instance.
	 */
	private Class<?> targetClass;
	
	/**
	 *  ids maps field names to session IDs and data maps field names to
	 *  session data for those services.
	 */
	private Map<String, Object> ids = new HashMap<String, Object>(), 
								data = new HashMap<String, Object>();
      
	/**
	 *  dataMap and idMap are map views into the data and ids maps.
	 */
	private ServiceMapView dataMap, idMap;                   
	                               
	/**
	 *  When locked, no changes to ids or data are allowed. 
	 */
	private volatile boolean locked = false;

	/**
	 *  The ServiceGroup dependency classes. These are kept separate from the
	 *  fields (below); no fields corresponding to them are updated in the
	 *  target.
	 */
	private Class<?>[] dependencyClasses = new Class<?>[0];
	          
	/**
	 *  The field entries of the target, sorted by the order of their
	 *  @ServiceMember annotation and then by field name.
	 */
	private FieldEntry[] members = new FieldEntry[0];          
	
	/**
	 * List of service fields which are Set, List, Collection or an array. This will be 
	 * null if there are no collection fields.
	 */
	private List<Field> collectionFields;
	
	/////////////////////////////////////////////////////////////////////////
	// constructors and factory
	/////////////////////////////////////////////////////////////////////////
	
	/**
	 * Constructs an empty instance of ServiceDependencies.
	 */
	public ServiceDependencies() {}
	
	/**
	 * Constructs a ServiceDependencies instance for a ServiceProvider or 
	 * ServiceRegistry instance.
	 * 
	 * @param target        Instance of a ServiceProvider or ServiceRegistry.
	 */
	public ServiceDependencies(ServiceTag target) 
	{
		// Rejects null up front; validation below reads the target's class.
		if (target==null) throw new NullPointerException();
		// Passing true for scanFields means the "no dependencies" check never fails for an
		// instance, but annotated fields must still be public and non-final.
		validateInstance(target, true);
		this.target = target;
		this.targetClass = target.getClass();
		// The target's own class is the single dependency class, so index 0 of getServiceInfo is
		// that class and the field entries follow.
		this.dependencyClasses = new Class<?>[] {targetClass};
		// With a non-null target only public instance fields, inherited ones included, become
		// entries.
		scanFields();
	}
	
	/**
	 * Constructs a ServiceDependencies instance for a single class.
	 * 
	 * @param targetClass      The class of the object created to hold 
	 *                         the dependencies.
	 * @param processTargetClass
	 *                         Whether to scan the class for its static
	 *                         service fields and dependencies, rather than
	 *                         treating it as a ServiceGroup dependency.
	 */
	private ServiceDependencies(Class<?> targetClass, boolean processTargetClass)
	{   
		if (targetClass == null) throw new NullPointerException();
		// Object.class yields no entries and no dependencies, so getServiceCount returns 0;
		// targetClass stays null, so validate(false) rejects it.
		if (targetClass==Object.class) 
		{
			this.target = targetClass;
			this.dependencyClasses = new Class<?>[0];
			this.members = new FieldEntry[0];
		}
		else if (processTargetClass)
		{
			// A null target makes scanFields collect only static fields declared on this class.
			this.target = null;
			this.targetClass = targetClass;
		
			ServiceGroupDependencies dep;
			Class<?>[] deps = null;
			
			// Get the dependency annotation if any, and get the list 
			//   of dependencies.
			for (Annotation a: this.targetClass.getDeclaredAnnotations()) {
				if (a instanceof ServiceGroupDependencies) {
					dep = (ServiceGroupDependencies)a;
					deps = dep.dependencies();
					break;
				}
			}
			
			// The superclass is only added as a dependency if it has
			//   dependencies, is a registered group or has static
			//   service fields.
			Class<?> baseClass = this.targetClass.getSuperclass(), base = null;
			// An annotated superclass becomes the base directly; otherwise it must be a registered
			// group or hold static service fields.
			if (!baseClass.isAnnotationPresent(ServiceGroupDependencies.class))
			{
				// Walks the superclass chain, stopping before Object or ServiceBase.
				Class<?> c = baseClass;
				while (c!=Object.class && c!=ServiceBase.class) {
					if (ServiceGroupManager.isRegistered(baseClass)) {
						base = c;
						break;
					}
					c = c.getSuperclass();
				}
				
				// If baseClass is not the class that is a group, 
				//   then really look through the class for its 
				//   service elements to see if the group will
				//   have any content.
				if (base != baseClass) 
				{
					base = null;
					for (Field f: baseClass.getFields()) 
					{
						if (f.isAnnotationPresent(ServiceField.class) &&
							Modifier.isStatic(f.getModifiers()))
						{
							base = baseClass;
							break;
						}
					}
				}
			} 
			else base = baseClass;
			
			// The base contains services or is a group. Add it to 
			//  the dependency array.
			if (base!=null) 
			{
				// The base goes first, e.g. base S with deps {A, B} gives {S, A, B}.
				if (deps != null && deps.length > 0) {
					this.dependencyClasses = new Class<?>[deps.length + 1];
					this.dependencyClasses[0] = base;
					System.arraycopy(deps, 0, this.dependencyClasses, 1, deps.length);
				} else this.dependencyClasses = new Class<?>[] {base};
			}
			else {
				if (deps != null)
					this.dependencyClasses = deps;
				else
					this.dependencyClasses = new Class<?>[0];
			}
			scanFields();
		}
		else
		{
			// validateDependency throws IllegalArgumentException if the class does not implement
			// ServiceGroup; with no entries the count is 1.
			validateDependency((Class<? extends ServiceGroup>) targetClass);
			this.targetClass = targetClass;
			this.dependencyClasses = new Class<?>[] {targetClass};
			this.members = new FieldEntry[0];
		}
	}
	
	/**
	 * Constructs a ServiceDependencies instance for a set of ServiceGroup
	 * classes (like ServiceProvider).
	 * 
	 * @param dependencies    The dependency groups.
	 */
	public ServiceDependencies(Class<? extends ServiceGroup> ... dependencies)
	{
		// A null element makes the validation throw NullPointerException.
		if (dependencies==null) throw new NullPointerException();
		for (Class<? extends ServiceGroup> d: dependencies) 
			validateDependency(d);
			
		// Cloned so later changes to the caller's array do not alter these dependencies.
		this.dependencyClasses = dependencies.clone();
		this.members = new FieldEntry[0];
	}
	
	/**
	 * Returns a ServiceDependencies object that can be used for a 
	 * service connection dependency information. 
	 * 
	 * @param theClass     A (service provider) class containing 
	 *                      consumed services.
	 * @return The constructed ServiceDependencies object.
	 */
	public static ServiceDependencies forClass(Class<?> theClass) {
		// Scans the class's own static service fields and derives dependencies from its annotation
		// and superclass.
		return new ServiceDependencies(theClass, true);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// validation
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Validates a ServiceGroup dependency class. Throws an exception if the 
	 * class is not a proper ServiceGroup class.
	 */
	private static void validateDependency(Class<? extends ServiceGroup> dep)
	{
		validateClass(dep, false, false);
	}
	
	private static void validateInstance(ServiceTag target, boolean scanFields) {
		validateClass(target.getClass(), true, scanFields);
	}

	private static void validateClass(Class<?> theClass, boolean isInstance, boolean scanFields)
	{
		// The ServiceGroup tag is required only for plain dependency classes, not for instances or
		// scanned classes.
		if (!isInstance && !scanFields && 
			!ServiceGroup.class.isAssignableFrom(theClass))
		{
			throw new IllegalArgumentException(
				"ServiceGroup dependency does not implement " +
				"ServiceGroup tag interface."
			);
		}
		
		// Validate dependencies
		ServiceGroupDependencies dep = theClass.getAnnotation(
			ServiceGroupDependencies.class
		);
		if (dep != null) {
			Class<?>[] dependencies = dep.dependencies();
			// An empty list is an error rather than "no dependencies".
			if (dependencies.length == 0) {
				String msg = "Empty @ServiceGroupDependencies in "+theClass.getName()+".";
				Logger.error("service", msg);
				throw new IllegalArgumentException(msg);
			}
			for (Class<?> dependency: dependencies) {
				try {
					// Each listed class is checked as a plain group, including its own annotation.
					validateClass(dependency, false, false);
				} catch (IllegalArgumentException e) {
					String msg = 
						dependency.getName()+" is invalid in the "+
						"@ServiceGroupDependencies annotation of "+
						theClass.getName()+": "+e.getMessage();
					Logger.error("service", msg);
					throw new IllegalArgumentException(msg, e);
				}
			}
			// Declaring dependencies counts as content even when the class has no service fields.
			scanFields = true;
		}
		
		// Validate field dependencies
		boolean hasFields = scanFields;
		// A registered group counts as content.
		if (ServiceGroupManager.isRegistered(theClass)) hasFields = true;
		for (Field f: theClass.getFields())
		{
			ServiceField sm = f.getAnnotation(ServiceField.class);
			if (sm==null) continue;
			int modifiers = f.getModifiers();
			// Fields of an instance and static fields count as dependencies.
			if (isInstance || Modifier.isStatic(modifiers)) hasFields = true;
			if (Modifier.isFinal(modifiers) || !Modifier.isPublic(modifiers))
			{
				String msg = 
					"Field "+theClass.getName()+"."+f.getName()+
					" is annotated with @ServiceMember but is not a public, "+
					"non-final member.";
				Logger.error("service", msg);
				throw new IllegalArgumentException(msg);
			}
		}
		
		// Complain if there is nothing to do.
		if (!hasFields) {
			throw new IllegalArgumentException("No dependencies found in "+theClass.getName());
		}
	}
	
	/**
	 * Returns the element type of a Set, List, Collection, or array
	 * field.
	 */
	static Class<?> getElementType(Field field) {
		// Arrays give their component type and Set, List or Collection their type argument, e.g.
		// List<Foo> gives Foo. A raw or wildcard declaration makes the casts throw
		// ClassCastException. Other types return the field type itself.
		final Class<?> ft = field.getType();
		return (ft.isArray() ? 
			field.getType().getComponentType() : 
			(ft==Set.class || ft==List.class || ft==Collection.class ?
				(Class<?>)((ParameterizedType)field.getGenericType()).
					getActualTypeArguments()[0] : field.getType()));
	}
	
	static boolean isCollectionField(Field field) {
		final Class<?> ft = field.getType();
		// Only these exact declared types count; a field declared as ArrayList or HashSet holds a
		// single service.
		return (ft.isArray() || ft==Set.class || ft==List.class || ft==Collection.class);
	}

	/**
	 * Returns an array field instance or one of Set, List or Collection as a new
	 * instance.
	 */
	static Object newCollection(Field field, int count) {
		final Class<?> ft = field.getType();
		// An array gets exactly count slots for addElement to fill; other field types give null.
		return (field.getType().isArray() ? 
			Array.newInstance(ft.getComponentType(), count) : 
			(ft==List.class||ft==Collection.class ? 
				new ArrayList<Object>(count) : 
				(ft==Set.class ? new HashSet<Object>(count) : 
					null)));
	}
		
	static void addElement(Object collection, Object el) {
		// Fills the first null slot; adding more elements than the array was sized for throws
		// IllegalStateException.
		if (collection.getClass().isArray()) {
			Object[] array = (Object[])collection;
			for (int j=0; j<array.length; j++) {
				if (array[j]==null) {
					array[j] = el;
					return;
				}
			}
			throw new IllegalStateException("array is full");
		}
		else ((Collection<Object>)collection).add(el);
	}
	
	/**
	 * Returns an unmodifiable view of a Set or List; an array is returned
	 * without its null elements.
	 */
	static Object makeUnmodifiable(Object array) {
		// Arrays are not made read-only, only compacted, e.g. [a, null, b] becomes [a, b]; with no
		// nulls the same array is returned. Collections other than Set or List are returned
		// unchanged.
		final Class<? extends Object> ft = array.getClass();
		Object unmodColl = array;
		if (ft.isArray()) {
			Object[] a = (Object[])array;
			Object[] a2 = a;
			int count=0;
			for (int j=a.length; --j>=0; ) {
				if (a[j]!=null) count++;
			}
			if (count!=a.length) {
				a2 = (Object[])Array.newInstance(
					array.getClass().getComponentType(), count
				);
				for (int j=a.length; --j>=0; ) {
					// Filling from the end with a descending index keeps the original order.
					if (a[j]!=null) a2[--count] = a[j];
				}
			}
			unmodColl = a2;
		} else {
			unmodColl = 
				Set.class.isAssignableFrom(ft) ? 
					Collections.unmodifiableSet((Set)array) :
					List.class.isAssignableFrom(ft) ? 
						Collections.unmodifiableList((List)array) :
						array;
		}
		return unmodColl;
	}
	
	/**
	 * Validates the target class or the dependency classes.
	 * 
	 * @param empty        Whether having no dependencies is allowed.
	 */
	public void validate(boolean empty) 
	{
		// Without a target class the dependency classes are validated; having none is allowed only
		// when empty is true.
		if (targetClass==null) {
			if (dependencyClasses == null || dependencyClasses.length==0) {
				if (!empty)	throw new IllegalArgumentException(
					"ServiceDependencies has no target.");
			}
			else for (Class<?> group: dependencyClasses) {
				validateDependency((Class<? extends ServiceGroup>) group);
			}
		} else {
			// empty is passed as scanFields, so true skips the "no dependencies found" check.
			validateClass(targetClass, target!=null, empty);
		}
	}
	
	/** 
	 * Scan fields in the targetClass and add their annotation and class
	 * to the members array (of type FieldEntry).
	 */
	private void scanFields() 
	{
		// Generate the list of Field members and collect 
		//  ones that can be for resolved.
		LinkedList<FieldEntry> entries = new LinkedList<FieldEntry>();
		ServiceSpec[] specs = null;
		// A class target scans only its own declared fields, leaving inherited static fields to
		// the superclass dependency.
		Field[] fields = (target==null ? targetClass.getDeclaredFields() : targetClass.getFields());
		for (int j=fields.length; --j>=0; )
		{
			Field f = fields[j];
			int mod = f.getModifiers();
			// Fields must be static exactly when there is no target instance.
			if (f.isAnnotationPresent(ServiceField.class) && (Modifier.isStatic(mod) == (target==null)))
			{
				if (!Modifier.isPublic(mod) || Modifier.isFinal(mod)) 
				{
					String msg = 
						"Field "+targetClass.getName()+"."+f.getName()+
						" is annotated with @ServiceMember but is not a public, "+
						"non-final member.";
					Logger.error("service", msg);
					throw new IllegalArgumentException(msg);
				}
				// A collection field yields one entry per matching service spec, e.g. three
				// matches give three entries sharing the field, or none at all.
				if (isCollectionField(f)) {
					if (specs==null) specs = ServiceConnection2.listServices(); 
					// The field is recorded even with no match, so freezeCollections still gives
					// it an empty collection.
					if (collectionFields==null) collectionFields = new LinkedList<Field>();
					collectionFields.add(f);
					ServiceSpec spec = new ServiceSpec(f);
					for (ServiceSpec s: specs) {
						if (s.matches(spec)) entries.add(new FieldEntry(f, s));
					}
				}
				else {
					entries.add(new FieldEntry(f));
				}
			}
		}
		// Index positions used by getServiceInfo, setService and handleFailure depend on this
		// order.
		Collections.sort(entries);
		this.members = entries.toArray(new FieldEntry[entries.size()]);
	}
	
	private ServiceInterface findFieldSpec(String name)
	{
		String str;
		Class<?> fType;
		
		if (name==null) {
			throw new NullPointerException("Field name is null.");
		} else if (name.length()==0) {
			throw new IllegalArgumentException("Field name is \"\".");
		} else if (targetClass==null) {
			throw new IllegalArgumentException(
				"Cannot set data or id without a target class."
			);
		}
		
		// A collection field with no matching specs has no entry and is reported as not usable.
		for (FieldEntry entry: members) {
			if (entry.field.getName().equals(name)) {
				fType = getElementType(entry.field);
				return fType.getAnnotation(ServiceInterface.class);
			}
		}
		
		// No usable field was found; work out why.
		Field field;
		String details = "does not exist or is not public.";
		try 
		{ 
			// getField finds only public fields, so a non-public one reports "does not exist or is
			// not public."
			field = targetClass.getField(name); 
			ServiceField ss = field.getAnnotation(ServiceField.class);
			if (ss==null) {
				details = "does not have a @ServiceMember annotation";
			}
			else {
				int access = field.getModifiers();
				details = Modifier.isFinal(access) ? "is final." :
					(!Modifier.isPublic(access)) ? "is not public." :
					(Modifier.isStatic(access) && target!=null) ? "is static." :
					(!Modifier.isStatic(access) && target==null) ? "is not static." :
					"has something wrong, but it looks fine.";
			}
		} 
		catch (NoSuchFieldException exc) {}
		str = "Field "+targetClass.getName()+"."+name+" "+details; 
		Logger.error("service", str); 
		throw new IllegalArgumentException(str);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// lock
	/////////////////////////////////////////////////////////////////////////
	
	/**
	 * Does the following two things: 1) Populates the IDs and data maps
	 * from the service fields. 2) Locks this instance, disallowing any
	 * further changes to its IDs and data maps.
	 */
	public final void lock() throws ServiceException
	{
		synchronized (this) 
		{
			try { 
				// Maps are filled before locking; finally locks even if filling fails, leaving
				// partial maps.
				populateMaps(); 
			} finally { 
				locked = true; 
			}
		}
	}
	
	/**
	 * Returns true if that instance of ServiceDependencies is locked.
	 */
	public final boolean isLocked() {
		return locked;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// map of services base on the connection
	/////////////////////////////////////////////////////////////////////////
	
	/** 
	 * Creates the map views and populates the maps on first use.
	 */
	private void initMaps() throws ServiceException 
	{
		// Both views are created together, so a null dataMap marks first use.
		if (dataMap == null) 
		{
			idMap = new ServiceMapView(false);
			dataMap = new ServiceMapView(true);
			populateMaps();
		}
	}
	   
	/**
	 * Writes through the view go through setId or setData, so type checks and the lock apply;
	 * clear and remove throw.
	 */
	public Map<String, Object> getDataMap() throws ServiceException {
		initMaps(); 
		return dataMap;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// static setId and setData methods
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Set the session ID for the given service (specified by its name).
	 *
	 * @param name         The name of the consumed service.
	 * @param id           The Id of the consumed service, for the current 
	 *                     instance of ServiceDependencies.
	 * @throws             NullPointerException if name is null. 
	 */
	public ServiceDependencies setId(String name, Object id) 
	{
		synchronized(this)
		{
			if (locked) throw new IllegalStateException("locked.");
			ServiceInterface iface = findFieldSpec(name);
			// A null value, or a service type without @ServiceInterface, skips the type checks.
			if (iface!=null && id!=null) 
			{
				Class<?> idType = iface.sessionIDType();
				// Void.class marks a service that takes no session ID.
				if (idType==Void.class) {
					throw new IllegalArgumentException(
						"setID("+name+", ...): service does not accept "+
						"a session ID - see its @ServiceInterface annotation."
					);
				}
				else if (!idType.isInstance(id)) {
					throw new IllegalArgumentException(
						"setID("+name+", ...): service expected a "+idType+" "+
						"for session ID, but was passed a "+id.getClass().getName()+
						" - see its @ServiceInterface annotation."
					);
				}
			}
			// Keys are field names, matching those written by populateMaps.
			ids.put(name, id);
			return this;
		}
	}

	/**
	 * Set the session data for the given service (specified by its name).
	 *
	 * @param name         The name of the consumed service.
	 * @param data         The data of the consumed service, for the current 
	 *                     instance of ServiceDependencies.
	 * @throws             NullPointerException if name is null. 
	 */
	public ServiceDependencies setData(String name, Object data) 
	{
		synchronized(this)
		{
			if (locked) throw new IllegalStateException("locked.");
			ServiceInterface iface = findFieldSpec(name);
			if (iface!=null && data!=null) 
			{
				Class<?> dataType = iface.sessionDataType();
				if (dataType==Void.class) {
					throw new IllegalArgumentException(
						"setData("+name+", ...): service does not accept "+
						"session data - see its @ServiceInterface annotation."
					);
				}
				else if (!dataType.isInstance(data)) {
					throw new IllegalArgumentException(
						"setData("+name+", ...): service expected a "+dataType+" "+
						"for session data, but was passed a "+data.getClass().getName()+
						" - see its @ServiceInterface annotation."
					);
				}
			}
			this.data.put(name, data); 
			return this;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////
	// utility methods
	/////////////////////////////////////////////////////////////////////////
	
	/** 
	 * Get the number of services contained in this ServiceDependencies. Call 
	 * this method then use the result as the range for getServiceInfo or setService.
	 */
	public int getServiceCount() {
		// Dependency classes occupy indices before the field entries.
		return members.length + dependencyClasses.length;
	}
	
	/**
	 * Get a ServiceSessionSpec by its index. The dependency classes come
	 * first, followed by the field entries.
	 * 
	 * @param i             The index of the service to get. It must be
	 *                      between 0 (inclusive) and getServiceCount() 
	 *                      (exclusive).
	 * @throws ArrayIndexOutOfBoundsException
	 *                      If the specified index is out of range.
	 * @throws ServiceException  
	 *                      Thrown if creating the ServiceSessionSpec of a
	 *                      field fails.
	 */
	public ServiceSessionSpec getServiceInfo(int i) throws ServiceException
	{
		ServiceSessionSpec info;
		// A negative index also throws ArrayIndexOutOfBoundsException; so does one past the end,
		// because the failure message reads the same slot again.
		if (i < dependencyClasses.length) {
			info = ServiceSessionSpec.create((Class<? extends ServiceGroup>)dependencyClasses[i]);
		} else try {
			info = new ServiceSessionSpec(
				members[i-dependencyClasses.length].matcher, 
				members[i-dependencyClasses.length].field, 
				ids, data
			);
		} catch (Exception exc) {
			throw new ServiceFailedException(
				"Failed to create ServiceInfo for field "+members[i-dependencyClasses.length].field.getName(), 
				exc
			);
		}			
		return info;
	}
	
	/**
	 * Fills the ids and data maps with the session ID and data of every
	 * field entry, unless this instance is locked.
	 */
	private void populateMaps() throws ServiceException
	{
		synchronized (this)
		{
			// Once locked the maps stay as they are.
			if (locked) return;
			// Entries sharing a collection field write the same key; descending order means the
			// lowest index is written last and wins.
			for (int j=members.length; --j>=0; ) 
			{ 
				ServiceSessionSpec info;
				try {
					info = new ServiceSessionSpec(
						members[j].matcher, members[j].field, ids, data
					);
				} catch (Exception exc) {
					throw new ServiceException(
						"Failed to create ServiceInfo for field "+members[j].field.getName(), 
						exc
					);
				}					
				this.ids.put(members[j].field.getName(), info.sessionID);
				this.data.put(members[j].field.getName(), info.sessionData);
			}
		}
	}
	
	/**
	 * Stores a service object in the target field at the given index (or
	 * adds it to a collection field) and calls the field's onLoaded method,
	 * if one is named. Dependency classes are ignored.
	 */
	public void setService(int i, Object obj) throws Exception 
	{
		// Dependency-class indices are a no-op; negative indices fall through to members and fail.
		if (i<dependencyClasses.length && i>=0) return;
		else {
			Field f = members[i-dependencyClasses.length].field;
			try { 
				// A public field of a non-public class (TwonkySDK.Manager) is set as Android allows.
				f.setAccessible(true);
				if (isCollectionField(f)) {
					Object coll = f.get(target);
					// Created on first element and sized by the entries sharing the field, e.g.
					// three entries give an array of length 3; a preset array must still have null
					// slots.
					if (coll==null) {
						int count=0;
						for (FieldEntry fe: members) {
							if (fe.field == f) count++; 
						}
						coll = newCollection(f, count);
						f.set(target, coll);
					}
					addElement(coll, obj);
				}
				else {
					f.set(target, obj);
				}
			} catch (Exception exc) {
				Logger.error("service", "problem setting field", exc);				
				throw new ServiceFailedException("Failed to set field "+f.getName(), exc);
			}
			
			// providerIDField names a public no-argument method called after every set, so a
			// collection field calls it once per element; with a null target it must be static.
			try {
				ServiceField sm = f.getAnnotation(ServiceField.class);
				if (sm!=null) {
					String mn = sm.providerIDField();
					if (mn.length()!=0) {
						Method m = targetClass.getMethod(mn);
						m.invoke(target);
					}
				}
			} catch (Exception exc) {
				Logger.error(
					"service", "problem calling onLoaded method of field "+f.getName(), exc
				);
				throw new ServiceFailedException(
					"Failed call to onLoaded method of field "+f.getName(),
					exc
				); 
			}
		}
	}
	
	/**
	 * Handles a failed service. Failures of dependency classes and of
	 * required fields are thrown; failures of optional fields are only
	 * logged.
	 */
	public void handleFailure(int pos, ServiceException exc) throws Exception 
	{
		// Failures of dependency classes always propagate.
		if (pos<dependencyClasses.length && pos>=0) throw exc; 
		else {
			boolean required = false, withProvider = false;
			Field f = members[pos-dependencyClasses.length].field;
			// Collection fields are never required; their failures are only logged.
			if (!isCollectionField(f)) {
				ServiceField sm = f.getAnnotation(ServiceField.class);
				// A field without the annotation counts as required.
				if (sm==null || sm.sessionDataRequired()) required = true;
				if (sm!=null && sm.providerIDRequired()) withProvider = true;
			}
			
			// With providerIDRequired only a direct ServiceNotFoundException is tolerated; a
			// wrapped one propagates.
			if (required || (withProvider && !(exc instanceof ServiceNotFoundException))) {
				throw exc;
			}
			
			// A not-found cause is logged at debug, any other failure as a warning.
			ServiceNotFoundException snfe = ServiceNotFoundException.findInCauses(exc);
			if (snfe==null) {
				Logger.warn(
					"service",
					"optional service failed for "+targetClass.getName()+"."+f.getName(),
					exc
				);
			} else {
				Logger.debug(
					"service",
					"optional service not found for "+targetClass.getName()+"."+f.getName()+": "+snfe.getService()
				);	
			}
		}
	}
	
	/**
	 * Returns whether the service at the given position is required.
	 */ 
	public boolean isRequired(int pos) 
	{
		ServiceField sm = null;
		if (pos<dependencyClasses.length && pos>=0) sm = null; 
		else {
			Field f = members[pos-dependencyClasses.length].field;
			sm = f.getAnnotation(ServiceField.class);
		}
		// Dependency classes and unannotated fields are always required.
		return sm==null || sm.sessionIDRequired();
	}
	
	/**
	 * Replaces the collection fields of the target with unmodifiable
	 * versions.
	 */
	public void freezeCollections() throws Exception 
	{
		// Each field is set to a new object; an unset field becomes an empty collection or array.
		if (collectionFields!=null)
			for (Field field: collectionFields) {
				Object coll = field.get(target);
				if (coll==null) coll = newCollection(field, 0); 
				Object unmodColl = makeUnmodifiable(coll); 
				field.set(target, unmodColl);
			}
	}
	
	/////////////////////////////////////////////////////////////////////////
	// auxillary inner classes
	////////////////////////////////////////////////////////////////////////
	
	/**
	 * Special subclass of service dependencies for use here.
	 */
	public static class SimpleDependencies extends ServiceDependencies
	{
		private ServiceSessionSpec[] infos;
		private Object[] values;
		private boolean[] enabled;
		private boolean[] required;
		private boolean[] optional;
		
		/**
		 * Uses the empty base state: no target, no fields, no dependency classes. Every group
		 * starts enabled, required and not optional.
		 */
		public SimpleDependencies(Class<?> ... groups) {
			int size = groups.length;
			this.infos = new ServiceSessionSpec[size];
			this.values = new Object[size];
			this.enabled = new boolean[size];
			this.required = new boolean[size];
			this.optional = new boolean[size];
			while (--size>=0) {
				this.infos[size] = new ServiceSessionSpec(groups[size]);
				this.enabled[size] = true;
				this.required[size] = true;
				this.optional[size] = false;
			}
		}
		public Object getValue(int i) {
			return values[i];
		}
		public void setEnabled(int i, boolean en) {
			synchronized(this) {
				// Flags can change only before lock; lock populates nothing here since there are
				// no field entries.
				if (isLocked()) throw new IllegalStateException("locked.");
				this.enabled[i] = en;
			}
		}
		public boolean isRequiredAt(int i) {
			return this.required[i];
		}
		public boolean isOptionalAt(int i) {
			return this.optional[i];
		}
		@Override
		public void validate(boolean empty) {
			if (infos.length==0 && !empty) {
				throw new IllegalArgumentException(
					"ServiceDependencies.SimpleDependencies is empty.");
			}
		}
		@Override
		public Map<String, Object> getDataMap() {
			return null;
		}
		@Override
		public ServiceDependencies setId(java.lang.String name, java.lang.Object idObj){
			throw new UnsupportedOperationException();
		}
		@Override
		public ServiceDependencies setData(java.lang.String name, java.lang.Object data){
			throw new UnsupportedOperationException();
		}
		@Override
		public int getServiceCount() {
			return infos.length;
		}
		@Override
		public ServiceSessionSpec getServiceInfo(int i) throws ServiceException {
			return infos[i]; 
		}
		@Override
		public void setService(int i, Object obj) throws Exception 
		{
			// Stored by index for getValue; no field is set and no method called.
			values[i] = obj;
		}
		@Override
		public void handleFailure(int pos, ServiceException exc) throws Exception 
		{
			// With the default flags every failure is rethrown.
			if (isRequiredAt(pos) || (isOptionalAt(pos) && !(exc instanceof ServiceNotFoundException))) {
				throw exc;
			}
			ServiceNotFoundException snfe = ServiceNotFoundException.findInCauses(exc);
			if (snfe==null) {
				Logger.warn(
					"service", "optional service failed: "+infos[pos], exc
				);
			} else {
				Logger.debug(
					"service", "optional service not found: "+snfe.getService()
				);
			}
		}
		@Override
		public boolean isRequired(int pos) {
			// Reports the enabled flag for the position.
			return this.enabled[pos];
		}
	}
	
	//
	// Class ServiceMapView
	
	/**
	 * Map view of the ids or data map. All public operations that can modify
	 * the map are passed to the enclosing ServiceDependencies.
	 */
	private final class ServiceMapView implements Map
	{
		private boolean isData;
		private Map<String, Object> backing;
		@Override
		public Object put(Object k, Object v) {
			return putValue((String)k, v);
		}
		private ServiceMapView(boolean isDataMap) {
			this.isData = isDataMap;
			// The views hold the live maps, which are never reassigned.
			this.backing = (isDataMap ? data : ids);
		}
		@Override
		public void clear() {
			throw new UnsupportedOperationException();
		}
		@Override
		public boolean containsKey(Object k) {
			return this.backing.containsKey(k);
		}
		@Override
		public boolean containsValue(Object value) {
			return this.backing.containsValue(value);
		}
		@Override
		public Set<Map.Entry<String, Object>> entrySet() {
			return java.util.Collections.unmodifiableSet(backing.entrySet());
		}
		@Override
		public Object get(Object k) {
			return backing.get(k);
		}
		@Override
		public boolean isEmpty() {
			return backing.isEmpty();
		}
		@Override
		public Set<String> keySet() {
			return java.util.Collections.unmodifiableSet(backing.keySet());
		}
		public Object putValue(String k, Object v) { 
			// The previous value is read first and returned as Map.put does; if the setter throws,
			// nothing changes.
			Object o = backing.get(k);
			if (isData) setData(k, v); else setId(k, v); 
			return o; 
		}
		@Override
		public void putAll(Map map) {
			Map.Entry entry;
			// Entries are applied one by one; a failure stops part way and keeps earlier entries.
			for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
				entry = (Map.Entry)it.next();
				if (isData) setData((String)entry.getKey(), entry.getValue());
				else setId((String)entry.getKey(), entry.getValue());
			}
		}
		@Override
		public Object remove(Object k) {
			throw new UnsupportedOperationException();
		}
		@Override
		public int size() {
			return backing.size();
		}
		@Override
		public Collection<Object> values() {
			return java.util.Collections.unmodifiableCollection(backing.values());
		}
	}
	
	/**
	 * Used to compare the order and names of fields.
	 */
	private static class FieldEntry implements Comparable
	{
		private Field field;
		private ServiceSpec matcher;
		@Override
		public int compareTo(Object o) { return compare((FieldEntry)o); }
		private FieldEntry(Field f) { field = f; }
		private FieldEntry(Field f, ServiceSpec si) { field = f; matcher = si; }
		public int compare(FieldEntry f)
		{
			// Entries sharing one field compare equal, so the stable sort keeps their insertion
			// order.
			if (field==f.field) return 0;
			else {
				ServiceField ss = field.getAnnotation(ServiceField.class); 
				ServiceField sf = f.field.getAnnotation(ServiceField.class);
				// Every entry comes from an annotated field, so both annotations are present.
				return (ss.order()<sf.order() ? -1 :
					ss.order()>sf.order() ? 1 :
					field.getName().compareTo(f.field.getName()));
			}
		}
	}
}
