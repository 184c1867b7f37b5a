package com.tallevel.pool;

import java.util.ArrayList;

/**
 * Representa un "pool" de una clase de objetos
 * 
 * @param <T> La clase a almacenar en el pool
 */
public abstract class ObjectPool<T> {
	
	/**
	 * Idle items only. An item handed out by acquire is not held here until it is passed back to
	 * release.
	 */
	protected ArrayList<T> pool = new ArrayList<T>();
	
	/**
	 * Constructor
	 */
	public ObjectPool(){
		this(0);
	}
	
	/**
	 * Constructor
	 * 
	 * @param initialSize Cantidad inicial de items a crear
	 */
	public ObjectPool(int initialSize){
		// Fills the pool up front, so the first initialSize acquire calls reuse items instead of
		// calling create. A size of zero or less adds nothing.
		for(int i = 0; i < initialSize; i++){
			pool.add(create());
		}
	}
	
	/**
	 * Crea un nuevo objeto
	 * 
	 * @return El nuevo objeto creado
	 */
	public abstract T create();	
	
	/**
	 * Se llama cuando el item es adquirido
	 * 	  
	 * @param t           El item
	 */
	public void onAcquire(T t){}
	
	/**
	 * Devuelve un objeto de la clase (bien nuevo o bien reciclado del pool)
	 * 
	 * @return El objeto
	 */
	public T acquire()
	{
		T t;
		
		if(pool.size() > 0){
			// Takes the oldest item released, so items are reused in the order they came back.
			t = pool.remove(0);
		}
		else{
			t = create();
		}
		
		// Runs for both reused and newly created items, so any reset done here applies to every
		// item handed out.
		onAcquire(t);
		
		return t;
	}
	
	/**
	 * Se llama cuando el item es liberado
	 * 	  
	 * @param t           El item
	 */
	public void onRelease(T t){}
	
	/**
	 * Libera un objeto de la clase forzando su regreso al pool
	 * 
	 * @param t El objeto a liberar
	 */
	public void release(T t){
		// A null is ignored and never enters the pool, so acquire cannot hand one out. Adding the
		// same item twice puts it in the pool twice.
		if(t != null){
			pool.add(t);
			// Runs after the item is already back in the pool.
			onRelease(t);
		}
	}	
}
